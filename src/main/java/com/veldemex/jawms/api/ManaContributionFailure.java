/*
 * Failure categories an explanation must pair consistently with its disposition.
 */
package com.veldemex.jawms.api;

public enum ManaContributionFailure {
    NONE,
    NULL_RESULT,
    INVALID_RESULT,
    PROVIDER_EXCEPTION
}
