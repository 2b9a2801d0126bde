package com.veldemex.jawms.api;

/** Public readiness states for mana profiles. */
public enum ManaProfileReadiness {
    /** Legacy profiles use implicit readiness. */
    LEGACY,
    /** Readiness has been accepted for this entity. */
    READY,
    /** Readiness has not been accepted for this entity. */
    PENDING,
    /** The entity has no JAWMS mana profile. */
    UNAVAILABLE
}
