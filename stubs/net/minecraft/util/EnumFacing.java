// Stand-in for Minecraft's EnumFacing, written from this project's call sites; not the host's code.
package net.minecraft.util;

public enum EnumFacing {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
