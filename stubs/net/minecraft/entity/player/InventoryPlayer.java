// Stand-in for Minecraft's InventoryPlayer, written from this project's call sites; not the host's code.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public class InventoryPlayer implements IInventory {
    public final NonNullList<ItemStack> field_70462_a = NonNullList.func_191197_a(36, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_70460_b = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_184439_c = NonNullList.func_191197_a(1, ItemStack.field_190927_a);
    public EntityPlayer field_70458_d;
    public int field_70461_c;

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
    }

    /** Main slots 0-35, armour 36-39 (feet first), off-hand 40. */
    @Override
    public ItemStack func_70301_a(int index) {
        if (index < 36) {
            return field_70462_a.get(index);
        }
        // Index 41 or above throws here, while the host returns the empty stack.
        return index < 40 ? field_70460_b.get(index - 36) : field_184439_c.get(index - 40);
    }

    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a;
    }
}
