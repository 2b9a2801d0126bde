/*
 * Reports casting faults and, optionally, participation detail through the mod logger. Fault
 * warnings are issued whether or not diagnostics are enabled. Each participant/failure pair is
 * throttled to one warning per 200-tick window; repeats are counted and reported when the pair
 * next logs after its window ends. The window table is bounded, and once it is full an overflow
 * window throttles new pairs. Participation detail is logged only when diagnostics are enabled,
 * either per attempt or folded into a UseSummary that the caller records into repeatedly and emits
 * once. Fault state is shared static data guarded by the class lock.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastParticipantOutcome;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/** Throttled structured diagnostics for participant-normalized casting. */
public final class CastingDiagnostics {
    /**
     * Length of a throttling window in ticks. A key that warned at tick 100 is silenced for ticks
     * 100 through 299 and logs again at tick 300.
     */
    private static final int FAULT_WINDOW_TICKS = 200;
    /**
     * Upper bound on distinct participant/failure keys held at once; at this size, new keys go
     * through the overflow window instead of growing the map.
     */
    private static final int MAX_FAULT_KEYS = 256;
    /**
     * Number of distinct participant rows one UseSummary keeps; results for any further
     * participants are only counted.
     */
    private static final int MAX_SUMMARY_PARTICIPANTS = 16;
    /**
     * Starts from the jawms.debugCasting system property. It is volatile because it is read
     * outside the class lock and written by both setDevelopmentEnabled and clear.
     */
    private static volatile boolean enabled = Boolean.getBoolean("jawms.debugCasting");
    /**
     * Touched only by the synchronized warn and clear, so the class lock guards it; each key is
     * the participant and the failure name joined by a slash.
     */
    private static final Map<String, FaultWindow> FAULT_WINDOWS = new LinkedHashMap<>();
    /**
     * Shared throttling window for new keys that arrive while the map is full; null when no such
     * window is open.
     */
    private static FaultWindow overflow;
    private CastingDiagnostics() {}
    public static boolean isEnabled() {
        return enabled;
    }
    /** Development toggle for casting diagnostics. */
    public static void setDevelopmentEnabled(boolean value) {
        enabled = value;
        JustAnotherWizardryManaSystemMod.LOGGER.info("JAWMS casting diagnostics {}.",
                value ? "enabled" : "disabled");
    }
    /**
     * Drops all throttling state. It first logs the total count still held back in every window
     * and in the overflow window, so those counts are not lost silently. It also resets enabled
     * from the system property, which undoes any earlier setDevelopmentEnabled call.
     */
    static synchronized void clear() {
        long suppressed = overflow == null ? 0L : overflow.suppressed;
        for (FaultWindow window : FAULT_WINDOWS.values()) suppressed += window.suppressed;
        if (suppressed > 0L) {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "JAWMS casting fault windows cleared: suppressed={}.", suppressed);
        }
        FAULT_WINDOWS.clear();
        overflow = null;
        enabled = Boolean.getBoolean("jawms.debugCasting");
    }
    static void thrownEffect(CastAttemptOutcome outcome, long tick, int manaPortion,
                             UseSummary summary) {
        // The effect exception is warned under the local key before the normal participation
        // report, so it is throttled separately from participant failures.
        warn(outcome, "jawms:local", "EFFECT_EXCEPTION", tick);
        participation(outcome, tick, manaPortion, summary);
    }
    static void notificationFault(CastAttemptOutcome outcome, ResourceLocation participant,
                                  long tick) {
        warn(outcome, participant.toString(), CastParticipantOutcome.Failure.NOTIFICATION.name(), tick);
    }
    /**
     * Warns once for each participant that reported a failure. Then, only when diagnostics are
     * enabled and the status is not LEGACY, it either folds the attempt into summary or logs it
     * directly with one line per participant.
     */
    static void participation(CastAttemptOutcome outcome, long tick, int manaPortion,
                              UseSummary summary) {
        boolean participantFault = false;
        for (CastParticipantOutcome participant : outcome.getParticipants()) {
            if (participant.getFailure() == CastParticipantOutcome.Failure.NONE) continue;
            participantFault = true;
            warn(outcome, participant.getParticipantId().toString(), participant.getFailure().name(), tick);
        }
        switch (outcome.getStatus()) {
            case SETTLEMENT_FAULT:
            case CLEANUP_FAULT:
                // A settlement or cleanup fault gets its own local warning only when no
                // participant failure was warned for this attempt, so the same fault is not
                // reported twice.
                if (!participantFault) warn(outcome, "jawms:local", outcome.getStatus().name(), tick);
                break;
            default: break;
        }
        // The fault warnings above are emitted even when diagnostics are off; only the detail
        // below is gated.
        if (!enabled || outcome.getStatus() == CastAttemptOutcome.Status.LEGACY) return;
        // With a summary, the per-attempt lines are replaced by the summary's single emission for
        // the whole use.
        if (summary != null) {
            summary.record(outcome, manaPortion);
            return;
        }
        // terminal is true only for an accepted attempt that must stop after success; zeroPortion
        // is true when the caller's mana portion is 0.
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "JAWMS participation: player={}, use={}, attempt={}, spell={}, hand={}, status={}, "
                        + "mana={}, hunger={}, localAmountKnown={}, zeroPortion={}, terminal={}.",
                outcome.getPlayerId(), outcome.getUseId(), outcome.getAttemptId(), outcome.getSpellId(),
                outcome.getHand(), outcome.getStatus(), outcome.getPaidMana(), outcome.getPaidHunger(),
                outcome.isLocalAmountKnown(), manaPortion == 0, outcome.isAccepted() && outcome.mustStopAfterSuccess());
        for (CastParticipantOutcome participant : outcome.getParticipants()) {
            JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "JAWMS participant result: attempt={}, participant={}, status={}, failure={}, amount={}, "
                            + "refusal={}, stopAfterSuccess={}.",
                    outcome.getAttemptId(), participant.getParticipantId(), participant.getStatus(),
                    participant.getFailure(),
                    participant.isAmountKnown() ? participant.getAmount() : "unknown",
                    participant.getRefusalCategory(), participant.mustStopAfterSuccess());
        }
    }
    /**
     * Logs a fault at most once per key per window. Example: a key first seen at tick 100 logs and
     * opens a window; calls at 150 and 250 only raise its suppressed count to 2; a call at 300
     * logs with suppressed=2 and opens a new window at 300. A tick earlier than the window start
     * also logs and restarts the window.
     */
    private static synchronized void warn(CastAttemptOutcome outcome, String participant,
                                          String failure, long tick) {
        String key = participant + '/' + failure;
        FaultWindow window = FAULT_WINDOWS.get(key);
        if (window != null && tick >= window.tick && tick - window.tick < FAULT_WINDOW_TICKS) {
            window.suppressed++;
            return;
        }
        // Only a key not yet in the map can hit capacity; an existing key is replaced in place at
        // the end.
        if (window == null && FAULT_WINDOWS.size() == MAX_FAULT_KEYS) {
            // At capacity: throttle through the overflow window, otherwise retire expired keys.
            if (overflow != null && tick >= overflow.tick && tick - overflow.tick < FAULT_WINDOW_TICKS) {
                overflow.suppressed++;
                return;
            }
            long retiredSuppressions = 0L;
            // Retires windows whose 200 ticks have passed and keeps their suppressed counts for
            // the retirement warning; a window stamped later than the current tick gives a
            // negative difference and stays.
            for (Iterator<FaultWindow> windows = FAULT_WINDOWS.values().iterator();
                    windows.hasNext();) {
                FaultWindow existing = windows.next();
                if (tick - existing.tick >= FAULT_WINDOW_TICKS) {
                    retiredSuppressions += existing.suppressed;
                    windows.remove();
                }
            }
            long suppressed = retiredSuppressions + (overflow == null ? 0L : overflow.suppressed);
            // Still full means nothing expired, so the retired count is 0. The key is dropped, the
            // capacity warning carries the previous overflow window's count, and a fresh overflow
            // window throttles further new keys for 200 ticks.
            if (FAULT_WINDOWS.size() == MAX_FAULT_KEYS) {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "JAWMS casting fault capacity: participant={}, failure={}, player={}, use={}, attempt={}, suppressed={}.",
                        participant, failure, outcome.getPlayerId(), outcome.getUseId(), outcome.getAttemptId(),
                        suppressed);
                overflow = new FaultWindow(tick);
                return;
            }
            // Space was freed, so the overflow window closes and its count is reported together
            // with the retired ones.
            overflow = null;
            if (suppressed > 0L) {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "JAWMS casting fault windows retired: suppressed={}.", suppressed);
            }
        }
        // An existing key reaching here has an ended window, or one stamped after the current
        // tick, so its held-back count is reported before the window is replaced.
        if (window != null) {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "JAWMS participant fault: participant={}, failure={}, player={}, use={}, attempt={}, status={}, suppressed={}.",
                    participant, failure, outcome.getPlayerId(), outcome.getUseId(), outcome.getAttemptId(),
                    outcome.getStatus(), window.suppressed);
        } else {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "JAWMS participant fault: participant={}, failure={}, player={}, use={}, attempt={}, status={}, suppressed={}.",
                    participant, failure, outcome.getPlayerId(), outcome.getUseId(), outcome.getAttemptId(),
                    outcome.getStatus(), 0L);
        }
        // Opens a new window at this tick, replacing any ended one for the key.
        FAULT_WINDOWS.put(key, new FaultWindow(tick));
    }
    /**
     * Start tick of a window and the number of warnings it has held back since that tick.
     */
    private static final class FaultWindow {
        final long tick;
        long suppressed;
        FaultWindow(long tick) { this.tick = tick; }
    }
    /** Aggregates participation results of one use for a summary emission. */
    static final class UseSummary {
        /**
         * Per-participant rows in first-seen order, capped at MAX_SUMMARY_PARTICIPANTS.
         */
        private final Map<ResourceLocation, ParticipantSummary> participants =
                new LinkedHashMap<>();
        private long attempts; private long zeroPortions; private long paidMana;
        private long paidHunger; private long unknownLocal; private long omittedResults;
        /**
         * Identity fields are overwritten on each record, so the emitted use line shows the values
         * of the latest attempt.
         */
        private UUID player; private String use; private String lastAttempt;
        private ResourceLocation spell; private EnumHand hand; private CastAttemptOutcome.Status lastStatus;
        private CastParticipantOutcome omittedDecision; private String omittedDecisionAttempt;
        /**
         * Adds one attempt's totals and folds each participant result into its row; a result that
         * is NOT_APPLICABLE with no failure is skipped entirely.
         */
        void record(CastAttemptOutcome outcome, int manaPortion) {
            player = outcome.getPlayerId(); use = outcome.getUseId();
            lastAttempt = outcome.getAttemptId(); spell = outcome.getSpellId();
            hand = outcome.getHand(); lastStatus = outcome.getStatus(); attempts++;
            if (manaPortion == 0) zeroPortions++;
            paidMana += outcome.getPaidMana(); paidHunger += outcome.getPaidHunger();
            if (!outcome.isLocalAmountKnown()) unknownLocal++;
            for (CastParticipantOutcome result : outcome.getParticipants()) {
                if (result.getStatus() == CastParticipantOutcome.Status.NOT_APPLICABLE
                        && result.getFailure() == CastParticipantOutcome.Failure.NONE) continue;
                ParticipantSummary entry = participants.get(result.getParticipantId());
                if (entry == null) {
                    // Once 16 rows exist, a new participant only increments omittedResults. If its
                    // result is a refusal, an invalidation or an accepted terminal stop, it
                    // replaces omittedDecision, so only the latest such decision is kept.
                    if (participants.size() == MAX_SUMMARY_PARTICIPANTS) {
                        omittedResults++;
                        // Keep terminal/refusal decisions observable without growing the map.
                        if (result.getStatus() == CastParticipantOutcome.Status.REFUSED
                                || result.getStatus() == CastParticipantOutcome.Status.INVALIDATED
                                || (outcome.isAccepted() && result.mustStopAfterSuccess())) {
                            omittedDecision = result;
                            omittedDecisionAttempt = lastAttempt;
                        }
                        continue;
                    }
                    entry = new ParticipantSummary();
                    participants.put(result.getParticipantId(), entry);
                }
                entry.last = result; entry.lastAttempt = lastAttempt;
                // An unknown amount is counted rather than summed; a known amount is added to
                // knownPaid only when the status is PAID.
                if (!result.isAmountKnown()) entry.unknown++;
                else if (result.getStatus() == CastParticipantOutcome.Status.PAID) {
                    entry.knownPaid += result.getAmount();
                }
                // Keeps the latest attempt in which an accepted cast had this participant require
                // stopping after success.
                if (outcome.isAccepted() && result.mustStopAfterSuccess())
                    entry.terminalAttempt = lastAttempt;
            }
        }
        /**
         * Logs nothing if record was never called. Otherwise it logs one use line, one line per
         * row in first-seen order, and the retained omitted decision if there is one.
         */
        void emit(ParticipantUseMessages.CloseCause close) {
            if (attempts == 0) return;
            JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "JAWMS participation use: player={}, use={}, lastAttempt={}, spell={}, hand={}, close={}, "
                            + "status={}, attempts={}, zeroPortions={}, mana={}, hunger={}, unknownLocal={}, omittedResults={}.",
                    player, use, lastAttempt, spell, hand, close, lastStatus, attempts, zeroPortions, paidMana,
                    paidHunger, unknownLocal, omittedResults);
            participants.forEach((id, entry) -> JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "JAWMS participation provider: use={}, participant={}, knownPaid={}, unknownResults={}, "
                            + "lastStatus={}, lastFailure={}, refusal={}, lastAttempt={}, terminalAttempt={}.",
                    use, id, entry.knownPaid, entry.unknown, entry.last.getStatus(), entry.last.getFailure(),
                    entry.last.getRefusalCategory(), entry.lastAttempt, entry.terminalAttempt));
            if (omittedDecision != null) {
                JustAnotherWizardryManaSystemMod.LOGGER.info(
                        "JAWMS participation decision outside summary rows: use={}, attempt={}, participant={}, status={}, amount={}, refusal={}, stopAfterSuccess={}.",
                        use, omittedDecisionAttempt, omittedDecision.getParticipantId(), omittedDecision.getStatus(),
                        omittedDecision.isAmountKnown() ? omittedDecision.getAmount() : "unknown",
                        omittedDecision.getRefusalCategory(), omittedDecision.mustStopAfterSuccess());
            }
        }
    }
    /**
     * knownPaid sums known PAID amounts, unknown counts results without an amount, and last holds
     * the most recent result for the row.
     */
    private static final class ParticipantSummary {
        double knownPaid; long unknown; String lastAttempt; String terminalAttempt;
        CastParticipantOutcome last;
    }
    static void trace(String event, EntityPlayer player, ResourceLocation spellId, EnumHand hand,
                      int cost, int available) {
        // Unlike fault warnings, cast event tracing is skipped entirely when diagnostics are
        // disabled.
        if (!enabled) return;
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "JAWMS cast event: event={}, player={}, spell={}, hand={}, cost={}, available={}.",
                event, player.func_110124_au(), spellId, hand, cost, available);
    }
}
