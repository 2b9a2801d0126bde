// Stand-in for Minecraft's PlayerCapabilities, written from this project's call sites; not the host's code.
package net.minecraft.entity.player;

public class PlayerCapabilities {
    public boolean field_75098_d;
}
