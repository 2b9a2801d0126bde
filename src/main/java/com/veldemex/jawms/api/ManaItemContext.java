/*
 * Pairs an item stack with the slot it came from, checking that the index fits the category. The
 * constructor stores the result of func_77946_l rather than the argument itself, and getStack
 * calls func_77946_l again on every read.
 */
package com.veldemex.jawms.api;

import net.minecraft.item.ItemStack;

/** Defensively copied item stack and its slot location. */
public final class ManaItemContext {
    private final ItemStack stack;
    private final ManaSlotCategory slotCategory;
    private final int slotIndex;

    public ManaItemContext(ItemStack stack, ManaSlotCategory slotCategory,
                           int slotIndex) {
        // Null is tested first so func_190926_b is never called on a null stack.
        if (stack == null || stack.func_190926_b()) {
            throw new IllegalArgumentException("A non-empty stack is required.");
        }
        if (slotCategory == null) {
            throw new NullPointerException("slotCategory");
        }
        if (slotIndex < 0) {
            throw new IllegalArgumentException("Slot index must be non-negative.");
        }
        // ARMOR allows indices 0 through 3, both hands allow only 0, and any other category takes
        // any non-negative index; ARMOR with 4 throws.
        if (slotCategory == ManaSlotCategory.ARMOR && slotIndex > 3) {
            throw new IllegalArgumentException("Armor slot index must be between zero and three.");
        }
        if ((slotCategory == ManaSlotCategory.MAIN_HAND
                || slotCategory == ManaSlotCategory.OFF_HAND) && slotIndex != 0) {
            throw new IllegalArgumentException("Hand slot index must be zero.");
        }
        this.stack = stack.func_77946_l();
        this.slotCategory = slotCategory;
        this.slotIndex = slotIndex;
    }

    public ItemStack getStack() {
        return stack.func_77946_l();
    }

    public ManaSlotCategory getSlotCategory() {
        return slotCategory;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    @Override
    public String toString() {
        // Prints category[index] and the registry name, followed by the func_77960_j and
        // func_190916_E values; the func_77978_p value is appended only when func_77942_o is true.
        return slotCategory + "[" + slotIndex + "] "
                + stack.func_77973_b().getRegistryName()
                + "@" + stack.func_77960_j()
                + "x" + stack.func_190916_E()
                + (stack.func_77942_o() ? " " + stack.func_77978_p() : "");
    }
}
