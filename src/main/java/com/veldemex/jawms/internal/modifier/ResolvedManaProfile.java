/*
 * Holds one resolved mana profile as an immutable value. The constructor copies both per-element
 * maps into EnumMaps wrapped as unmodifiable, so later changes to the caller's maps do not reach
 * the profile. Per-element efficiency is added on top of the global efficiency, while a
 * per-element cost multiplier replaces the global multiplier.
 */
package com.veldemex.jawms.internal.modifier;

import electroblob.wizardry.constants.Element;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class ResolvedManaProfile {
    private final int maximumMana;
    private final double regeneration;
    private final double lockoutSeconds;
    private final long lockoutTicks;
    private final double globalSpellEfficiency;
    private final Map<Element, Double> elementSpellEfficiency;
    private final double globalSpellCostMultiplier;
    private final Map<Element, Double> elementSpellCostMultiplier;
    private final boolean regenerateDuringPostCastLockout;
    private final boolean regenerateDuringContinuousCasting;

    /**
     * Fills in a global cost multiplier of 1.0 and no per-element multipliers, so every element
     * then reports a cost multiplier of 1.0.
     */
    public ResolvedManaProfile(int maximumMana, double regeneration, double lockoutSeconds,
            long lockoutTicks, double globalSpellEfficiency, Map<Element, Double> elementSpellEfficiency,
            boolean regenerateDuringPostCastLockout, boolean regenerateDuringContinuousCasting) {
        this(maximumMana, regeneration, lockoutSeconds, lockoutTicks,
                globalSpellEfficiency, elementSpellEfficiency, 1.0D, Collections.<Element, Double>emptyMap(),
                regenerateDuringPostCastLockout, regenerateDuringContinuousCasting);
    }

    public ResolvedManaProfile(int maximumMana, double regeneration, double lockoutSeconds,
            long lockoutTicks, double globalSpellEfficiency, Map<Element, Double> elementSpellEfficiency,
            double globalSpellCostMultiplier, Map<Element, Double> elementSpellCostMultiplier,
            boolean regenerateDuringPostCastLockout, boolean regenerateDuringContinuousCasting) {
        this.maximumMana = maximumMana;
        this.regeneration = regeneration;
        this.lockoutSeconds = lockoutSeconds;
        this.lockoutTicks = lockoutTicks;
        this.globalSpellEfficiency = globalSpellEfficiency;
        // Copying into an EnumMap keyed by Element means the stored map iterates in Element
        // declaration order, whatever order the caller's map used.
        EnumMap<Element, Double> efficiencies = new EnumMap<Element, Double>(Element.class);
        efficiencies.putAll(elementSpellEfficiency);
        this.elementSpellEfficiency = Collections.unmodifiableMap(efficiencies);
        this.globalSpellCostMultiplier = globalSpellCostMultiplier;
        EnumMap<Element, Double> multipliers = new EnumMap<Element, Double>(Element.class);
        multipliers.putAll(elementSpellCostMultiplier);
        this.elementSpellCostMultiplier = Collections.unmodifiableMap(multipliers);
        this.regenerateDuringPostCastLockout = regenerateDuringPostCastLockout;
        this.regenerateDuringContinuousCasting = regenerateDuringContinuousCasting;
    }

    public int getMaximumMana() { return maximumMana; }
    public double getRegeneration() { return regeneration; }
    public double getLockoutSeconds() { return lockoutSeconds; }
    public long getLockoutTicks() { return lockoutTicks; }
    public double getGlobalSpellEfficiency() { return globalSpellEfficiency; }

    /** Returns the global efficiency plus the element-specific term, saturating on overflow. */
    public double getSpellEfficiency(Element element) {
        // Example: global 0.2 with an element entry of 0.1 gives 0.3; an element with no entry
        // gives just 0.2.
        Double value = elementSpellEfficiency.get(element);
        return saturatedAdd(globalSpellEfficiency, value == null ? 0.0D : value.doubleValue());
    }
    /**
     * The returned map is the unmodifiable view built in the constructor, so callers cannot change
     * it through this getter.
     */
    public Map<Element, Double> getElementSpellEfficiency() { return elementSpellEfficiency; }

    public double getGlobalSpellCostMultiplier() { return globalSpellCostMultiplier; }
    public double getSpellCostMultiplier(Element element) {
        // Example: global 1.0 with an element entry of 0.5 gives 0.5 for that element, not 1.5; an
        // element with no entry gives 1.0.
        Double value = elementSpellCostMultiplier.get(element);
        return value == null ? globalSpellCostMultiplier : value.doubleValue();
    }
    public Map<Element, Double> getElementSpellCostMultipliers() { return elementSpellCostMultiplier; }
    public boolean canRegenerateDuringPostCastLockout() { return regenerateDuringPostCastLockout; }
    public boolean canRegenerateDuringContinuousCasting() { return regenerateDuringContinuousCasting; }

    /**
     * Any non-finite sum, whether positive infinity, negative infinity or NaN, becomes
     * Double.MAX_VALUE; for example MAX_VALUE plus MAX_VALUE overflows to infinity and is returned
     * as MAX_VALUE.
     */
    private static double saturatedAdd(double left, double right) {
        double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }
}
