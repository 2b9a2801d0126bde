// Stand-in for Minecraft's PlayerControllerMP, written from this project's call sites; not the host's code.
package net.minecraft.client.multiplayer;

public class PlayerControllerMP {
}
