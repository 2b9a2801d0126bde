package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Supplies a mana modifier that depends on the player's current context.
 */
@FunctionalInterface
public interface IContextualManaModifierProvider {
    /**
     * Single-method interface, so a lambda can serve as the provider.
     */
    ManaContribution getContribution(EntityPlayer player);
}
