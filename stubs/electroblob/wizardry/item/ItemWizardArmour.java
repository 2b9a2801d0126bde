// Stand-in for Electroblob's Wizardry's ItemWizardArmour, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;

/**
 * A piece of wizard armour. Like the wand, its mana is its durability: capacity = max damage
 * (MANA_CAPACITY), mana = capacity - damage, so a new stack is full.
 */
public class ItemWizardArmour extends ItemArmor implements IManaStoringItem {
    public static final int MANA_CAPACITY = 150;
    /** Cost multiplier taken off for a piece matching the spell's element, and for a full Sage set. */
    public static final float ELEMENT_COST_REDUCTION = 0.1f;
    public static final float SAGE_FULL_SET_COST_REDUCTION = 0.1f;

    public final ArmourClass armourClass;
    /** May be null for armour without an element. */
    public final Element element;

    public ItemWizardArmour(ArmourClass armourClass, EntityEquipmentSlot slot, Element element) {
        super(slot);
        this.armourClass = armourClass;
        this.element = element;
        func_77656_e(MANA_CAPACITY);
    }

    /** Lowers the cost of spells of this piece's element; the helmet of a full Sage set lowers every cost. */
    public void applySpellModifiers(EntityLivingBase caster, Spell spell, SpellModifiers modifiers) {
        if (element != null && element == spell.getElement()) {
            modifiers.set(SpellModifiers.COST, modifiers.get(SpellModifiers.COST) - ELEMENT_COST_REDUCTION, false);
        }
        if (armourClass == ArmourClass.SAGE && field_77881_a == EntityEquipmentSlot.HEAD
                && caster instanceof EntityPlayer && isWearingFullSet((EntityPlayer) caster, element, armourClass)) {
            modifiers.set(SpellModifiers.COST, modifiers.get(SpellModifiers.COST) - SAGE_FULL_SET_COST_REDUCTION, false);
        }
    }

    /** True when all four armour slots hold wizard armour with some mana left. */
    public static boolean doAllArmourPiecesHaveMana(EntityPlayer player) {
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemWizardArmour)
                    || ((ItemWizardArmour) stack.func_77973_b()).getMana(stack) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** True when all four armour slots hold wizard armour of this element (null matches null) and class. */
    public static boolean isWearingFullSet(EntityPlayer player, Element element, ArmourClass armourClass) {
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemWizardArmour)) {
                return false;
            }
            ItemWizardArmour armour = (ItemWizardArmour) stack.func_77973_b();
            if (armour.element != element || armour.armourClass != armourClass) {
                return false;
            }
        }
        return true;
    }

    public enum ArmourClass {
        WIZARD, SAGE, BATTLEMAGE, WARLOCK
    }
}
