/*
 * Holds a resolved mana profile together with the three numeric aggregations that produced it, for
 * maximum mana, regeneration and lockout, so explanation output can show the intermediate values
 * beside the final result.
 */
package com.veldemex.jawms.internal.modifier;

/** Resolved mana profile with internal numeric aggregations retained for observation surfaces. */
final class ManaProfileCalculation {
    private final ResolvedManaProfile profile;
    private final NumericAggregation maximumMana;
    private final NumericAggregation regeneration;
    private final NumericAggregation lockout;

    /**
     * Values are stored as given, with no null checks or copies; ManaProfileResolver.calculate
     * builds instances with all four filled.
     */
    ManaProfileCalculation(ResolvedManaProfile profile, NumericAggregation maximumMana,
            NumericAggregation regeneration, NumericAggregation lockout) {
        this.profile = profile;
        this.maximumMana = maximumMana;
        this.regeneration = regeneration;
        this.lockout = lockout;
    }

    ResolvedManaProfile getProfile() {
        return profile;
    }

    NumericAggregation getMaximumMana() {
        return maximumMana;
    }

    NumericAggregation getRegeneration() {
        return regeneration;
    }

    NumericAggregation getLockout() {
        return lockout;
    }
}
