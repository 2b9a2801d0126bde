/*
 * Checks that an artefact worn in a Baubles slot counts toward the player's maximum mana and is
 * credited to that slot in the profile explanation. A provider worth 15 flat maximum mana is
 * registered for the ring of condensing, the ring is put in Baubles slot 3, and one tick passes
 * before anything is read.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaSlotCategory;

import baubles.api.BaublesApi;
import electroblob.wizardry.registry.WizardryItems;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Its own class, so its JVM's host is started with Baubles installed. */
class BaublesSlotTest {
    @Test
    void artefactInABaublesSlotCounts() {
        // The host must be started with Baubles before the provider is registered and the player
        // logs in.
        ModHost.initialize("baubles");
        ManaApi.registerItemProvider(new ResourceLocation("test", "condensing"), WizardryItems.ring_condensing,
                (player, context) -> ManaContribution.builder().flatMaximumMana(15).build());
        EntityPlayerMP player = ModHost.login("Steve");
        BaublesApi.getBaublesHandler(player).setStackInSlot(3, new ItemStack(WizardryItems.ring_condensing));
        ModHost.tick(1);

        // 75 is the base maximum of 60 plus the provider's 15.
        assertEquals(75, ManaApi.getManaService().getMaximumMana(player));
        ManaContributionExplanation ring = ManaApi.explainManaProfile(player).getContributions().get(0);
        assertEquals(ManaSlotCategory.BAUBLES, ring.getSlotCategory());
        // The index is Baubles' own slot number 3, as written above, not a position in the
        // player's main inventory.
        assertEquals(3, ring.getSlotIndex());
    }
}
