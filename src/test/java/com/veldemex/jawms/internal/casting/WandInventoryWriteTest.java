/*
 * Checks that writing a copy of the bound wand back into its own slot retires the client's
 * main-hand binding, while writing a wand into a different slot leaves the binding live. The set
 * helper writes the slot and then reports the previous and new stacks to WandInventoryMutations.
 */
package com.veldemex.jawms.internal.casting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.ModHost;
import com.veldemex.jawms.client.ClientWandPublications;

import electroblob.wizardry.registry.WizardryItems;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;

import org.junit.jupiter.api.Test;

class WandInventoryWriteTest {
    /** What NonNullListWandPublicationMixin adds to NonNullList.set. */
    private static void set(InventoryPlayer inventory, int slot, ItemStack installed) {
        ItemStack previous = inventory.field_70462_a.set(slot, installed);
        WandInventoryMutations.wrote(inventory.field_70462_a, slot, previous, installed);
    }

    @Test
    void replacingTheBoundWandOnTheClientRetiresItsBinding() {
        ModHost.login("Writer");
        InventoryPlayer inventory = Minecraft.func_71410_x().field_71439_g.field_71071_by;
        ItemStack wand = new ItemStack(WizardryItems.magic_wand);
        // A plain set with no report installs the wand without touching WandInventoryMutations.
        inventory.field_70462_a.set(0, wand);
        WandBinding binding = ClientWandPublications.binding(Minecraft.func_71410_x().field_71439_g, EnumHand.MAIN_HAND);

        set(inventory, 5, new ItemStack(WizardryItems.magic_wand));
        assertFalse(binding.retired());
        set(inventory, 0, wand.func_77946_l());
        assertTrue(binding.retired());
    }
}
