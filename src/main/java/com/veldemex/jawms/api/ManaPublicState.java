/*
 * Immutable value object holding a player's current and maximum mana, effective regeneration,
 * lockout length and remaining lockout in ticks, and four flags. The constructor enforces 0 ≤
 * current ≤ maximum, a maximum of at least 1, finite non-negative regeneration and non-negative
 * tick counts. Seconds are derived from ticks on request instead of being stored. equals and
 * hashCode cover every field, so two snapshots with identical values compare equal.
 */
package com.veldemex.jawms.api;

/**
 * Immutable public snapshot of a player's mana state.
 */
public final class ManaPublicState {

    private final int currentMana;
    private final int maximumMana;
    private final double effectiveRegeneration;
    /**
     * Lockout length and the part of it still left, both in ticks; neither may be negative.
     */
    private final long effectiveLockoutTicks;
    private final long remainingLockoutTicks;
    private final boolean regenerateDuringPostCastLockout;
    private final boolean regenerateDuringContinuousCasting;
    private final boolean continuousCastActive;
    private final boolean regenerationEligible;

    public ManaPublicState(int currentMana,
                           int maximumMana,
                           double effectiveRegeneration,
                           long effectiveLockoutTicks,
                           long remainingLockoutTicks,
                           boolean regenerateDuringPostCastLockout,
                           boolean regenerateDuringContinuousCasting,
                           boolean continuousCastActive,
                           boolean regenerationEligible) {
        // With maximum 100, current values from 0 to 100 pass and 101 fails; a maximum of 0 fails
        // even when current is 0.
        if (maximumMana < 1 || currentMana < 0 || currentMana > maximumMana) {
            throw new IllegalArgumentException("Mana values are outside their public bounds.");
        }
        // NaN is caught by isFinite, since NaN < 0.0 alone is false.
        if (!Double.isFinite(effectiveRegeneration) || effectiveRegeneration < 0.0D) {
            throw new IllegalArgumentException("Effective regeneration must be finite and non-negative.");
        }
        if (effectiveLockoutTicks < 0 || remainingLockoutTicks < 0) {
            throw new IllegalArgumentException("Lockout values must be non-negative.");
        }
        this.currentMana = currentMana;
        this.maximumMana = maximumMana;
        this.effectiveRegeneration = effectiveRegeneration;
        this.effectiveLockoutTicks = effectiveLockoutTicks;
        this.remainingLockoutTicks = remainingLockoutTicks;
        this.regenerateDuringPostCastLockout = regenerateDuringPostCastLockout;
        this.regenerateDuringContinuousCasting = regenerateDuringContinuousCasting;
        this.continuousCastActive = continuousCastActive;
        this.regenerationEligible = regenerationEligible;
    }

    public int getCurrentMana() { return currentMana; }
    public int getMaximumMana() { return maximumMana; }
    public double getEffectiveRegeneration() { return effectiveRegeneration; }
    public long getEffectiveLockoutTicks() { return effectiveLockoutTicks; }
    public long getRemainingLockoutTicks() { return remainingLockoutTicks; }
    /**
     * Converts at 20 ticks per second, so 30 ticks gives 1.5 seconds; the division is in double,
     * so no fraction is lost.
     */
    public double getEffectiveLockoutSeconds() { return effectiveLockoutTicks / 20.0D; }
    public double getRemainingLockoutSeconds() { return remainingLockoutTicks / 20.0D; }
    public boolean canRegenerateDuringPostCastLockout() { return regenerateDuringPostCastLockout; }
    public boolean canRegenerateDuringContinuousCasting() { return regenerateDuringContinuousCasting; }
    public boolean isContinuousCastActive() { return continuousCastActive; }
    public boolean isRegenerationEligible() { return regenerationEligible; }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManaPublicState)) {
            return false;
        }
        ManaPublicState that = (ManaPublicState) other;
        // Regeneration uses Double.compare, which treats 0.0 and -0.0 as different. -0.0 passes
        // the constructor check because -0.0 < 0.0 is false, so states that differ only in that
        // sign are unequal. This matches hashCode, which is built from doubleToLongBits.
        return currentMana == that.currentMana
                && maximumMana == that.maximumMana
                && Double.compare(effectiveRegeneration, that.effectiveRegeneration) == 0
                && effectiveLockoutTicks == that.effectiveLockoutTicks
                && remainingLockoutTicks == that.remainingLockoutTicks
                && regenerateDuringPostCastLockout == that.regenerateDuringPostCastLockout
                && regenerateDuringContinuousCasting == that.regenerateDuringContinuousCasting
                && continuousCastActive == that.continuousCastActive
                && regenerationEligible == that.regenerationEligible;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiply-by-31 pattern, so equal states, as
        // defined by equals, always produce equal hashes.
        int result = currentMana;
        result = 31 * result + maximumMana;
        // Regeneration is hashed from its raw bits, consistent with the Double.compare test in
        // equals.
        long regenerationBits = Double.doubleToLongBits(effectiveRegeneration);
        result = 31 * result + (int) (regenerationBits ^ (regenerationBits >>> 32));
        // Longs are reduced to int by XOR-ing the high 32 bits into the low 32, the same folding
        // Long.hashCode uses.
        result = 31 * result + (int) (effectiveLockoutTicks ^ (effectiveLockoutTicks >>> 32));
        result = 31 * result + (int) (remainingLockoutTicks ^ (remainingLockoutTicks >>> 32));
        // Each flag adds 1 when true and 0 when false.
        result = 31 * result + (regenerateDuringPostCastLockout ? 1 : 0);
        result = 31 * result + (regenerateDuringContinuousCasting ? 1 : 0);
        result = 31 * result + (continuousCastActive ? 1 : 0);
        result = 31 * result + (regenerationEligible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field on one line; the two permission flags appear as postCastPermission
        // and continuousPermission.
        return "ManaPublicState{current=" + currentMana
                + ", maximum=" + maximumMana
                + ", regeneration=" + effectiveRegeneration
                + ", effectiveLockoutTicks=" + effectiveLockoutTicks
                + ", remainingLockoutTicks=" + remainingLockoutTicks
                + ", postCastPermission=" + regenerateDuringPostCastLockout
                + ", continuousPermission=" + regenerateDuringContinuousCasting
                + ", continuousActive=" + continuousCastActive
                + ", eligible=" + regenerationEligible
                + '}';
    }
}
