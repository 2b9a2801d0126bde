/*
 * Defines the mana contract for a player: reads of current and maximum mana, regeneration rate and
 * lockout timing, spell efficiency and cost multipliers for a given spell, and four mutations that
 * each carry a cause identifier and return a ManaMutationResult. The tick-based lockout values are
 * the primitives, and the seconds variants are derived from them.
 */
package com.veldemex.jawms.api;

import electroblob.wizardry.spell.Spell;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

/** Public mana mutation and query boundary. */
public interface IManaService {
    ManaPublicState getState(EntityPlayer player);

    int getCurrentMana(EntityPlayer player);

    int getMaximumMana(EntityPlayer player);

    double getEffectiveRegeneration(EntityPlayer player);

    long getEffectiveRegenerationLockoutTicks(EntityPlayer player);

    long getRemainingRegenerationLockoutTicks(EntityPlayer player);

    /**
     * Converts at 20 ticks per second, so a 50-tick lockout reads as 2.5 seconds; implementers
     * supply only the tick method.
     */
    default double getEffectiveRegenerationLockoutSeconds(EntityPlayer player) {
        return getEffectiveRegenerationLockoutTicks(player) / 20.0d;
    }

    /**
     * Uses the same conversion for the time still left, so 30 remaining ticks give 1.5 seconds.
     */
    default double getRemainingRegenerationLockoutSeconds(EntityPlayer player) {
        return getRemainingRegenerationLockoutTicks(player) / 20.0d;
    }

    boolean isRegenerationEligible(EntityPlayer player);

    boolean canRegenerateDuringPostCastLockout(EntityPlayer player);

    boolean canRegenerateDuringContinuousCasting(EntityPlayer player);

    /** Starts an explicit regeneration lockout; unsupported unless overridden. */
    default long startRegenerationLockout(EntityPlayer player, ResourceLocation cause) {
        throw new UnsupportedOperationException(
                "This mana service does not support explicit regeneration lockout.");
    }

    double getApplicableSpellEfficiency(EntityPlayer player, Spell spell);

    double getApplicableSpellCostMultiplier(EntityPlayer player, Spell spell);

    ManaMutationResult setCurrentMana(EntityPlayer player, int value, ResourceLocation cause);

    ManaMutationResult restoreMana(EntityPlayer player, int amount, ResourceLocation cause);

    ManaMutationResult consumeMana(EntityPlayer player, int amount, ResourceLocation cause);

    ManaMutationResult drainMana(EntityPlayer player, int amount, ResourceLocation cause);
}
