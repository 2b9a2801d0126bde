/*
 * Reports one attempt to change mana: whether it worked, the failure category, the requested
 * amount, the signed change actually made, a cause id, and the public state before and after. The
 * constructor taking a failure does the work; the boolean one maps true to NONE and false to
 * REJECTED and delegates. isSuccessful is derived from the failure, so the two never disagree.
 */
package com.veldemex.jawms.api;

import net.minecraft.util.ResourceLocation;

/** The outcome of an attempted mana mutation. */
public final class ManaMutationResult {
    private final boolean successful;
    private final ManaMutationFailure failure;
    private final int requestedAmount;
    private final int actualDelta;
    private final ResourceLocation cause;
    private final ManaPublicState oldState;
    private final ManaPublicState newState;

    /** Convenience constructor; a false success is classified as REJECTED. */
    public ManaMutationResult(boolean successful, int requestedAmount,
                              int actualDelta, ResourceLocation cause,
                              ManaPublicState oldState, ManaPublicState newState) {
        this(successful ? ManaMutationFailure.NONE : ManaMutationFailure.REJECTED,
                requestedAmount, actualDelta, cause, oldState, newState);
    }

    public ManaMutationResult(ManaMutationFailure failure, int requestedAmount,
                              int actualDelta, ResourceLocation cause,
                              ManaPublicState oldState, ManaPublicState newState) {
        // Only the requested amount must be non-negative; actualDelta may be negative, and nothing
        // here ties it to requestedAmount.
        if (requestedAmount < 0) {
            throw new IllegalArgumentException("Requested amount must be non-negative.");
        }
        if (failure == null || cause == null || oldState == null || newState == null) {
            throw new NullPointerException("Mutation result fields must not be null.");
        }
        this.successful = failure == ManaMutationFailure.NONE;
        this.failure = failure;
        this.requestedAmount = requestedAmount;
        this.actualDelta = actualDelta;
        this.cause = cause;
        this.oldState = oldState;
        this.newState = newState;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public ManaMutationFailure getFailure() {
        return failure;
    }

    public int getRequestedAmount() {
        return requestedAmount;
    }

    public int getActualDelta() {
        return actualDelta;
    }

    /**
     * Magnitude of the change: a delta of -15 gives 15.
     */
    public int getActualAmount() {
        return Math.abs(actualDelta);
    }

    public ResourceLocation getCause() {
        return cause;
    }

    public ManaPublicState getOldState() {
        return oldState;
    }

    public ManaPublicState getNewState() {
        return newState;
    }
}
