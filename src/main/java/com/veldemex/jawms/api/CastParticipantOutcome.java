/*
 * Immutable report of what happened to one participant in a cast attempt: a status, a failure
 * kind, an optional amount, a stop flag and a refusal category. The constructor enforces that a
 * known amount is finite and non-negative, and that the category is either empty or a valid
 * identifier, so readers of the report need not check these again.
 */
package com.veldemex.jawms.api;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Per-participant result included in a cast attempt settlement report. */
public final class CastParticipantOutcome {

    public enum Status {
        NOT_APPLICABLE,
        REFUSED,
        RELEASED,
        PAID,
        FREE,
        INVALIDATED,
        FAULT
    }

    public enum Failure {
        NONE,
        PREPARATION,
        HANDLE_REUSED,
        VALIDATION,
        SETTLEMENT,
        CLEANUP,
        NOTIFICATION
    }

    private final ResourceLocation participantId;
    private final Status status;
    private final Failure failure;
    private final double amount;
    private final boolean amountKnown;
    private final boolean stopAfterSuccess;
    private final String refusalCategory;

    public CastParticipantOutcome(ResourceLocation participantId, Status status, Failure failure,
            boolean amountKnown, double amount, boolean stopAfterSuccess, String refusalCategory) {
        this.participantId = Objects.requireNonNull(participantId, "participantId");
        this.status = Objects.requireNonNull(status, "status");
        this.failure = Objects.requireNonNull(failure, "failure");
        // Only known amounts are validated; when amountKnown is false the passed value is
        // discarded and NaN is stored, so (false, -5.0) is accepted and getAmount returns NaN.
        if (amountKnown && (!Double.isFinite(amount) || amount < 0.0D)) {
            throw new IllegalArgumentException("Known amount must be finite and non-negative.");
        }
        this.amountKnown = amountKnown;
        this.amount = amountKnown ? amount : Double.NaN;
        this.stopAfterSuccess = stopAfterSuccess;
        this.refusalCategory = Objects.requireNonNull(refusalCategory, "refusalCategory");
        // An empty string means there is no refusal category; any other value must match the same
        // 1 to 64 character pattern used by CastCostPreparation.refused.
        if (!refusalCategory.isEmpty() && !refusalCategory.matches("[a-z0-9_.:-]{1,64}")) {
            throw new IllegalArgumentException("Invalid refusal category.");
        }
    }

    public ResourceLocation getParticipantId() { return participantId; }
    public Status getStatus() { return status; }
    public Failure getFailure() { return failure; }
    public boolean isAmountKnown() { return amountKnown; }
    public double getAmount() { return amount; }
    public boolean mustStopAfterSuccess() { return stopAfterSuccess; }
    public String getRefusalCategory() { return refusalCategory; }
}
