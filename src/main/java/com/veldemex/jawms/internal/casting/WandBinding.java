/*
 * Remembers one stack object plus a value snapshot of its item, count, damage and tag data, and
 * answers whether a given stack is still that object with those values. Any failed check retires
 * the binding for good; after that every check fails and representative returns null. publish
 * moves the binding to a replacement stack with equal values, and adopt fixes a generation that
 * was created as 0.
 */
package com.veldemex.jawms.internal.casting;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

public final class WandBinding {
    /**
     * Looked up under either of two field names; damage wraps any access failure in
     * IllegalStateException.
     */
    private static final Field DAMAGE = ReflectionHelper.findField(ItemStack.class,
            "itemDamage", "field_77991_e");
    private final Values semanticSnapshot;
    private WeakReference<ItemStack> representative;
    private long generation;
    private boolean retired;

    public WandBinding(ItemStack original, long generation) {
        // A null original throws NullPointerException. A stack for which func_190926_b is true, or
        // a negative generation, throws IllegalArgumentException. A generation of 0 is allowed and
        // means none has been adopted yet.
        if (Objects.requireNonNull(original, "original").func_190926_b() || generation < 0L) {
            throw new IllegalArgumentException("Wand binding");
        }
        this.semanticSnapshot = new Values(original);
        this.representative = new WeakReference<>(original);
        this.generation = generation;
    }

    /**
     * A mismatch does more than return false: it retires the binding, so even passing the right
     * stack afterwards fails.
     */
    public boolean valid(ItemStack actual) {
        if (retired) return false;
        if (representative.get() != actual || !semanticSnapshot.matches(actual)) {
            retire();
            return false;
        }
        return true;
    }

    /**
     * A generation of 0 takes any positive value once; after that only the same value is accepted.
     * Example: with generation 0, adopt(5) returns true and sets 5; then adopt(6) returns false
     * and adopt(5) returns true.
     */
    public boolean adopt(long authoritativeGeneration) {
        if (retired || authoritativeGeneration <= 0L
                || generation != 0L && generation != authoritativeGeneration) return false;
        generation = authoritativeGeneration;
        return true;
    }

    /**
     * All three checks must pass. Any failure retires the binding, including the case where
     * previous was valid but installed differs by value.
     */
    public boolean publish(ItemStack previous, ItemStack installed, long authoritativeGeneration) {
        if (!valid(previous) || !adopt(authoritativeGeneration)
                || !semanticSnapshot.matches(installed)) {
            retire();
            return false;
        }
        representative = new WeakReference<>(installed);
        return true;
    }

    public ItemStack representative() { return retired ? null : representative.get(); }
    public long generation() { return generation; }
    public boolean retired() { return retired; }
    public void retire() {
        retired = true;
        representative.clear();
    }

    public static boolean semanticEquals(ItemStack left, ItemStack right) {
        return left != null && right != null && !left.func_190926_b() && !right.func_190926_b()
                && new Values(left).matches(right);
    }

    /**
     * The cooldown, maxCooldown and progression entries take no part in comparison. When nothing
     * else remains, the projection is null, the same as for a stack with no tag.
     */
    private static NBTTagCompound projectData(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        if (tag != null) {
            tag = tag.func_74737_b();
            tag.func_82580_o("cooldown");
            tag.func_82580_o("maxCooldown");
            tag.func_82580_o("progression");
            if (tag.func_150296_c().isEmpty()) tag = null;
        }
        return tag;
    }

    private static int damage(ItemStack stack) {
        try {
            return DAMAGE.getInt(stack);
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException("Cannot read MC1.12.2 wand damage value", inaccessible);
        }
    }

    /**
     * Values are captured once at construction; matches rereads the other stack each time it is
     * called.
     */
    private static final class Values {
        final Item item;
        final int count;
        final int damage;
        final NBTTagCompound data;
        Values(ItemStack stack) {
            item = stack.func_77973_b();
            count = stack.func_190916_E();
            damage = WandBinding.damage(stack);
            data = WandBinding.projectData(stack);
        }
        boolean matches(ItemStack stack) {
            return stack != null && !stack.func_190926_b() && item == stack.func_77973_b()
                    && count == stack.func_190916_E() && damage == WandBinding.damage(stack)
                    && Objects.equals(data, WandBinding.projectData(stack));
        }
    }
}
