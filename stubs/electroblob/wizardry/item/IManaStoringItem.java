// Stand-in for Electroblob's Wizardry's IManaStoringItem, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import net.minecraft.item.ItemStack;

/** An item whose stacks hold mana. */
public interface IManaStoringItem {
    int getMana(ItemStack stack);

    int getManaCapacity(ItemStack stack);

    /** Adds mana, up to the capacity. */
    void rechargeMana(ItemStack stack, int mana);
}
