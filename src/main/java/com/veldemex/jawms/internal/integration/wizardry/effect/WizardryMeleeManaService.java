/*
 * Adds a bonus to a player's final melee damage when the main-hand wand has melee upgrades and the
 * current rules enable them, and charges mana per level for it. applyFinalDamage filters the
 * attack, builds a Plan with the pure plan method, pays through the mana service when payment is
 * needed, and returns either the original or the augmented damage. Every attack that gets past the
 * wand check is summarized as a LastMelee, which is kept per player UUID for describeLastMelee
 * when a system property is set, until it is cleared or the player logs out.
 */
package com.veldemex.jawms.internal.integration.wizardry.effect;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.api.ManaPublicState;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.util.WandHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/** Server-authoritative wand melee damage bonus and atomic mana payment. */
public final class WizardryMeleeManaService {
    /**
     * Applies the current rules and the main-hand wand's melee upgrade level to
     * the final damage of a direct player attack.
     */
    public static float applyFinalDamage(EntityLivingBase target, DamageSource source,
            float finalDamage) {
        // Any attack not credited to a server player returns the damage unchanged and records
        // nothing.
        if (!(source.func_76346_g() instanceof EntityPlayerMP)) {
            return finalDamage;
        }
        EntityPlayerMP player = (EntityPlayerMP) source.func_76346_g();
        // Self-damage and indirect or modified strikes are excluded before any rules or mana are
        // read.
        if (target == player || !isDirectPlayerAttack(player, source)) {
            return finalDamage;
        }
        // Client worlds and players whose mana profile is unavailable get no bonus.
        if (player.field_70170_p.field_72995_K || !ManaService.canUseManaProfile(player)) {
            return finalDamage;
        }

        ItemStack mainHand = player.func_184614_ca();
        if (!(mainHand.func_77973_b() instanceof ItemWand)) {
            return finalDamage;
        }

        WizardryIntegrationRules rules = GameplayRulesManager.current()
                .getWizardryIntegrationRules();
        int level = Math.max(0, WandHelper.getUpgradeLevel(mainHand, WizardryItems.melee_upgrade));
        IManaService mana = ManaApi.getManaService();
        // The state is captured before payment so the recorded snapshot shows mana and lockout on
        // both sides of the charge.
        ManaPublicState before = mana.getState(player);
        float augmentedDamage = finalDamage;
        int plannedMana = 0;
        int paidMana = 0;
        Outcome outcome;

        if (!rules.isMeleeEnabled()) {
            // Disabled upgrades confer neither bonus damage nor a mana cost.
            outcome = Outcome.DISABLED;
        } else if (level <= 0) {
            outcome = Outcome.NO_LEVEL;
        } else if (!(finalDamage > 0F) || !Float.isFinite(finalDamage)) {
            outcome = Outcome.NON_POSITIVE_DAMAGE;
        } else {
            // plan receives the pre-payment mana, so affordability is judged on the same value the
            // record stores as manaBefore.
            Plan plan = plan(level, rules.getMeleeDamagePerLevel(),
                    rules.getMeleeManaPerLevel(), finalDamage, before.getCurrentMana(),
                    player.field_71075_bZ.field_75098_d);
            plannedMana = plan.getManaCost();
            if (!plan.hasDamageBonus()) {
                // This covers both zero configured damage and float-unit saturation.
                outcome = Outcome.NO_DAMAGE_BONUS;
            } else if (!plan.isAffordable()) {
                outcome = Outcome.UNAFFORDABLE;
            } else if (player.field_71075_bZ.field_75098_d || plannedMana == 0) {
                augmentedDamage = plan.getAugmentedDamage();
                outcome = Outcome.ENHANCED_FREE;
            } else {
                ManaMutationResult payment = mana.consumeMana(
                        player, plannedMana, ManaCauses.WIZARDRY_MELEE);
                // Only a successful charge of exactly the planned amount grants the bonus; any
                // other result leaves the damage at its incoming value.
                if (payment.isSuccessful() && payment.getActualAmount() == plannedMana) {
                    paidMana = plannedMana;
                    augmentedDamage = plan.getAugmentedDamage();
                    outcome = Outcome.ENHANCED_PAID;
                } else {
                    // The payment failed or was only partial.
                    outcome = Outcome.PAYMENT_REJECTED;
                }
            }
        }

        ManaPublicState after = mana.getState(player);
        remember(player, new LastMelee(rules.getRevision(), outcome, level, finalDamage, augmentedDamage,
                plannedMana, paidMana, before.getCurrentMana(), after.getCurrentMana(),
                before.getRemainingLockoutTicks(), after.getRemainingLockoutTicks(),
                target.func_145782_y()));
        // Only the two ENHANCED outcomes change augmentedDamage, so every other path returns
        // finalDamage as received.
        return augmentedDamage;
    }

    /** Only ordinary unmodified player strikes receive Wizardry's wand bonus. */
    static boolean isDirectPlayerAttack(EntityPlayerMP player, DamageSource source) {
        if (!(source instanceof EntityDamageSource)) {
            return false;
        }
        EntityDamageSource entitySource = (EntityDamageSource) source;
        // The source must be an EntityDamageSource whose two entity getters both return this
        // player, whose damage type is "player", and whose three boolean flags are all false; any
        // one mismatch withholds the bonus.
        return !entitySource.func_180139_w()
                && source.func_76346_g() == player
                && source.func_76364_f() == player
                && "player".equals(source.func_76355_l())
                && !source.func_76352_a() && !source.func_76363_c();
    }

    /** Computes conservative finite-float damage and saturating integer cost. */
    public static Plan plan(int level, double damagePerLevel, int manaPerLevel,
            float finalDamage, int currentMana, boolean creative) {
        // Negative levels and rates are treated as 0, which yields no bonus and no cost. Example:
        // level 3 with 1.5 damage and 10 mana per level on 4 damage gives 8.5 damage at cost 30;
        // with 25 mana and no creative mode the plan has a bonus but is not affordable.
        int safeLevel = Math.max(0, level);
        double rawBonus = safeLevel * Math.max(0D, damagePerLevel);
        float augmented = finalDamage;
        if (finalDamage > 0F && Float.isFinite(finalDamage) && rawBonus > 0D
                && Double.isFinite(rawBonus)) {
            // The sum is capped at Float.MAX_VALUE before narrowing, and a bonus too small to
            // change the float, such as 1 added to 1e30, leaves augmented equal to finalDamage, so
            // hasBonus turns false.
            double total = Math.min(Float.MAX_VALUE, finalDamage + rawBonus);
            augmented = (float) total;
        } else if (rawBonus == Double.POSITIVE_INFINITY && finalDamage > 0F) {
            augmented = Float.MAX_VALUE;
        }
        long rawCost = (long) safeLevel * Math.max(0, manaPerLevel);
        // The product is formed as a long, so level 1000 at 5,000,000 per level (5,000,000,000)
        // saturates to Integer.MAX_VALUE instead of wrapping negative.
        int cost = rawCost >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rawCost;
        boolean hasBonus = augmented > finalDamage;
        // affordable implies hasBonus, so callers can test hasDamageBonus first, as
        // applyFinalDamage does.
        boolean affordable = hasBonus
                && (creative || cost == 0 || currentMana >= cost);
        return new Plan(augmented, cost, hasBonus, affordable);
    }

    /**
     * Why a melee attempt did or did not get its bonus; stored in LastMelee for diagnostics.
     */
    public enum Outcome {
        ENHANCED_PAID,
        ENHANCED_FREE,
        UNAFFORDABLE,
        PAYMENT_REJECTED,
        NON_POSITIVE_DAMAGE,
        NO_DAMAGE_BONUS,
        NO_LEVEL,
        DISABLED
    }

    /** Result of planning a melee damage bonus and its mana cost. */
    public static final class Plan {
        private final float augmentedDamage;
        private final int manaCost;
        private final boolean damageBonus;
        private final boolean affordable;

        private Plan(float augmentedDamage, int manaCost, boolean damageBonus,
                boolean affordable) {
            this.augmentedDamage = augmentedDamage;
            this.manaCost = manaCost;
            this.damageBonus = damageBonus;
            this.affordable = affordable;
        }

        public float getAugmentedDamage() { return augmentedDamage; }
        public int getManaCost() { return manaCost; }
        public boolean hasDamageBonus() { return damageBonus; }
        public boolean isAffordable() { return affordable; }
    }

    /**
     * Keyed by player UUID and holding only the latest record per player, which is replaced on
     * each remembered attack.
     */
    private static final Map<UUID, LastMelee> LAST_MELEE = new HashMap<>();

    public static String describeLastMelee(EntityPlayerMP player) {
        LastMelee record = LAST_MELEE.get(player.func_110124_au());
        return record == null ? "JAWMS integration last-melee=none." : record.describe();
    }

    public static void clearLastMelee(EntityPlayerMP player) {
        LAST_MELEE.remove(player.func_110124_au());
    }

    /**
     * An instance method, so the entry is removed at logout only when an instance of this class is
     * registered on the event bus.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_MELEE.remove(event.player.func_110124_au());
    }

    private static void remember(EntityPlayerMP player, LastMelee record) {
        // Records are kept only when the jawms.enableTestCommands system property is "true";
        // otherwise the map stays empty and describeLastMelee reports none.
        if (Boolean.getBoolean("jawms.enableTestCommands")) {
            LAST_MELEE.put(player.func_110124_au(), record);
        }
    }

    /**
     * Snapshot of one melee decision: rules revision, outcome, damage before and after, planned
     * versus paid mana, and mana and lockout on each side of the attempt.
     */
    private static final class LastMelee {
        private final long rulesRevision;
        private final Outcome outcome;
        private final int level;
        private final float originalDamage, finalDamage;
        private final int plannedMana, paidMana, manaBefore, manaAfter;
        private final long lockoutBefore, lockoutAfter;
        private final int targetId;

        private LastMelee(long rulesRevision, Outcome outcome, int level, float originalDamage,
                float finalDamage, int plannedMana, int paidMana, int manaBefore,
                int manaAfter, long lockoutBefore, long lockoutAfter, int targetId) {
            this.rulesRevision = rulesRevision;
            this.outcome = outcome;
            this.level = level;
            this.originalDamage = originalDamage;
            this.finalDamage = finalDamage;
            this.plannedMana = plannedMana;
            this.paidMana = paidMana;
            this.manaBefore = manaBefore;
            this.manaAfter = manaAfter;
            this.lockoutBefore = lockoutBefore;
            this.lockoutAfter = lockoutAfter;
            this.targetId = targetId;
        }

        private String describe() {
            return "JAWMS integration last-melee rulesRevision=" + rulesRevision
                    + ", outcome=" + outcome
                    + ", level=" + level
                    + ", damage=" + originalDamage + "->" + finalDamage
                    + ", manaPayment=" + plannedMana + "/" + paidMana
                    + ", mana=" + manaBefore + "->" + manaAfter
                    + ", lockout=" + lockoutBefore + "->" + lockoutAfter
                    + ", targetId=" + targetId + ".";
        }

    }
}
