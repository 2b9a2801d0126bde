/*
 * Records the inputs, intermediate aggregations and final results of one mana profile evaluation.
 * These cover maximum mana, regeneration and lockout, plus spell efficiency and cost multipliers
 * (global and per element), two regeneration permissions and the contributions behind them. The
 * constructor checks every argument before the object can be used: ticks and revisions must not be
 * negative, maximum mana must be at least 1, doubles must be finite, and cost multipliers must be
 * strictly positive. Element maps and the contribution list are copied and wrapped as
 * unmodifiable, so getters return read-only views that later edits to the caller's collections
 * cannot change.
 */
package com.veldemex.jawms.api;

import electroblob.wizardry.constants.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Complete explanation for one evaluated mana profile snapshot.
 */
public final class ManaProfileExplanation {

    /**
     * World tick at which the profile was evaluated; zero is allowed and negative values are
     * rejected.
     */
    private final long evaluatedWorldTick;
    /**
     * Revision of the gameplay rules in force at evaluation; non-negative, like the tick.
     */
    private final long gameplayRulesRevision;
    private final int configuredBaseMaximumMana;
    private final double configuredBaseRegeneration;
    private final double configuredBaseLockoutSeconds;
    private final ManaProfileAggregation maximumManaAggregation;
    private final ManaProfileAggregation regenerationAggregation;
    private final ManaProfileAggregation lockoutAggregation;
    /**
     * Final results after aggregation; maximum mana is at least 1, and the lockout is kept both in
     * seconds and in whole ticks.
     */
    private final int finalMaximumMana;
    private final double finalRegeneration;
    private final double finalLockoutSeconds;
    private final long finalLockoutTicks;
    private final double globalSpellEfficiency;
    /**
     * Per-element efficiencies, held in an unmodifiable EnumMap; values may be zero but not
     * negative.
     */
    private final Map<Element, Double> elementSpellEfficiency;
    private final double globalSpellCostMultiplier;
    /**
     * Per-element cost multipliers; every value must be finite and greater than zero.
     */
    private final Map<Element, Double> elementSpellCostMultipliers;
    private final boolean regenerateDuringPostCastLockout;
    private final boolean regenerateDuringContinuousCasting;
    /**
     * Unmodifiable copy of the caller's contribution list, in the caller's order, with no null
     * elements.
     */
    private final List<ManaContributionExplanation> contributions;

    public ManaProfileExplanation(long evaluatedWorldTick,
                                  long gameplayRulesRevision,
                                  int configuredBaseMaximumMana,
                                  double configuredBaseRegeneration,
                                  double configuredBaseLockoutSeconds,
                                  ManaProfileAggregation maximumManaAggregation,
                                  ManaProfileAggregation regenerationAggregation,
                                  ManaProfileAggregation lockoutAggregation,
                                  int finalMaximumMana,
                                  double finalRegeneration,
                                  double finalLockoutSeconds,
                                  long finalLockoutTicks,
                                  double globalSpellEfficiency,
                                  Map<Element, Double> elementSpellEfficiency,
                                  double globalSpellCostMultiplier,
                                  Map<Element, Double> elementSpellCostMultipliers,
                                  boolean regenerateDuringPostCastLockout,
                                  boolean regenerateDuringContinuousCasting,
                                  List<ManaContributionExplanation> contributions) {
        // Zero is accepted for both the tick and the revision; only negative values fail.
        if (evaluatedWorldTick < 0 || gameplayRulesRevision < 0) {
            throw new IllegalArgumentException("Tick and rules revision must be non-negative.");
        }
        // Both the configured and the final maximum must be at least 1, so a maximum of 0 fails
        // even if everything else is valid.
        if (configuredBaseMaximumMana < 1 || finalMaximumMana < 1 || finalLockoutTicks < 0) {
            throw new IllegalArgumentException("Maximum mana and lockout bounds are invalid.");
        }
        // Each of these may be exactly 0.0, but NaN, either infinity or any negative value throws
        // IllegalArgumentException.
        requireNonNegativeFinite(configuredBaseRegeneration, "configuredBaseRegeneration");
        requireNonNegativeFinite(configuredBaseLockoutSeconds, "configuredBaseLockoutSeconds");
        requireNonNegativeFinite(finalRegeneration, "finalRegeneration");
        requireNonNegativeFinite(finalLockoutSeconds, "finalLockoutSeconds");
        requireNonNegativeFinite(globalSpellEfficiency, "globalSpellEfficiency");
        // The cost multiplier is checked more strictly than efficiency: 0.0 is rejected here while
        // 0.5 passes, whereas an efficiency of 0.0 is accepted.
        requirePositiveFinite(globalSpellCostMultiplier, "globalSpellCostMultiplier");

        this.evaluatedWorldTick = evaluatedWorldTick;
        this.gameplayRulesRevision = gameplayRulesRevision;
        this.configuredBaseMaximumMana = configuredBaseMaximumMana;
        this.configuredBaseRegeneration = configuredBaseRegeneration;
        this.configuredBaseLockoutSeconds = configuredBaseLockoutSeconds;
        // A null aggregation throws NullPointerException with the parameter name as its message.
        this.maximumManaAggregation = Objects.requireNonNull(maximumManaAggregation,
                "maximumManaAggregation");
        this.regenerationAggregation = Objects.requireNonNull(regenerationAggregation,
                "regenerationAggregation");
        this.lockoutAggregation = Objects.requireNonNull(lockoutAggregation, "lockoutAggregation");
        this.finalMaximumMana = finalMaximumMana;
        this.finalRegeneration = finalRegeneration;
        this.finalLockoutSeconds = finalLockoutSeconds;
        this.finalLockoutTicks = finalLockoutTicks;
        this.globalSpellEfficiency = globalSpellEfficiency;
        // A null map, null key or out-of-range value throws here, and the constructor fails before
        // any object escapes.
        this.elementSpellEfficiency = immutableNonNegativeMap(elementSpellEfficiency,
                "elementSpellEfficiency");
        this.globalSpellCostMultiplier = globalSpellCostMultiplier;
        this.elementSpellCostMultipliers = immutablePositiveMap(elementSpellCostMultipliers,
                "elementSpellCostMultipliers");
        this.regenerateDuringPostCastLockout = regenerateDuringPostCastLockout;
        this.regenerateDuringContinuousCasting = regenerateDuringContinuousCasting;
        // Both a null list and a list holding a null element fail with the same
        // NullPointerException.
        if (contributions == null || contributions.contains(null)) {
            throw new NullPointerException("contributions must not contain null");
        }
        // The list is copied before wrapping, so adding to the caller's list afterwards does not
        // change this snapshot.
        this.contributions = Collections.unmodifiableList(new ArrayList<ManaContributionExplanation>(
                contributions));
    }

    public long getEvaluatedWorldTick() { return evaluatedWorldTick; }
    public long getGameplayRulesRevision() { return gameplayRulesRevision; }
    public int getConfiguredBaseMaximumMana() { return configuredBaseMaximumMana; }
    public double getConfiguredBaseRegeneration() { return configuredBaseRegeneration; }
    public double getConfiguredBaseLockoutSeconds() { return configuredBaseLockoutSeconds; }
    public ManaProfileAggregation getMaximumManaAggregation() { return maximumManaAggregation; }
    public ManaProfileAggregation getRegenerationAggregation() { return regenerationAggregation; }
    public ManaProfileAggregation getLockoutAggregation() { return lockoutAggregation; }
    public int getFinalMaximumMana() { return finalMaximumMana; }
    public double getFinalRegeneration() { return finalRegeneration; }
    public double getFinalLockoutSeconds() { return finalLockoutSeconds; }
    public long getFinalLockoutTicks() { return finalLockoutTicks; }
    public double getGlobalSpellEfficiency() { return globalSpellEfficiency; }
    /**
     * The returned map is read-only; calling put on it throws UnsupportedOperationException.
     */
    public Map<Element, Double> getElementSpellEfficiency() { return elementSpellEfficiency; }
    public double getGlobalSpellCostMultiplier() { return globalSpellCostMultiplier; }
    public Map<Element, Double> getElementSpellCostMultipliers() { return elementSpellCostMultipliers; }
    public boolean canRegenerateDuringPostCastLockout() { return regenerateDuringPostCastLockout; }
    public boolean canRegenerateDuringContinuousCasting() { return regenerateDuringContinuousCasting; }
    /**
     * Read-only view; any attempt to modify it throws UnsupportedOperationException.
     */
    public List<ManaContributionExplanation> getContributions() { return contributions; }

    /**
     * Copies the source into an EnumMap after checking each entry, so iteration follows Element's
     * declaration order whatever the source order was. A null value fails at doubleValue() with
     * NullPointerException.
     */
    private static Map<Element, Double> immutableNonNegativeMap(Map<Element, Double> source, String name) {
        if (source == null) {
            throw new NullPointerException(name);
        }
        // EnumMap would reject a null key on its own, but the explicit check beforehand gives the
        // exception a message naming the map.
        EnumMap<Element, Double> result = new EnumMap<Element, Double>(Element.class);
        for (Map.Entry<Element, Double> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                throw new NullPointerException(name + " key");
            }
            requireNonNegativeFinite(entry.getValue().doubleValue(), name + " value");
            result.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Same copy-and-check as the non-negative variant, except each value must be strictly greater
     * than zero; 0.0 fails here.
     */
    private static Map<Element, Double> immutablePositiveMap(Map<Element, Double> source, String name) {
        if (source == null) {
            throw new NullPointerException(name);
        }
        EnumMap<Element, Double> result = new EnumMap<Element, Double>(Element.class);
        for (Map.Entry<Element, Double> entry : source.entrySet()) {
            if (entry.getKey() == null) {
                throw new NullPointerException(name + " key");
            }
            requirePositiveFinite(entry.getValue().doubleValue(), name + " value");
            result.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Double.isFinite is needed because NaN < 0.0 is false, so the range test alone would let NaN
     * through.
     */
    private static void requireNonNegativeFinite(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative.");
        }
    }

    /**
     * Using <= rejects both 0.0 and -0.0, because -0.0 <= 0.0 evaluates true.
     */
    private static void requirePositiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and positive.");
        }
    }
}
