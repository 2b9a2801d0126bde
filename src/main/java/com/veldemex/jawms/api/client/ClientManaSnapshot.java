/*
 * Holds one immutable client-side mana reading: a single shared "unavailable" instance, or an
 * available one built by factories that check every value first. Both public available overloads
 * go through availableWithRevision, which requires a maximum of at least 1, a current value
 * between 0 and that maximum, and a finite, non-negative regeneration. The overload without a
 * revision stores UNKNOWN_REVISION; the one with a revision rejects negatives, so a stored
 * revision is either -1 or non-negative. equals, hashCode and toString cover every field, so two
 * snapshots with the same values compare equal.
 */
package com.veldemex.jawms.api.client;

/** Immutable client-safe mana data. */
public final class ClientManaSnapshot {

    /** Revision value used when the synchronized state has no known revision. */
    public static final long UNKNOWN_REVISION = -1L;

    /**
     * Built through the private constructor because its zero maximum would fail the checks in
     * availableWithRevision; unavailable() hands out this same object on every call.
     */
    private static final ClientManaSnapshot UNAVAILABLE =
            new ClientManaSnapshot(false, 0, 0, 0.0, UNKNOWN_REVISION);

    private final boolean available;
    private final int currentMana;
    private final int maximumMana;
    private final double effectiveRegeneration;
    /**
     * Holds either UNKNOWN_REVISION or a value of zero or more, since the public overload that
     * takes a revision rejects every other negative.
     */
    private final long revision;

    /**
     * Does no checks of its own; all validation happens in the factories, and only UNAVAILABLE
     * bypasses them.
     */
    private ClientManaSnapshot(
            boolean available,
            int currentMana,
            int maximumMana,
            double effectiveRegeneration,
            long revision) {

        this.available = available;
        this.currentMana = currentMana;
        this.maximumMana = maximumMana;
        this.effectiveRegeneration = effectiveRegeneration;
        this.revision = revision;
    }

    public static ClientManaSnapshot unavailable() {

        return UNAVAILABLE;
    }

    /** Creates an available snapshot with no known synchronization revision. */
    public static ClientManaSnapshot available(
            int currentMana,
            int maximumMana,
            double effectiveRegeneration) {

        // Passes the -1 sentinel straight to the shared builder, skipping the non-negative check
        // that the other overload would apply to it.
        return availableWithRevision(
                currentMana,
                maximumMana,
                effectiveRegeneration,
                UNKNOWN_REVISION);
    }

    /** Creates an available snapshot carrying a non-negative revision. */
    public static ClientManaSnapshot available(
            int currentMana,
            int maximumMana,
            double effectiveRegeneration,
            long revision) {

        // This check sits here rather than in availableWithRevision so that the sentinel -1 from
        // the other overload still passes; for example, a revision of -5 throws and 0 is accepted.
        if (revision < 0L) {
            throw new IllegalArgumentException(
                    "Revision must be non-negative.");
        }

        return availableWithRevision(
                currentMana,
                maximumMana,
                effectiveRegeneration,
                revision);
    }

    private static ClientManaSnapshot availableWithRevision(
            int currentMana,
            int maximumMana,
            double effectiveRegeneration,
            long revision) {

        // Example: a maximum of 100 accepts a current value from 0 to 100, while 101 or -1 throws;
        // a maximum of 0 always throws, so no available snapshot has a zero maximum.
        if (maximumMana < 1) {
            throw new IllegalArgumentException(
                    "Maximum mana must be positive.");
        }
        if (currentMana < 0 || currentMana > maximumMana) {
            throw new IllegalArgumentException(
                    "Current mana must be within maximum mana.");
        }
        // The isFinite test is needed because NaN < 0.0 is false, so NaN would otherwise pass;
        // -0.0 also passes, since it is not less than 0.0.
        if (!Double.isFinite(effectiveRegeneration)
                || effectiveRegeneration < 0.0) {
            throw new IllegalArgumentException(
                    "Effective regeneration must be finite and non-negative.");
        }

        return new ClientManaSnapshot(
                true,
                currentMana,
                maximumMana,
                effectiveRegeneration,
                revision);
    }

    /** Returns whether the local player currently has valid mana data. */
    public boolean isAvailable() {

        return available;
    }

    public int getCurrentMana() {

        return currentMana;
    }

    public int getMaximumMana() {

        return maximumMana;
    }

    public double getEffectiveRegeneration() {

        return effectiveRegeneration;
    }

    /** Returns whether this snapshot carries a known revision. */
    public boolean hasKnownRevision() {

        // Because the factories admit only -1 or non-negative revisions, this is the same as
        // revision >= 0.
        return revision != UNKNOWN_REVISION;
    }

    /** Returns the authoritative mana revision, or {@link #UNKNOWN_REVISION}. */
    public long getRevision() {

        return revision;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof ClientManaSnapshot)) {
            return false;
        }

        ClientManaSnapshot that = (ClientManaSnapshot) other;
        // Double.compare keeps equals consistent with hashCode's doubleToLongBits, and it treats
        // 0.0 and -0.0 as different, both of which can get past validation.
        return available == that.available
                && currentMana == that.currentMana
                && maximumMana == that.maximumMana
                && Double.compare(
                        effectiveRegeneration,
                        that.effectiveRegeneration) == 0
                && revision == that.revision;
    }

    @Override
    public int hashCode() {

        int result = Boolean.hashCode(available);
        result = 31 * result + currentMana;
        result = 31 * result + maximumMana;

        long regenerationBits =
                Double.doubleToLongBits(effectiveRegeneration);
        // Folds the 64 bits into an int by XORing the high half with the low half, the same result
        // Double.hashCode gives.
        result = 31 * result
                + (int) (regenerationBits ^ (regenerationBits >>> 32));
        // For UNKNOWN_REVISION (-1), -1 XOR (-1 >>> 32) is 0xFFFFFFFF00000000, which casts to 0,
        // so an unknown revision adds 0 here.
        result = 31 * result + (int) (revision ^ (revision >>> 32));

        return result;
    }

    @Override
    public String toString() {

        // Prints "unknown" instead of the raw -1 sentinel.
        return "ClientManaSnapshot{"
                + "available=" + available
                + ", currentMana=" + currentMana
                + ", maximumMana=" + maximumMana
                + ", effectiveRegeneration=" + effectiveRegeneration
                + ", revision=" + (hasKnownRevision()
                        ? Long.toString(revision)
                        : "unknown")
                + '}';
    }
}
