/*
 * Stores the six figures that show how one numeric profile value was derived: a configured base, a
 * flat total, a subtotal, an increase percentage, a reduction factor and the resolved result. The
 * constructor only checks each figure's range and never recomputes resolvedValue from the others.
 * A caller can therefore build an instance whose numbers do not add up. Instances are immutable
 * and compare by value.
 */
package com.veldemex.jawms.api;

import java.util.Objects;

/** Immutable derivation arithmetic for one numeric profile field. */
public final class ManaProfileAggregation {
    private final double configuredBase;
    private final double flatTotal;
    private final double nonNegativeSubtotal;
    private final double increasePercentage;
    private final double reductionFactor;
    private final double resolvedValue;

    public ManaProfileAggregation(double configuredBase, double flatTotal,
                                  double nonNegativeSubtotal,
                                  double increasePercentage,
                                  double reductionFactor,
                                  double resolvedValue) {
        // Base and flat total may be negative; the remaining four must be finite and at least
        // zero, so NaN or infinity anywhere throws.
        requireFinite(configuredBase, "configuredBase");
        requireFinite(flatTotal, "flatTotal");
        requireNonNegativeFinite(nonNegativeSubtotal, "nonNegativeSubtotal");
        requireNonNegativeFinite(increasePercentage, "increasePercentage");
        requireNonNegativeFinite(reductionFactor, "reductionFactor");
        // A resolved value of -0.0 passes, because -0.0 < 0.0 is false.
        requireNonNegativeFinite(resolvedValue, "resolvedValue");
        this.configuredBase = configuredBase;
        this.flatTotal = flatTotal;
        this.nonNegativeSubtotal = nonNegativeSubtotal;
        this.increasePercentage = increasePercentage;
        this.reductionFactor = reductionFactor;
        this.resolvedValue = resolvedValue;
    }

    public double getConfiguredBase() {
        return configuredBase;
    }

    public double getFlatTotal() {
        return flatTotal;
    }

    public double getNonNegativeSubtotal() {
        return nonNegativeSubtotal;
    }

    public double getIncreasePercentage() {
        return increasePercentage;
    }

    public double getReductionFactor() {
        return reductionFactor;
    }

    public double getResolvedValue() {
        return resolvedValue;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManaProfileAggregation)) {
            return false;
        }
        ManaProfileAggregation that = (ManaProfileAggregation) other;
        // Double.compare treats 0.0 and -0.0 as different, matching the boxed Double hashes that
        // Objects.hash uses below; two aggregations differing only by a resolved 0.0 versus -0.0
        // are therefore not equal.
        return Double.compare(configuredBase, that.configuredBase) == 0
                && Double.compare(flatTotal, that.flatTotal) == 0
                && Double.compare(nonNegativeSubtotal, that.nonNegativeSubtotal) == 0
                && Double.compare(increasePercentage, that.increasePercentage) == 0
                && Double.compare(reductionFactor, that.reductionFactor) == 0
                && Double.compare(resolvedValue, that.resolvedValue) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(configuredBase, flatTotal, nonNegativeSubtotal,
                increasePercentage, reductionFactor, resolvedValue);
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite.");
        }
    }

    private static void requireNonNegativeFinite(double value, String name) {
        requireFinite(value, name);
        if (value < 0.0) {
            throw new IllegalArgumentException(name + " must be non-negative.");
        }
    }
}
