/*
 * Runs one cast attempt as a transaction between a local payment and the registered cost
 * participants: participants prepare in registry order until one refuses or faults, the effect
 * runs only if the local payment and every open reservation still validate, then the local payment
 * commits and each reservation settles in turn. Every exit goes through Attempt.finish or
 * Attempt.cleanup, which release still-open reservations in reverse order, release the local
 * payment, notify each claimed participant once and build the receipt. Two per-thread values are
 * shared: a callback depth raised around participant and local-payment calls, and an identity set
 * of open reservations.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.api.CastAttemptContext;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastCostPreparation;
import com.veldemex.jawms.api.CastCostReleaseReason;
import com.veldemex.jawms.api.CastCostSettlement;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.api.ICastCostReservation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;

final class CastCostCoordinator {
    // Nesting depth of participant callbacks running on the current thread.
    private static final ThreadLocal<Integer> CALLBACK_DEPTH = ThreadLocal.withInitial(() -> 0);
    // Reservations currently held open on this thread, compared by identity to detect reuse.
    private static final ThreadLocal<Set<ICastCostReservation>> OPEN_HANDLES =
        ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * The coordinator calls isValid around each stage, commit before participant settlement,
     * completeAccepted only when the attempt ends ACCEPTED, and release once per attempt during
     * cleanup, accepted attempts included.
     */
    interface LocalPayment {
        boolean isValid();
        void commit();
        void completeAccepted();
        void release();
        boolean isCommitted();
        int paidMana();
        int paidHunger();
        /**
         * Copied into every receipt as the local amount-known flag.
         */
        default boolean isAmountKnown() { return true; }
    }

    /**
     * True while any call wrapped by callback() is running on this thread, nested ones included.
     */
    static boolean isCallbackActive() { return CALLBACK_DEPTH.get() > 0; }

    /**
     * Same as the full overload, with reporters that do nothing.
     */
    static CastAttemptOutcome execute(
            CastCostRegistry registry, CastAttemptContext context, LocalPayment local,
            BooleanSupplier effect) {
        return execute(registry, context, local, effect, receipt -> {}, (receipt, participant) -> {});
    }

    /**
     * Returns a receipt of the status, local amounts and per-participant outcomes;
     * RuntimeExceptions from participants are recorded there rather than thrown, while an
     * exception from the effect is rethrown after cleanup and after reportThrownEffect has seen
     * the receipt.
     */
    static CastAttemptOutcome execute(
            CastCostRegistry registry, CastAttemptContext context, LocalPayment local,
            BooleanSupplier effect, Consumer<CastAttemptOutcome> reportThrownEffect,
            java.util.function.BiConsumer<CastAttemptOutcome, ResourceLocation>
                reportAdditionalNotificationFault) {
        Attempt attempt = new Attempt(
            context, local, reportAdditionalNotificationFault);
        try {
            // The claim is recorded before prepare, so a participant that fails to prepare still
            // appears in the receipt and is notified.
            for (CastCostRegistry.Entry registration : registry.snapshot()) {
                Claim claim = new Claim(registration);
                attempt.claims.add(claim);
                CastCostPreparation preparation;
                try {
                    preparation = callback(() -> registration.participant.prepare(context));
                    // A null preparation takes the same PREPARATION fault path as a thrown one;
                    // the first refusal or fault ends the loop, so later participants get no claim
                    // at all.
                    if (preparation == null) throw new IllegalStateException("Null preparation");
                } catch (RuntimeException ignored) {
                    claim.fail(CastParticipantOutcome.Failure.PREPARATION, false);
                    attempt.status = CastAttemptOutcome.Status.REFUSED;
                    return attempt.finish(CastCostReleaseReason.PREPARATION_REJECTED);
                }
                // A NOT_APPLICABLE claim stays closed with its default status and does not make
                // the attempt applicable.
                if (preparation.getStatus() == CastCostPreparation.Status.NOT_APPLICABLE) continue;
                attempt.applicable = true;
                if (preparation.getStatus() == CastCostPreparation.Status.REFUSED) {
                    claim.status = CastParticipantOutcome.Status.REFUSED; claim.category = preparation.getCategory();
                    attempt.status = CastAttemptOutcome.Status.REFUSED; return attempt.finish(CastCostReleaseReason.PREPARATION_REJECTED);
                }
                ICastCostReservation handle = preparation.getReservation();
                // The set compares by identity, so a reservation object still open in this attempt
                // or in an outer attempt on the same thread is refused.
                if (!OPEN_HANDLES.get().add(handle)) {
                    claim.fail(CastParticipantOutcome.Failure.HANDLE_REUSED, false);
                    attempt.status = CastAttemptOutcome.Status.REFUSED; return attempt.finish(CastCostReleaseReason.PREPARATION_REJECTED);
                }
                claim.handle = handle; claim.open = true;
            }

            // With no participant claiming the cast, the outcome is LEGACY and this method never
            // runs the effect.
            if (!attempt.applicable) {
                attempt.status = CastAttemptOutcome.Status.LEGACY; return attempt.finish(CastCostReleaseReason.ABANDONED_CALL);
            }
            if (!attempt.valid()) {
                attempt.status = CastAttemptOutcome.Status.INVALID_BEFORE_EFFECT;
                return attempt.finish(CastCostReleaseReason.INVALID_BEFORE_EFFECT);
            }
            // Set before the call so the receipt shows the effect as invoked even when it throws.
            attempt.effectInvoked = true;
            try { attempt.effectSuccessful = effect.getAsBoolean(); }
            catch (RuntimeException | Error original) {
                attempt.status = CastAttemptOutcome.Status.EFFECT_EXCEPTION;
                // Cleanup and the reporter each run in their own try, so a fault in either is kept
                // as suppressed on the effect's exception instead of replacing it; the identity
                // check keeps an exception from suppressing itself.
                try { attempt.finish(CastCostReleaseReason.EFFECT_EXCEPTION); }
                catch (RuntimeException | Error cleanupFault) {
                    if (cleanupFault != original) original.addSuppressed(cleanupFault);
                }
                try { reportThrownEffect.accept(attempt.receipt()); }
                catch (RuntimeException | Error diagnosticFault) {
                    if (diagnosticFault != original) original.addSuppressed(diagnosticFault);
                }
                // Caught again by the outer catch, whose cleanup is then a no-op because cleaned
                // is already set.
                throw original;
            }
            if (!attempt.effectSuccessful) {
                attempt.status = CastAttemptOutcome.Status.FALSE_EFFECT;
                return attempt.finish(CastCostReleaseReason.FALSE_EFFECT);
            }
            if (!attempt.valid()) {
                attempt.status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                return attempt.finish(CastCostReleaseReason.INVALID_AFTER_EFFECT);
            }
            try {
                // The local payment commits before any participant settles; a RuntimeException
                // from it or from a settlement ends in the SETTLEMENT_FAULT catch below.
                callback(() -> { local.commit(); return null; });
                for (Claim claim : attempt.claims) {
                    // Checked before each settlement, so an invalid state stops the loop; claims
                    // settled by then are closed and cleanup releases only the rest.
                    if (!attempt.valid()) {
                        attempt.status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                        return attempt.finish(CastCostReleaseReason.INVALID_AFTER_EFFECT);
                    }
                    if (!claim.open) continue;
                    CastCostSettlement settlement;
                    try {
                        settlement = callback(claim.handle::settle);
                        if (settlement == null) throw new IllegalStateException("Null settlement");
                    } catch (RuntimeException original) {
                        // The amount is marked unknown and the exception rethrown to the
                        // SETTLEMENT_FAULT catch, leaving later claims open for release.
                        claim.fail(CastParticipantOutcome.Failure.SETTLEMENT, true);
                        throw original;
                    }
                    // An INVALIDATED claim stays open, so cleanup still releases it with
                    // INVALID_AFTER_EFFECT.
                    if (settlement.getStatus() == CastCostSettlement.Status.INVALIDATED) {
                        claim.status = CastParticipantOutcome.Status.INVALIDATED; claim.amountKnown = false;
                        attempt.status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                        return attempt.finish(CastCostReleaseReason.INVALID_AFTER_EFFECT);
                    }
                    // Closing removes the handle from the open set, so cleanup never releases a
                    // settled reservation.
                    claim.close();
                    claim.status = settlement.getStatus() == CastCostSettlement.Status.FREE
                        ? CastParticipantOutcome.Status.FREE : CastParticipantOutcome.Status.PAID;
                    claim.amountKnown = true; claim.amount = settlement.getAmount();
                    claim.stop = settlement.mustStopAfterSuccess();
                }
                if (!attempt.valid()) {
                    attempt.status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                    return attempt.finish(CastCostReleaseReason.INVALID_AFTER_EFFECT);
                }
                attempt.status = CastAttemptOutcome.Status.ACCEPTED;
            } catch (RuntimeException handled) {
                attempt.status = CastAttemptOutcome.Status.SETTLEMENT_FAULT;
            }
            // Reached on both ACCEPTED and settlement fault; the reason applies only to claims
            // still open, and on the accepted path every open claim has been settled and closed.
            return attempt.finish(CastCostReleaseReason.EARLIER_SETTLEMENT_FAILURE);
        } catch (RuntimeException | Error original) {
            // Handles any throwable not dealt with above; a fault during cleanup is attached as
            // suppressed.
            try { attempt.cleanup(CastCostReleaseReason.ABANDONED_CALL); }
            catch (RuntimeException | Error cleanupFault) { original.addSuppressed(cleanupFault); }
            throw original;
        } finally {
            // Normally a no-op because finish or the catch above has already set cleaned.
            attempt.cleanup(CastCostReleaseReason.ABANDONED_CALL);
            // The per-thread set is dropped only once empty, so an outer attempt's open handles on
            // this thread are kept.
            if (OPEN_HANDLES.get().isEmpty()) OPEN_HANDLES.remove();
        }
    }

    static void runGuarded(Runnable action) {
        // Lets an outside action run with isCallbackActive reporting true.
        callback(() -> { action.run(); return null; });
    }

    /**
     * A call started at depth 1 sets 2 and restores 1, while the outermost call removes the value
     * instead of storing 0.
     */
    private static <T> T callback(Supplier<T> action) {
        int previous = CALLBACK_DEPTH.get(); CALLBACK_DEPTH.set(previous + 1);
        try { return action.get(); } finally {
            if (previous == 0) CALLBACK_DEPTH.remove();
            else CALLBACK_DEPTH.set(previous);
        }
    }

    /**
     * Status starts as REFUSED and is rewritten as the attempt moves through preparation, effect,
     * settlement and notification.
     */
    private static final class Attempt {
        final CastAttemptContext context; final LocalPayment local;
        final List<Claim> claims = new ArrayList<>(); private final java.util.function.BiConsumer<CastAttemptOutcome, ResourceLocation> reportAdditionalNotificationFault;
        CastAttemptOutcome.Status status = CastAttemptOutcome.Status.REFUSED; boolean applicable, effectInvoked, effectSuccessful, cleaned, notified;
        Attempt(CastAttemptContext context, LocalPayment local,
                java.util.function.BiConsumer<CastAttemptOutcome, ResourceLocation> faultReporter) {
            this.reportAdditionalNotificationFault = faultReporter;
            this.context = context; this.local = local; }
        /**
         * Only open claims are asked; a false result marks the claim INVALIDATED, and a thrown
         * check records a VALIDATION fault with the amount still known. local.isValid is checked
         * again at the end, so a change during the participant checks still fails the attempt.
         */
        boolean valid() {
            if (!local.isValid()) return false;
            for (Claim claim : claims) {
                if (!claim.open) continue;
                try {
                    if (!callback(claim.handle::isValid)) {
                        claim.status = CastParticipantOutcome.Status.INVALIDATED; return false;
                    }
                } catch (RuntimeException ignored) {
                    claim.fail(CastParticipantOutcome.Failure.VALIDATION, false); return false;
                }
            }
            return local.isValid();
        }
        void cleanup(CastCostReleaseReason reason) {
            // cleaned is set before any release, so cleanup runs at most once per attempt even if
            // it throws.
            if (cleaned) return; cleaned = true;
            Error fatal = null;
            // Release open reservations in reverse order of preparation.
            for (int i = claims.size() - 1; i >= 0; i--) {
                Claim claim = claims.get(i); if (!claim.open) continue;
                try {
                    callback(() -> { claim.handle.release(reason); return null; });
                    // Only a claim still at its default status becomes RELEASED; an INVALIDATED
                    // claim keeps that status.
                    if (claim.status == CastParticipantOutcome.Status.NOT_APPLICABLE) claim.status = CastParticipantOutcome.Status.RELEASED;
                } catch (RuntimeException ignored) {
                    claim.fail(CastParticipantOutcome.Failure.CLEANUP, true);
                    // After a successful effect a release fault is recorded on the claim only,
                    // leaving the attempt status unchanged.
                    if (!effectSuccessful) status = CastAttemptOutcome.Status.CLEANUP_FAULT;
                } catch (Error error) {
                    // Errors are collected so the remaining reservations and the local payment are
                    // still released; the first Error is thrown at the end with later ones
                    // suppressed.
                    if (fatal == null) fatal = error; else fatal.addSuppressed(error);
                }
                finally { claim.close(); }
            }
            // Runs outside callback(), so the depth is not raised here; a RuntimeException sets
            // CLEANUP_FAULT whatever the effect result.
            try { local.release(); }
            catch (RuntimeException ignored) { status = CastAttemptOutcome.Status.CLEANUP_FAULT; }
            finally { if (fatal != null) throw fatal; }
        }
        /**
         * Built fresh from current state on each call, so receipts taken before and after a status
         * change differ.
         */
        CastAttemptOutcome receipt() {
            List<CastParticipantOutcome> results = new ArrayList<>();
            for (Claim claim : claims) results.add(claim.receipt());
            return new CastAttemptOutcome(context, status, effectInvoked, effectSuccessful,
                local.isAmountKnown(), local.paidMana(), local.paidHunger(), results);
        }
        CastAttemptOutcome finish(CastCostReleaseReason reason) {
            cleanup(reason);
            if (!notified) {
                notified = true;
                // Each claim, including NOT_APPLICABLE, refused and faulted ones, gets a receipt
                // built just before its own call; if the first participant's notification throws
                // while ACCEPTED, the next one already sees SETTLEMENT_FAULT.
                for (Claim claim : claims) {
                    try {
                        CastAttemptOutcome notification = receipt();
                        callback(() -> { claim.registration.participant
                            .onAttemptResolved(notification); return null; });
                    } catch (RuntimeException ignored) {
                        // Only the first failure is stored on a claim; a notification fault on an
                        // already failed claim goes to the reporter with the participant id, and a
                        // fault from the reporter is dropped.
                        if (claim.failure == CastParticipantOutcome.Failure.NONE) claim.failure = CastParticipantOutcome.Failure.NOTIFICATION;
                        else try {
                            reportAdditionalNotificationFault.accept(
                                receipt(), claim.registration.id);
                        } catch (RuntimeException ignoredDiagnostic) {}
                        if (status == CastAttemptOutcome.Status.ACCEPTED) status = CastAttemptOutcome.Status.SETTLEMENT_FAULT;
                    }
                    // Rechecked after each notification, so an invalid local payment turns
                    // ACCEPTED into INVALID_AFTER_EFFECT.
                    if (status == CastAttemptOutcome.Status.ACCEPTED && !local.isValid()) status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                }
            }
            // Runs only after all claims are notified and the status is still ACCEPTED.
            if (status == CastAttemptOutcome.Status.ACCEPTED) {
                try {
                    callback(() -> { local.completeAccepted(); return null; });
                    if (!local.isValid()) status = CastAttemptOutcome.Status.INVALID_AFTER_EFFECT;
                } catch (RuntimeException ignored) { status = CastAttemptOutcome.Status.SETTLEMENT_FAULT; }
            }
            return receipt();
        }
    }

    private static final class Claim {
        final CastCostRegistry.Entry registration; ICastCostReservation handle;
        /**
         * amount stays 0.0 unless settlement succeeds; amountKnown is cleared by an INVALIDATED
         * settlement or a fault passed true; category is set only on refusal.
         */
        boolean open, stop, amountKnown = true; double amount; String category = "";
        CastParticipantOutcome.Status status = CastParticipantOutcome.Status.NOT_APPLICABLE;
        CastParticipantOutcome.Failure failure = CastParticipantOutcome.Failure.NONE;
        Claim(CastCostRegistry.Entry registration) { this.registration = registration; }
        void close() { open = false; OPEN_HANDLES.get().remove(handle); }
        void fail(CastParticipantOutcome.Failure failed, boolean amountUnknown) {
            status = CastParticipantOutcome.Status.FAULT; failure = failed;
            // Never sets amountKnown back to true.
            if (amountUnknown) amountKnown = false;
        }
        CastParticipantOutcome receipt() {
            return new CastParticipantOutcome(registration.id, status, failure,
                amountKnown, amount, stop, category);
        }
    }
}
