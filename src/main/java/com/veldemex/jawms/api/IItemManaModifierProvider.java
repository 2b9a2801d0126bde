package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Supplies a mana modifier for an item in the given context.
 */
@FunctionalInterface
public interface IItemManaModifierProvider {
    /**
     * Also a single-method interface; it receives the item context alongside the player.
     */
    ManaContribution getContribution(EntityPlayer player, ManaItemContext context);
}
