/*
 * Tracks, per thread, which player IDs have a modifier evaluation open and whether a read-only
 * verification pass is running. begin adds the ID and returns a Scope whose close removes it, so
 * callers pair them with try-with-resources. beginVerification sets a thread flag until its scope
 * closes. While the flag is set, isEvaluating reports true for every player, and begin and a
 * second beginVerification throw.
 */
package com.veldemex.jawms.internal.mana;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Thread-local re-entrancy guard for per-player modifier evaluation. */
public final class ManaEvaluationGuard {
    /**
     * Each thread gets its own set when it first reads it; Scope.close drops the thread value once
     * the set is empty again.
     */
    private static final ThreadLocal<Set<UUID>> EVALUATING =
            ThreadLocal.withInitial(HashSet::new);
    private static final ThreadLocal<Boolean> VERIFYING = new ThreadLocal<>();

    private ManaEvaluationGuard() {}

    public static Scope begin(UUID playerId) {
        requireNotVerifying();
        if (playerId == null) {
            throw new NullPointerException("playerId");
        }
        Set<UUID> evaluating = EVALUATING.get();
        // add returns false for an ID already present, so nesting evaluation of one player on one
        // thread fails, while different players may nest.
        if (!evaluating.add(playerId)) {
            throw new IllegalStateException(
                    "JAWMS modifier evaluation is already active for this player.");
        }
        return new Scope(playerId);
    }

    public static boolean isEvaluating(UUID playerId) {
        return isVerifying() || EVALUATING.get().contains(playerId);
    }

    public static boolean isEvaluatingOnCurrentThread() {
        return isVerifying() || !EVALUATING.get().isEmpty();
    }

    static VerificationScope beginVerification() {
        requireNotVerifying();
        VERIFYING.set(Boolean.TRUE);
        return new VerificationScope();
    }

    static boolean isVerifying() {
        return VERIFYING.get() != null;
    }

    static void requireNotVerifying() {
        if (isVerifying()) {
            throw new IllegalStateException(
                    "JAWMS first-acceptance verification is read-only.");
        }
    }

    static final class VerificationScope implements AutoCloseable {
        private VerificationScope() {}

        @Override
        public void close() {
            VERIFYING.remove();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final UUID playerId;
        /**
         * Makes close idempotent, so a second close cannot remove an ID that a later begin added
         * again.
         */
        private boolean active = true;

        private Scope(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public void close() {
            if (!active) {
                return;
            }
            active = false;
            Set<UUID> evaluating = EVALUATING.get();
            evaluating.remove(playerId);
            if (evaluating.isEmpty()) {
                EVALUATING.remove();
            }
        }
    }
}
