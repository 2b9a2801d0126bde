// Stand-in for Minecraft's NBTTagCompound, written from this project's call sites; not the host's code.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> tags = new LinkedHashMap<String, NBTBase>();

    public Set<String> func_150296_c() {
        return tags.keySet();
    }

    public void func_74782_a(String key, NBTBase value) {
        tags.put(key, value);
    }

    public NBTBase func_74781_a(String key) {
        return tags.get(key);
    }

    public void func_74768_a(String key, int value) {
        tags.put(key, new NBTTagInt(value));
    }

    public void func_74783_a(String key, int[] value) {
        tags.put(key, new NBTTagIntArray(value));
    }

    public boolean func_150297_b(String key, int type) {
        NBTBase tag = tags.get(key);
        // Only an exact type match counts here, while the host also lets type 99 stand for any
        // number tag.
        return tag != null && tag.func_74732_a() == type;
    }

    public int func_74762_e(String key) {
        // Only an int tag is read here, while the host also reads other number tags, such as a
        // short, as an int.
        return func_150297_b(key, 3) ? ((NBTTagInt) tags.get(key)).func_150287_d() : 0;
    }

    public int[] func_74759_k(String key) {
        return func_150297_b(key, 11) ? ((NBTTagIntArray) tags.get(key)).func_150302_c() : new int[0];
    }

    public NBTTagCompound func_74775_l(String key) {
        return func_150297_b(key, 10) ? (NBTTagCompound) tags.get(key) : new NBTTagCompound();
    }

    public void func_82580_o(String key) {
        tags.remove(key);
    }

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    public NBTTagCompound func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> entry : tags.entrySet()) {
            copy.tags.put(entry.getKey(), entry.getValue().func_74737_b());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NBTTagCompound && ((NBTTagCompound) other).tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
