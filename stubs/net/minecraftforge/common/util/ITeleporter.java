// Stand-in for Forge's ITeleporter, written from this project's call sites; not the host's code.
package net.minecraftforge.common.util;

public interface ITeleporter {
}
