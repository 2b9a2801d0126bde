package com.veldemex.jawms.api;

/** Reason a reservation did not become paid consumption. */
public enum CastCostReleaseReason {
    /**
     * Every path on which a reservation ends without being paid.
     */
    PREPARATION_REJECTED,
    INVALID_BEFORE_EFFECT,
    FALSE_EFFECT,
    EFFECT_EXCEPTION,
    INVALID_AFTER_EFFECT,
    EARLIER_SETTLEMENT_FAILURE,
    ABANDONED_CALL,
    LIFECYCLE_CANCELLATION
}
