/*
 * Turns a Wizardry spell into an integer mana cost. The configured base cost (a per-spell rule
 * override, or the spell's own cost) is multiplied by the contextual "cost" modifier and a profile
 * multiplier, then scaled by efficiencyScale / (efficiencyScale + efficiencyPoints). The result is
 * computed in BigDecimal and rounded up once. Any nonzero base costs at least 1, and the cost is
 * capped at Integer.MAX_VALUE. Calls without a player use profile multiplier 1 and zero efficiency
 * points. An invalid contextual factor is replaced by 1, and a warning is logged at most once per
 * 30 seconds.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

/**
 * Computes Wizardry spell mana costs.
 */
public final class SpellCostService
{
    /**
     * Epoch-millisecond time before which no new invalid-factor warning is logged. It starts at 0,
     * so the first warning always passes the time check.
     */
    private static final AtomicLong NEXT_FACTOR_WARNING = new AtomicLong();

    private SpellCostService() {}

    public static int getFinalCost(final Spell spell, final SpellModifiers modifiers)
    {
        return getFinalCost(null, spell, modifiers);
    }

    public static int getFinalCost(
            final EntityPlayer player, final Spell spell, final SpellModifiers modifiers)
    {
        if (spell == null)
        {
            throw new NullPointerException("spell");
        }
        if (modifiers == null)
        {
            throw new NullPointerException("modifiers");
        }

        // Rules are read on every call, so a changed configuration applies to the next cost
        // computed.
        final GameplayRules rules = GameplayRulesManager.current();
        final ResourceLocation spellId = spell.getRegistryName();
        final double configuredBase = getConfiguredBaseCost(rules, spell);
        final float contextualMultiplier = modifiers.get("cost");
        // The warning needs a player to name. The factor is still replaced by 1 even when no
        // player is given.
        if ((!Float.isFinite(contextualMultiplier) || contextualMultiplier <= 0.0f) && player != null)
        {
            warnInvalidFactor(player, spellId, contextualMultiplier);
        }

        // Without a player, profile effects are neutral: 0 efficiency points and multiplier 1.
        final ManaService profileService = player == null ? null : new ManaService();
        final double efficiencyPoints = profileService == null
                ? 0.0
                : profileService.getApplicableSpellEfficiency(player, spell);
        final double profileCostMultiplier = profileService == null
                ? 1.0
                : profileService.getApplicableSpellCostMultiplier(player, spell);
        return roundFinalCost(
                configuredBase,
                contextualMultiplier,
                profileCostMultiplier,
                efficiencyPoints,
                rules.getEfficiencyScale());
    }

    /** Returns the spell-specific configured base cost before contextual modifiers. */
    public static double getConfiguredBaseCost(final GameplayRules rules, final Spell spell)
    {
        final ResourceLocation spellId = spell.getRegistryName();
        // A spell with no registry name cannot be looked up in the rules, so its own cost is used
        // unchanged.
        return spellId == null ? spell.getCost() : rules.getSpellCost(spellId, spell.getCost());
    }

    /**
     * Returns the factor if it is finite and positive, or 1 otherwise. The float is read through
     * its own decimal text, so 1.1f stays 1.1 rather than 1.100000023841858.
     */
    public static double retainedContextualFactor(final float resolvedMultiplier)
    {
        return Float.isFinite(resolvedMultiplier) && resolvedMultiplier > 0.0f
                ? Double.parseDouble(Float.toString(resolvedMultiplier)) : 1.0;
    }

    /**
     * Overload for callers without player profile or efficiency context.
     */
    public static int roundFinalCost(final double baseCost, final float resolvedMultiplier)
    {
        // Uses the rules' default efficiency scale and zero points, which makes the efficiency
        // ratio exactly 1.
        return roundFinalCost(baseCost, resolvedMultiplier, 0.0D, GameplayRules.DEFAULT_EFFICIENCY_SCALE);
    }

    /** Rounds Wizardry-scale spell cost with profile multiplier 1. */
    public static int roundFinalCost(final double configuredBaseCost,
            final float resolvedContextualMultiplier,
            final double efficiencyPoints, final double efficiencyScale)
    {
        return roundFinalCost(configuredBaseCost, resolvedContextualMultiplier,
                1.0D, efficiencyPoints, efficiencyScale);
    }

    /**
     * Rounds the economic cost up to an integer while evaluating at high precision and rounding only
     * once. A non-finite or non-positive contextual factor is treated as 1.
     */
    public static int roundFinalCost(final double configuredBaseCost,
            final float resolvedContextualMultiplier,
            final double profileCostMultiplier,
            final double efficiencyPoints, final double efficiencyScale)
    {
        if (!Double.isFinite(configuredBaseCost) || configuredBaseCost < 0.0D)
        {
            throw new IllegalArgumentException(
                    "Configured base spell cost must be finite and non-negative.");
        }
        if (!Double.isFinite(efficiencyPoints) || efficiencyPoints < 0.0D)
        {
            throw new IllegalArgumentException(
                    "Efficiency points must be finite and non-negative.");
        }
        if (!Double.isFinite(efficiencyScale) || efficiencyScale <= 0.0D)
        {
            throw new IllegalArgumentException("Efficiency scale must be finite and positive.");
        }
        if (!Double.isFinite(profileCostMultiplier) || profileCostMultiplier <= 0.0D)
        {
            throw new IllegalArgumentException("Spell-cost multiplier must be finite and positive.");
        }
        // Returns before the minimum-of-one clamp so that a zero-cost spell stays free.
        if (configuredBaseCost == 0.0D)
        {
            return 0;
        }
        // The denominator is always positive because the scale is positive and the points are
        // non-negative. Worked example: base 10, factor 1.1f, profile 1, scale 100, points 25
        // gives 1100 / 125 = 8.8, which rounds up to 9.
        final BigDecimal denominator = decimal(efficiencyScale).add(decimal(efficiencyPoints));
        final BigDecimal numerator = decimal(configuredBaseCost)
                .multiply(decimal(retainedContextualFactor(resolvedContextualMultiplier)))
                .multiply(decimal(profileCostMultiplier))
                .multiply(decimal(efficiencyScale));
        // Checking the numerator against denominator times the integer maximum caps the quotient
        // first, so intValueExact below cannot overflow.
        final BigDecimal maximumDenominator = denominator.multiply(BigDecimal.valueOf(Integer.MAX_VALUE));
        if (numerator.compareTo(maximumDenominator) >= 0)
        {
            return Integer.MAX_VALUE;
        }

        final BigDecimal[] quotientAndRemainder = numerator.divideAndRemainder(denominator);
        int roundedCost = quotientAndRemainder[0].intValueExact();
        // Any positive remainder rounds up, giving a ceiling instead of truncation.
        if (quotientAndRemainder[1].signum() > 0)
        {
            roundedCost++;
        }
        return Math.max(1, roundedCost);
    }

    private static BigDecimal decimal(final double value)
    {
        // valueOf goes through the double's decimal text, so 0.1 stays 0.1 instead of its full
        // binary expansion.
        return BigDecimal.valueOf(value);
    }

    private static void warnInvalidFactor(
            final EntityPlayer player, final ResourceLocation spellId, final float factor)
    {
        final long now = System.currentTimeMillis();
        final long next = NEXT_FACTOR_WARNING.get();
        // Only the thread whose compareAndSet wins sets the next window, 30 seconds ahead. Callers
        // arriving inside the window, or losing the race, skip logging.
        if (now < next || !NEXT_FACTOR_WARNING.compareAndSet(next, now + 30_000L))
        {
            return;
        }

        JustAnotherWizardryManaSystemMod.LOGGER.warn(
                "Ignored invalid nonpositive Wizardry COST factor {} for player {} and spell {}; using 1.",
                factor, player.func_110124_au(), spellId);
    }
}
