package com.veldemex.jawms.api;

/**
 * Reason a reservation did not become paid consumption: every path on which a reservation ends
 * without being paid.
 */
public enum CastCostReleaseReason {
    PREPARATION_REJECTED,
    INVALID_BEFORE_EFFECT,
    FALSE_EFFECT,
    EFFECT_EXCEPTION,
    INVALID_AFTER_EFFECT,
    EARLIER_SETTLEMENT_FAILURE,
    ABANDONED_CALL,
    LIFECYCLE_CANCELLATION
}
