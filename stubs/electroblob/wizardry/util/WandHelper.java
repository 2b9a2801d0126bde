// Stand-in for Electroblob's Wizardry's WandHelper, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.spell.Spell;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * Keeps a wand's data in its stack tag: "spells" (int array of Spell.registry ids),
 * "selectedSpell" (index), "upgrades" (compound: upgrade item registry name -> level),
 * "cooldown" and "maxCooldown" (ticks).
 */
public final class WandHelper {
    private static final String SPELLS = "spells";
    private static final String SELECTED = "selectedSpell";
    private static final String UPGRADES = "upgrades";
    private static final String COOLDOWN = "cooldown";
    private static final String MAX_COOLDOWN = "maxCooldown";

    private WandHelper() {
    }

    /** The bound spells; an unknown id reads as Spells.none. */
    public static Spell[] getSpells(ItemStack wand) {
        NBTTagCompound tag = wand.func_77978_p();
        int[] ids = tag == null ? new int[0] : tag.func_74759_k(SPELLS);
        Spell[] spells = new Spell[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Spell spell = Spell.registry.getValue(ids[i]);
            spells[i] = spell == null ? Spells.none : spell;
        }
        return spells;
    }

    /** Binds the spells; each must be registered in Spell.registry. */
    public static void setSpells(ItemStack wand, Spell[] spells) {
        int[] ids = new int[spells.length];
        for (int i = 0; i < spells.length; i++) {
            ids[i] = Spell.registry.getID(spells[i]);
            if (ids[i] < 0) {
                throw new IllegalArgumentException("Spell is not registered: " + spells[i]);
            }
        }
        NBTTagCompound tag = tag(wand);
        tag.func_74783_a(SPELLS, ids);
        if (tag.func_74762_e(SELECTED) >= ids.length) {
            tag.func_74768_a(SELECTED, 0);
        }
    }

    /** The selected spell, or Spells.none when nothing is bound there; never null. */
    public static Spell getCurrentSpell(ItemStack wand) {
        Spell[] spells = getSpells(wand);
        NBTTagCompound tag = wand.func_77978_p();
        int index = tag == null ? 0 : tag.func_74762_e(SELECTED);
        return index >= 0 && index < spells.length ? spells[index] : Spells.none;
    }

    public static int getUpgradeLevel(ItemStack wand, Item upgrade) {
        NBTTagCompound tag = wand.func_77978_p();
        ResourceLocation name = upgrade == null ? null : upgrade.getRegistryName();
        return tag == null || name == null ? 0 : tag.func_74775_l(UPGRADES).func_74762_e(name.toString());
    }

    /** Adds one level of the upgrade. */
    public static void applyUpgrade(ItemStack wand, Item upgrade) {
        if (upgrade.getRegistryName() == null) {
            throw new IllegalArgumentException("An upgrade needs a registry name");
        }
        NBTTagCompound tag = tag(wand);
        NBTTagCompound upgrades = tag.func_74775_l(UPGRADES);
        String key = upgrade.getRegistryName().toString();
        upgrades.func_74768_a(key, upgrades.func_74762_e(key) + 1);
        tag.func_74782_a(UPGRADES, upgrades);
    }

    /** Starts a cooldown of the given length (it also becomes the max cooldown). */
    public static void setCurrentCooldown(ItemStack wand, int cooldown) {
        NBTTagCompound tag = tag(wand);
        tag.func_74768_a(COOLDOWN, Math.max(0, cooldown));
        tag.func_74768_a(MAX_COOLDOWN, Math.max(0, cooldown));
    }

    private static NBTTagCompound tag(ItemStack wand) {
        NBTTagCompound tag = wand.func_77978_p();
        if (tag == null) {
            tag = new NBTTagCompound();
            wand.func_77982_d(tag);
        }
        return tag;
    }
}
