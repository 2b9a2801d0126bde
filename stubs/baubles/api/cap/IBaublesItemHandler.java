// Stand-in for Baubles' IBaublesItemHandler, written from this project's call sites; not the host's code.
package baubles.api.cap;

import net.minecraft.item.ItemStack;

/** A player's bauble slots. */
public interface IBaublesItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);
}
