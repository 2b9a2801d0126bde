// Stand-in for Minecraft's EnumHand, written from this project's call sites; not the host's code.
package net.minecraft.util;

public enum EnumHand {
    MAIN_HAND,
    OFF_HAND
}
