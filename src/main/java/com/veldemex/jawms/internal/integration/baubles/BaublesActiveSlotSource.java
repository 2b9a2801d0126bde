package com.veldemex.jawms.internal.integration.baubles;

import com.veldemex.jawms.api.ManaSlotCategory;
import com.veldemex.jawms.internal.modifier.ActiveSlotConsumer;
import com.veldemex.jawms.internal.modifier.ActiveSlotSource;

import baubles.api.BaublesApi;
import baubles.api.cap.IBaublesItemHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Reports the player's Baubles slots. ActiveSlotSources loads this class by name only when
 * Baubles is installed, so the Baubles API is never touched without it.
 */
public final class BaublesActiveSlotSource implements ActiveSlotSource {

    public BaublesActiveSlotSource() {
    }

    /**
     * Slot indices are Baubles' own zero-based slot numbers; empty slots are skipped.
     */
    @Override
    public void collect(EntityPlayer player, ActiveSlotConsumer consumer) {
        IBaublesItemHandler baubles = BaublesApi.getBaublesHandler(player);
        for (int slot = 0; slot < baubles.getSlots(); slot++) {
            ItemStack stack = baubles.getStackInSlot(slot);
            if (!stack.func_190926_b()) {
                consumer.accept(stack, ManaSlotCategory.BAUBLES, slot);
            }
        }
    }
}
