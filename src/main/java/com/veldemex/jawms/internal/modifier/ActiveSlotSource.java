package com.veldemex.jawms.internal.modifier;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Adds one complete category of active inventory slots to mana evaluation.
 */
public interface ActiveSlotSource {
    /**
     * @apiNote Implementations must report only stacks that the player is currently
     * allowed to use and must use one category with stable zero-based indices.
     */
    void collect(EntityPlayer player, ActiveSlotConsumer consumer);
}
