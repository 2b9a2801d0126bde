/*
 * Outcomes of a readiness publication; only INITIAL_RECORDED, UPDATE_RECORDED and SUSPENDED are
 * paired with a revision.
 */
package com.veldemex.jawms.api;

public enum ManaContributionPublicationStatus {
    INITIAL_RECORDED,
    UPDATE_RECORDED,
    ALREADY_COMPLETED,
    INITIAL_REQUIRED,
    REVISION_MISMATCH,
    STALE_GENERATION,
    INAPPLICABLE,
    BUSY,
    SUSPENDED,
    ALREADY_ACCEPTED
}
