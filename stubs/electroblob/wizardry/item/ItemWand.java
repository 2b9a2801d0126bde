// Stand-in for Electroblob's Wizardry's ItemWand, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * A wand. Its mana is its durability: capacity = max damage (by tier), mana = capacity - damage,
 * so a new stack is full. Spells, upgrades and cooldown live in the stack tag (see WandHelper).
 * A continuous spell pays its per-second cost in two halves (ticks 0 and 10 of each second).
 */
public class ItemWand extends Item implements IManaStoringItem {
    /** How long a continuous use can last; castingTick = MAX_USE_DURATION - time left. */
    public static final int MAX_USE_DURATION = 72000;
    /** Cooldown multiplier lost per level of the cooldown upgrade. */
    public static final float COOLDOWN_REDUCTION_PER_LEVEL = 0.15f;

    public final Tier tier;
    public final Element element;

    public ItemWand(Tier tier, Element element) {
        this.tier = tier;
        this.element = element;
        func_77656_e(tier.maxCharge);
    }

    /** The modifiers a cast from this wand gets: the cooldown upgrade, then each worn wizard armour piece. */
    public SpellModifiers calculateModifiers(ItemStack stack, EntityPlayer player, Spell spell) {
        SpellModifiers modifiers = new SpellModifiers();
        int level = WandHelper.getUpgradeLevel(stack, WizardryItems.cooldown_upgrade);
        if (level > 0) {
            modifiers.set(WizardryItems.cooldown_upgrade, Math.max(0f, 1f - level * COOLDOWN_REDUCTION_PER_LEVEL), true);
        }
        for (ItemStack armour : player.field_71071_by.field_70460_b) {
            if (!armour.func_190926_b() && armour.func_77973_b() instanceof ItemWizardArmour) {
                ((ItemWizardArmour) armour.func_77973_b()).applySpellModifiers(player, spell, modifiers);
            }
        }
        return modifiers;
    }

    /** A continuous spell's share of its per-second cost at this tick: two halves, at ticks 0 and 10 of each second. */
    public static int distributedCost(int cost, int castingTick) {
        if (castingTick % 20 == 0) {
            return cost / 2 + cost % 2;
        }
        return castingTick % 10 == 0 ? cost / 2 : 0;
    }

    private static int cooldownFor(Spell spell, SpellModifiers modifiers) {
        return (int) (spell.getCooldown() * modifiers.get(WizardryItems.cooldown_upgrade));
    }

    /** Ends a continuous use: the spell finishes and the wand's cooldown starts (not for creative players). */
    @Override
    public void onPlayerStoppedUsing(ItemStack stack, World world, EntityLivingBase user, int timeLeft) {
        if (!(user instanceof EntityPlayer)) {
            return;
        }
        EntityPlayer player = (EntityPlayer) user;
        Spell spell = WandHelper.getCurrentSpell(stack);
        if (!spell.isContinuous) {
            return;
        }
        SpellModifiers modifiers = calculateModifiers(stack, player, spell);
        spell.finishCasting(world, user, Double.NaN, Double.NaN, Double.NaN, null,
                MAX_USE_DURATION - timeLeft, modifiers);
        if (!player.func_184812_l_()) {
            WandHelper.setCurrentCooldown(stack, cooldownFor(spell, modifiers));
        }
    }
}
