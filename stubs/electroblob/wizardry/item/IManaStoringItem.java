// Stand-in for Electroblob's Wizardry's IManaStoringItem, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import net.minecraft.item.ItemStack;

/** An item whose stacks hold mana: here, as wands and armour do, in the stack's unused durability. */
public interface IManaStoringItem {
    default int getMana(ItemStack stack) {
        return getManaCapacity(stack) - stack.func_77952_i();
    }

    default int getManaCapacity(ItemStack stack) {
        return stack.func_77958_k();
    }

    /** Sets the stored mana, clamped to 0..capacity. */
    default void setMana(ItemStack stack, int mana) {
        int capacity = getManaCapacity(stack);
        stack.func_77964_b(capacity - Math.max(0, Math.min(capacity, mana)));
    }

    /** Adds mana, up to the capacity. */
    default void rechargeMana(ItemStack stack, int mana) {
        setMana(stack, getMana(stack) + mana);
    }
}
