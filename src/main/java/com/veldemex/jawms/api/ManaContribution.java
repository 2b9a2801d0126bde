/*
 * Holds one checked, unmodifiable set of mana adjustments. These cover flat and percentage changes
 * to maximum mana, regeneration and lockout, spell efficiency and cost multipliers both global and
 * per element, and two regeneration flags. Callers fill a Builder through chained setters and call
 * build, which passes the builder to the private constructor; that constructor checks each double
 * and copies both element maps into fresh EnumMaps, so later builder changes never reach a built
 * instance. Neutral values are zero for each amount, 1.0 for the global cost multiplier, empty
 * maps and false flags; EMPTY is built from them and isEmpty tests for exactly them.
 */
package com.veldemex.jawms.api;

import electroblob.wizardry.constants.Element;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * An independently validated immutable numeric mana-policy contribution.
 */
public final class ManaContribution {
    /**
     * Built from an untouched builder, so isEmpty returns true for it; it is created once during
     * class initialisation and shared.
     */
    public static final ManaContribution EMPTY = builder().build();

    /**
     * The one numeric field the constructor does not range-check, so any int, negative included,
     * is kept.
     */
    private final int flatMaximumMana;
    /**
     * Increase fields here and below must be finite and at least zero but have no upper limit.
     */
    private final double maximumManaIncrease;
    /**
     * Reductions are percentages limited to 0 through 100 inclusive by reduction(): 100 passes,
     * 100.5 throws.
     */
    private final double maximumManaReduction;
    /**
     * Flat regeneration and flat lockout may be negative; they only have to be finite.
     */
    private final double flatRegeneration;
    private final double regenerationIncrease;
    private final double regenerationReduction;
    /**
     * The builder writes this from three setters; flatLockoutReductionSeconds(2.5) stores -2.5
     * here.
     */
    private final double flatLockoutSeconds;
    private final double lockoutIncrease;
    private final double lockoutReduction;
    /**
     * Must be non-negative; unlike the cost multiplier its neutral value is 0.0.
     */
    private final double globalSpellEfficiency;
    /**
     * Per-element entries; an element with no entry reads as 0.0 through
     * getElementSpellEfficiency(Element).
     */
    private final Map<Element, Double> elementSpellEfficiency;
    /**
     * Must be strictly positive, so 0.0 throws at build; the neutral value is 1.0.
     */
    private final double globalSpellCostMultiplier;
    /**
     * Absent elements read as 1.0 through getElementSpellCostMultiplier(Element); present values
     * must be positive.
     */
    private final Map<Element, Double> elementSpellCostMultiplier;
    private final boolean regenerateDuringPostCastLockout;
    private final boolean regenerateDuringContinuousCasting;

    /**
     * Fields are checked in declaration order, so when several are bad the exception names the
     * first: a negative maximumManaIncrease is reported before a maximumManaReduction of 150.
     */
    private ManaContribution(Builder builder) {
        this.flatMaximumMana = builder.flatMaximumMana;
        this.maximumManaIncrease = nonNegative(builder.maximumManaIncrease, "maximumManaIncrease");
        this.maximumManaReduction = reduction(builder.maximumManaReduction, "maximumManaReduction");
        this.flatRegeneration = finite(builder.flatRegeneration, "flatRegeneration");
        this.regenerationIncrease = nonNegative(builder.regenerationIncrease, "regenerationIncrease");
        this.regenerationReduction = reduction(builder.regenerationReduction, "regenerationReduction");
        this.flatLockoutSeconds = finite(builder.flatLockoutSeconds, "flatLockoutSeconds");
        this.lockoutIncrease = nonNegative(builder.lockoutIncrease, "lockoutIncrease");
        this.lockoutReduction = reduction(builder.lockoutReduction, "lockoutReduction");
        this.globalSpellEfficiency = nonNegative(builder.globalSpellEfficiency, "globalSpellEfficiency");
        // Copying into a new EnumMap keeps this instance independent of the builder, which can
        // still be changed and built again afterwards.
        EnumMap<Element, Double> efficiencies = new EnumMap<>(Element.class);
        for (Map.Entry<Element, Double> entry : builder.elementSpellEfficiency.entrySet()) {
            if (entry.getKey() == null) {
                throw new NullPointerException("elementSpellEfficiency key");
            }
            // Each value is unboxed and checked on its own; one bad element value fails the whole
            // build.
            efficiencies.put(entry.getKey(), nonNegative(entry.getValue(), "elementSpellEfficiency"));
        }
        // Wrapped unmodifiable so the map getter can hand out this field directly without callers
        // changing it.
        this.elementSpellEfficiency = Collections.unmodifiableMap(efficiencies);
        this.globalSpellCostMultiplier = positive(builder.globalSpellCostMultiplier,
                "globalSpellCostMultiplier");
        EnumMap<Element, Double> costMultipliers = new EnumMap<>(Element.class);
        for (Map.Entry<Element, Double> entry : builder.elementSpellCostMultiplier.entrySet()) {
            if (entry.getKey() == null) {
                throw new NullPointerException("elementSpellCostMultiplier key");
            }
            costMultipliers.put(entry.getKey(),
                    positive(entry.getValue(), "elementSpellCostMultiplier"));
        }
        this.elementSpellCostMultiplier = Collections.unmodifiableMap(costMultipliers);
        this.regenerateDuringPostCastLockout = builder.regenerateDuringPostCastLockout;
        this.regenerateDuringContinuousCasting = builder.regenerateDuringContinuousCasting;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getFlatMaximumMana() {
        return flatMaximumMana;
    }

    public double getMaximumManaIncrease() {
        return maximumManaIncrease;
    }

    public double getMaximumManaReduction() {
        return maximumManaReduction;
    }

    public double getFlatRegeneration() {
        return flatRegeneration;
    }

    public double getRegenerationIncrease() {
        return regenerationIncrease;
    }

    public double getRegenerationReduction() {
        return regenerationReduction;
    }

    public double getFlatLockoutSeconds() {
        return flatLockoutSeconds;
    }

    public double getLockoutIncrease() {
        return lockoutIncrease;
    }

    public double getLockoutReduction() {
        return lockoutReduction;
    }

    public double getGlobalSpellEfficiency() {
        return globalSpellEfficiency;
    }

    public Map<Element, Double> getElementSpellEfficiency() {
        return elementSpellEfficiency;
    }

    /**
     * Returns the element's own entry, or 0.0 when it has none; the global efficiency is kept
     * separately and not added in here.
     */
    public double getElementSpellEfficiency(Element element) {
        Double value = elementSpellEfficiency.get(element);
        return value == null ? 0.0 : value.doubleValue();
    }

    public double getGlobalSpellCostMultiplier() {
        return globalSpellCostMultiplier;
    }

    public Map<Element, Double> getElementSpellCostMultipliers() {
        return elementSpellCostMultiplier;
    }

    /**
     * Absent elements yield 1.0, the multiplicative identity, rather than the 0.0 used for
     * efficiency.
     */
    public double getElementSpellCostMultiplier(Element element) {
        Double value = elementSpellCostMultiplier.get(element);
        return value == null ? 1.0 : value.doubleValue();
    }

    public boolean canRegenerateDuringPostCastLockout() {
        return regenerateDuringPostCastLockout;
    }

    public boolean canRegenerateDuringContinuousCasting() {
        return regenerateDuringContinuousCasting;
    }

    /**
     * True only when each field holds its builder default. An explicit per-element entry counts as
     * non-empty even at a neutral value, so elementSpellCostMultiplier(e, 1.0) makes this false.
     * Since -0.0 == 0.0, flatLockoutReductionSeconds(0) still leaves the result empty.
     */
    public boolean isEmpty() {
        return flatMaximumMana == 0 && maximumManaIncrease == 0.0 && maximumManaReduction == 0.0
                && flatRegeneration == 0.0 && regenerationIncrease == 0.0
                && regenerationReduction == 0.0 && flatLockoutSeconds == 0.0
                && lockoutIncrease == 0.0 && lockoutReduction == 0.0
                && globalSpellEfficiency == 0.0 && elementSpellEfficiency.isEmpty()
                && globalSpellCostMultiplier == 1.0
                && elementSpellCostMultiplier.isEmpty()
                && !regenerateDuringPostCastLockout
                && !regenerateDuringContinuousCasting;
    }

    /**
     * Rejects NaN and both infinities; the other checks begin with it, so every stored double is
     * finite.
     */
    private static double finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite.");
        }
        return value;
    }

    private static double nonNegative(double value, String name) {
        finite(value, name);
        if (value < 0.0) {
            throw new IllegalArgumentException(name + " must be non-negative.");
        }
        return value;
    }

    private static double positive(double value, String name) {
        finite(value, name);
        if (value <= 0.0) {
            throw new IllegalArgumentException(name + " must be positive.");
        }
        return value;
    }

    /**
     * Reductions are bounded above as well as below, unlike increases.
     */
    private static double reduction(double value, String name) {
        nonNegative(value, name);
        if (value > 100.0) {
            throw new IllegalArgumentException(name + " must not exceed 100.");
        }
        return value;
    }

    /**
     * Stores raw values and does no checking, except in the two flat lockout helpers; everything
     * else is validated only when build runs. Its defaults are the neutral values isEmpty tests
     * for.
     */
    public static final class Builder {
        private int flatMaximumMana;
        private double maximumManaIncrease;
        private double maximumManaReduction;
        private double flatRegeneration;
        private double regenerationIncrease;
        private double regenerationReduction;
        private double flatLockoutSeconds;
        private double lockoutIncrease;
        private double lockoutReduction;
        private double globalSpellEfficiency;
        private final EnumMap<Element, Double> elementSpellEfficiency =
                new EnumMap<>(Element.class);
        /**
         * Defaults to 1.0 rather than 0.0, because zero would fail the positive check at build.
         */
        private double globalSpellCostMultiplier = 1.0;
        private final EnumMap<Element, Double> elementSpellCostMultiplier =
                new EnumMap<>(Element.class);
        private boolean regenerateDuringPostCastLockout;
        private boolean regenerateDuringContinuousCasting;

        private Builder() {
        }

        public Builder flatMaximumMana(int value) {
            this.flatMaximumMana = value;
            return this;
        }

        public Builder maximumManaIncrease(double value) {
            this.maximumManaIncrease = value;
            return this;
        }

        public Builder maximumManaReduction(double value) {
            this.maximumManaReduction = value;
            return this;
        }

        public Builder flatRegeneration(double value) {
            this.flatRegeneration = value;
            return this;
        }

        public Builder regenerationIncrease(double value) {
            this.regenerationIncrease = value;
            return this;
        }

        public Builder regenerationReduction(double value) {
            this.regenerationReduction = value;
            return this;
        }

        /**
         * This and the two helpers below all write flatLockoutSeconds, so whichever runs last
         * wins.
         */
        public Builder flatLockoutSeconds(double value) {
            this.flatLockoutSeconds = value;
            return this;
        }

        /** Sets the flat lockout to the given non-negative number of seconds. */
        public Builder flatLockoutIncreaseSeconds(double value) {
            // Checks the argument at once, so a negative value throws here rather than at build.
            this.flatLockoutSeconds = nonNegative(value, "flatLockoutIncreaseSeconds");
            return this;
        }

        /** Sets the flat lockout to the negated, non-negative number of seconds given. */
        public Builder flatLockoutReductionSeconds(double value) {
            // Negates after checking: 3.0 stores -3.0, while -3.0 throws here.
            this.flatLockoutSeconds = -nonNegative(value, "flatLockoutReductionSeconds");
            return this;
        }

        public Builder lockoutIncrease(double value) {
            this.lockoutIncrease = value;
            return this;
        }

        public Builder lockoutReduction(double value) {
            this.lockoutReduction = value;
            return this;
        }

        public Builder globalSpellEfficiency(double value) {
            this.globalSpellEfficiency = value;
            return this;
        }

        public Builder elementSpellEfficiency(Element element, double value) {
            // Setting the same element twice keeps the later value, and a null element makes the
            // EnumMap put throw NullPointerException at once; values themselves are checked only
            // at build.
            this.elementSpellEfficiency.put(element, Double.valueOf(value));
            return this;
        }

        public Builder globalSpellCostMultiplier(double value) {
            this.globalSpellCostMultiplier = value;
            return this;
        }

        public Builder elementSpellCostMultiplier(Element element, double value) {
            this.elementSpellCostMultiplier.put(element, Double.valueOf(value));
            return this;
        }

        public Builder regenerateDuringPostCastLockout(boolean value) {
            this.regenerateDuringPostCastLockout = value;
            return this;
        }

        public Builder regenerateDuringContinuousCasting(boolean value) {
            this.regenerateDuringContinuousCasting = value;
            return this;
        }

        /**
         * May be called repeatedly; each call validates the builder's current state and yields a
         * separate instance.
         */
        public ManaContribution build() {
            return new ManaContribution(this);
        }
    }
}
