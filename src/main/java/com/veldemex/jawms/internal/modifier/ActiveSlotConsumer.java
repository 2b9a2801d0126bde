package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaSlotCategory;

import net.minecraft.item.ItemStack;

/**
 * Receives one active inventory slot located by an optional integration.
 */
@FunctionalInterface
public interface ActiveSlotConsumer {
    /**
     * slotIndex is zero-based and stable within the given category.
     */
    void accept(ItemStack stack, ManaSlotCategory category, int slotIndex);
}
