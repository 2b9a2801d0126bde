/*
 * Immutable internal record of the six doubles describing how one numeric profile value was
 * aggregated, from the configured base through to the resolved value. The fields are set once in
 * the constructor and read only when converting to the public API type.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaProfileAggregation;

final class NumericAggregation {
    private final double configuredBase;
    private final double flatTotal;
    private final double nonNegativeSubtotal;
    private final double increasePercentage;
    private final double reductionFactor;
    private final double resolvedValue;

    NumericAggregation(
            double configuredBase,
            double flatTotal,
            double nonNegativeSubtotal,
            double increasePercentage,
            double reductionFactor,
            double resolvedValue
    ) {
        this.configuredBase = configuredBase;
        this.flatTotal = flatTotal;
        this.nonNegativeSubtotal = nonNegativeSubtotal;
        this.increasePercentage = increasePercentage;
        this.reductionFactor = reductionFactor;
        this.resolvedValue = resolvedValue;
    }

    /**
     * Passes the six fields to ManaProfileAggregation in declaration order, so any new field must
     * go into both constructors at the same position.
     */
    ManaProfileAggregation toPublicAggregation() {
        return new ManaProfileAggregation(
                configuredBase,
                flatTotal,
                nonNegativeSubtotal,
                increasePercentage,
                reductionFactor,
                resolvedValue);
    }
}
