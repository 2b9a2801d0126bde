package com.veldemex.jawms.internal.casting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Captures up to three finish actions and runs them once resolved, provided the
 * finish is permitted and the original context is still valid and owned.
 */
public final class FinishContinuation {
    public enum Capture { LEGACY, CAPTURED, SUPPRESSED }
    public enum Result { FINISHED, CANCELLED, SUPPRESSED, ALREADY_RESOLVED }

    private BooleanSupplier originalContext;
    private BooleanSupplier ownsContext;
    private final List<Runnable> actions = new ArrayList<Runnable>(3);
    private boolean resolved;

    /** Uses one supplier for both validity and ownership. */
    public FinishContinuation(BooleanSupplier originalContext) {
        // One supplier serves as both the validity and the ownership check.
        this(originalContext, originalContext);
    }

    public FinishContinuation(BooleanSupplier originalContext, BooleanSupplier ownsContext) {
        this.originalContext = Objects.requireNonNull(originalContext, "originalContext");
        this.ownsContext = Objects.requireNonNull(ownsContext, "ownsContext");
    }

    /** Records an action; fails once resolved or when three actions are already held. */
    public void capture(Runnable action) {
        if (resolved || actions.size() >= 3) {
            throw new IllegalStateException("Finish capture is closed or exceeds its operations");
        }
        actions.add(Objects.requireNonNull(action, "action"));
    }

    /** Runs the captured actions synchronously in recorded order. */
    public Result resolve(boolean permitted) {
        if (resolved) return Result.ALREADY_RESOLVED;
        // The continuation is marked resolved and its suppliers are dropped before any check, so
        // any later call returns ALREADY_RESOLVED.
        resolved = true;
        BooleanSupplier validity = originalContext;
        BooleanSupplier ownership = ownsContext;
        originalContext = null;
        ownsContext = null;
        // Actions are copied and cleared so they can never run a second time.
        List<Runnable> captured = new ArrayList<Runnable>(actions);
        actions.clear();
        // Validity is not consulted for a suppressed finish.
        if (!permitted) return Result.SUPPRESSED;
        if (!validity.getAsBoolean()) return Result.CANCELLED;
        for (Runnable action : captured) {
            // Ownership is rechecked before each action. Losing it cancels the rest, and actions
            // already run are not undone.
            if (!ownership.getAsBoolean()) return Result.CANCELLED;
            action.run();
        }
        return Result.FINISHED;
    }
}
