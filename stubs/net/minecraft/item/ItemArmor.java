// Stand-in for Minecraft's ItemArmor, written from this project's call sites; not the host's code.
package net.minecraft.item;

import net.minecraft.inventory.EntityEquipmentSlot;

public class ItemArmor extends Item {
    public final EntityEquipmentSlot field_77881_a;

    public ItemArmor(EntityEquipmentSlot armorType) {
        this.field_77881_a = armorType;
    }
}
