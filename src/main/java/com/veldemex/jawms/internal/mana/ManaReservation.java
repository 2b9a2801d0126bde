package com.veldemex.jawms.internal.mana;

/**
 * Identifies one reserved mana amount and the owner instance that may resolve it.
 *
 * <p>A reservation is tied to the exact {@link ManaState} instance that created it and to that
 * owner's reservation generation at creation time. Once the owner's generation changes, the
 * reservation is no longer active or current.</p>
 */
public final class ManaReservation {
    private final ManaState owner;
    private final int amount;
    /**
     * Compared by identity. When the owner hands out a new generation object, every earlier
     * reservation stops being current at once.
     */
    private final Object generation;

    private boolean active = true;
    private boolean committed;

    ManaReservation(ManaState owner, int amount) {
        this.owner = owner;
        this.amount = amount;
        this.generation = owner.reservationGeneration();
    }

    public int getAmount() {
        return amount;
    }

    boolean belongsTo(ManaState state) {
        return owner == state;
    }

    /**
     * Needs both: not yet resolved and still in the owner's current generation.
     */
    boolean isActive() {
        return active && isCurrentGeneration();
    }

    /** Indicates whether this reservation still belongs to its owner's current generation. */
    public boolean isCurrentGeneration() {
        return generation == owner.reservationGeneration();
    }

    public boolean matchesGeneration(ManaState state) {
        return owner == state && isCurrentGeneration();
    }

    /**
     * True only for the same owner and the very same generation object.
     */
    public boolean sharesGeneration(ManaReservation other) {
        return owner == other.owner && generation == other.generation;
    }

    /**
     * A reservation can be resolved once. A second resolve or commit throws, and committed is then
     * left unset.
     */
    void resolve() {
        if (!active) {
            throw new IllegalStateException("Mana reservation was already resolved.");
        }
        active = false;
    }

    void commit() {
        resolve();
        committed = true;
    }

    /** Reports whether the reservation was resolved by committing it. */
    public boolean wasCommitted() {
        return committed;
    }

    void ownerRelease() {
        owner.release(this);
    }
}
