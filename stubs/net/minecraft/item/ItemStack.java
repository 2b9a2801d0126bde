// Stand-in for Minecraft's ItemStack, written from this project's call sites; not the host's code.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack((Item) null, 0);

    private final Item item;
    private int stackSize;
    private int itemDamage;
    private NBTTagCompound stackTagCompound;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int damage) {
        this.item = item;
        this.stackSize = count;
        this.itemDamage = damage;
    }

    /** The tooltip: the item's own lines, then ItemTooltipEvent for every listener to change them. */
    public List<String> getTooltip(EntityPlayer player) {
        List<String> lines = new ArrayList<String>();
        // The host puts the display name and other standard lines before the item's own lines;
        // here only the item's lines come first.
        item.addInformation(this, player.field_70170_p, lines);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public boolean func_190926_b() {
        return this == field_190927_a || item == null || stackSize <= 0;
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(item, stackSize, itemDamage);
        if (stackTagCompound != null) {
            copy.stackTagCompound = stackTagCompound.func_74737_b();
        }
        return copy;
    }

    public Item func_77973_b() {
        return func_190926_b() ? null : item;
    }

    public int func_190916_E() {
        return func_190926_b() ? 0 : stackSize;
    }

    public void func_190918_g(int amount) {
        stackSize -= amount;
    }

    public boolean func_77942_o() {
        return !func_190926_b() && stackTagCompound != null;
    }

    public NBTTagCompound func_77978_p() {
        return stackTagCompound;
    }

    public void func_77982_d(NBTTagCompound tag) {
        stackTagCompound = tag;
    }

    public int func_77952_i() {
        return itemDamage;
    }

    public int func_77960_j() {
        return itemDamage;
    }

    public void func_77964_b(int damage) {
        itemDamage = damage;
    }

    public int func_77958_k() {
        return item == null ? 0 : item.getMaxDamage(this);
    }

    public boolean areCapsCompatible(ItemStack other) {
        // Always true here, while Forge compares the two stacks' capability data.
        return true;
    }

    @Override
    public String toString() {
        return func_190916_E() + "x" + item;
    }
}
