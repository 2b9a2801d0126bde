package com.veldemex.jawms.api;

/** Reason for a failed mutation. */
public enum ManaMutationFailure {
    /**
     * NONE is the value used when the mutation did not fail.
     */
    NONE,
    INSUFFICIENT_MANA,
    REJECTED,
    PROFILE_NOT_READY
}
