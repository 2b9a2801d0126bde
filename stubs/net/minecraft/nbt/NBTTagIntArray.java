// Stand-in for Minecraft's NBTTagIntArray, written from this project's call sites; not the host's code.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {
    private final int[] values;

    /**
     * Both this constructor and the getter copy the array, where Minecraft keeps and returns the
     * caller's own array.
     */
    public NBTTagIntArray(int[] values) {
        this.values = values.clone();
    }

    public int[] func_150302_c() {
        return values.clone();
    }

    @Override
    public byte func_74732_a() {
        return 11;
    }

    @Override
    public NBTTagIntArray func_74737_b() {
        return new NBTTagIntArray(values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagIntArray && Arrays.equals(((NBTTagIntArray) other).values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
