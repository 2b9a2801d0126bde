// Stand-in for Minecraft's IInventory, written from this project's call sites; not the host's code.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public interface IInventory {
    ItemStack func_70301_a(int index);
}
