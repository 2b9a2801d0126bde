/*
 * Immutable outcome of a readiness publication: a status plus an optional revision, with the
 * constructor rejecting any pairing the status does not allow.
 */
package com.veldemex.jawms.api;

import java.util.Objects;
import java.util.OptionalLong;

public final class ManaContributionPublicationResult {
    private final ManaContributionPublicationStatus status;
    private final OptionalLong revision;

    public ManaContributionPublicationResult(
            ManaContributionPublicationStatus status,
            OptionalLong revision) {
        this.status = Objects.requireNonNull(status, "status");
        this.revision = Objects.requireNonNull(revision, "revision");
        boolean recorded = status == ManaContributionPublicationStatus.INITIAL_RECORDED
                || status == ManaContributionPublicationStatus.UPDATE_RECORDED
                || status == ManaContributionPublicationStatus.SUSPENDED;
        // A revision must be present, and at least 1, exactly for the three recorded statuses;
        // UPDATE_RECORDED with revision 0 throws, and so does BUSY with revision 3.
        if (recorded != revision.isPresent()
                || (recorded && revision.getAsLong() < 1L)) {
            throw new IllegalArgumentException("Publication status and revision disagree.");
        }
    }

    public ManaContributionPublicationStatus getStatus() {
        return status;
    }

    public OptionalLong getRevision() {
        return revision;
    }
}
