// Stand-in for Minecraft's NBTTagInt, written from this project's call sites; not the host's code.
package net.minecraft.nbt;

public class NBTTagInt extends NBTBase {
    private final int value;

    public NBTTagInt(int value) {
        this.value = value;
    }

    public int func_150287_d() {
        return value;
    }

    @Override
    public byte func_74732_a() {
        return 3;
    }

    @Override
    public NBTTagInt func_74737_b() {
        return new NBTTagInt(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagInt && ((NBTTagInt) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
