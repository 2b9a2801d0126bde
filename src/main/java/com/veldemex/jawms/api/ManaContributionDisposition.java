package com.veldemex.jawms.api;

/** Result of interpreting one contribution source. */
public enum ManaContributionDisposition {
    /**
     * Only APPLIED may carry a contribution. A neutral result must use EMPTY instead.
     */
    APPLIED,
    EMPTY,
    DISABLED,
    OVERRIDDEN,
    INVALID,
    FAILED
}
