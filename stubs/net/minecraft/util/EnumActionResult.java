// Stand-in for Minecraft's EnumActionResult, written from this project's call sites; not the host's code.
package net.minecraft.util;

public enum EnumActionResult {
    SUCCESS,
    PASS,
    FAIL
}
