// Stand-in for Minecraft's NBTBase, written from this project's call sites; not the host's code.
package net.minecraft.nbt;

public abstract class NBTBase {
    public abstract byte func_74732_a();

    public abstract NBTBase func_74737_b();
}
