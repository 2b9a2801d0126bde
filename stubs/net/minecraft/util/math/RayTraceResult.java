// Stand-in for Minecraft's RayTraceResult, written from this project's call sites; not the host's code.
package net.minecraft.util.math;

public class RayTraceResult {
}
