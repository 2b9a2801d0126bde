// Stand-in for Minecraft's INetHandler, written from this project's call sites; not the host's code.
package net.minecraft.network;

public interface INetHandler {
}
