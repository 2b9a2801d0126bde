/*
 * Tracks one held casting gesture on the client, from input through release to a server close and
 * a timed confirmation. Each new gesture takes the next intent number in sequence, and
 * releasedThrough records the highest released intent, so sequence > releasedThrough means a
 * gesture is still held. Server messages are accepted only when they carry the captured epoch, the
 * current intent, and the gesture's hand and spell. Capture, or releasing a bound gesture, starts
 * a confirmation countdown that elapse drives down. Running out of time, or a protocol fault, sets
 * faulted, and no method here clears it.
 */
package com.veldemex.jawms.internal.casting;

import java.util.UUID;

import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/**
 * Owns the one active keyboard gesture. The local intent sequence is distinct
 * from the server use identifier, which is associated later; accepting a close
 * never opens the local release boundary.
 */
public final class ClientUseState {
    /**
     * Confirmation budget of 30 seconds, expressed in nanoseconds.
     */
    public static final long CONFIRMATION_NANOS = 30_000_000_000L;

    private UUID epoch;
    private long sequence;
    private long releasedThrough;
    private long use;
    private EnumHand hand;
    private ResourceLocation spell;
    private ParticipantUseMessages.CloseCause close;
    private boolean pending;
    private boolean captured;
    private boolean bound;
    private boolean faulted;
    private boolean discardedGesture;
    /**
     * Nanoseconds left in the confirmation countdown; meaningful only while pending.
     */
    private long remaining;

    /** Accepts only the first epoch. */
    public void capability(UUID value) {
        if (epoch != null) return;
        epoch = value;
    }

    /**
     * Returns the intent number for the gesture, or 0 when input is refused. Example: from
     * sequence 0 and releasedThrough 0, the first input returns 1. After release sets
     * releasedThrough to 1, the next input returns 2 with use, close, captured and bound cleared.
     */
    public long input(EnumHand candidateHand, ResourceLocation candidateSpell) {
        if (epoch == null) return 0L;
        if (blocked()) {
            rejectInput();
            return 0L;
        }
        // A bound, unreleased gesture rejects input for a different hand or spell.
        if (bound && sequence > releasedThrough && !matches(candidateHand, candidateSpell)) {
            rejectInput();
            return 0L;
        }
        if (sequence <= releasedThrough) {
            // Running out of intent numbers faults the state instead of wrapping.
            if (sequence == Long.MAX_VALUE) {
                faulted = true;
                return 0L;
            }
            sequence++;
            use = 0L; close = null; captured = false; bound = false;
        }
        // An unbound held gesture is retargeted to the latest hand and spell.
        hand = candidateHand;
        spell = candidateSpell;
        return sequence;
    }

    public long release() {
        // Letting go clears the discard block set by rejectInput, even when no gesture is held.
        discardedGesture = false;
        if (sequence <= releasedThrough) return 0L;
        releasedThrough = sequence;
        // A bound gesture released before capture starts the countdown that waits for the server
        // close.
        if (bound && !captured && !faulted) startPending();
        return sequence;
    }

    public void bind(EnumHand hand, ResourceLocation spell) {
        if (sequence > releasedThrough && matches(hand, spell)) bound = true;
    }

    public boolean bound() { return bound; }
    public boolean unreleased() { return sequence > releasedThrough; }

    public boolean capture(EnumHand actualHand, ResourceLocation actualSpell) {
        if (!matches(actualHand, actualSpell) || faulted || captured) return false;
        captured = true;
        startPending();
        return true;
    }

    private void startPending() {
        // When already pending, the running countdown is kept rather than restarted.
        if (pending) return;
        pending = true;
        remaining = CONFIRMATION_NANOS;
    }

    public boolean accept(ParticipantUseMessages.Close message) {
        // Only the first close for the current intent is taken, and a use that is already
        // associated must match the message's use.
        if (faulted || epoch == null || !epoch.equals(message.epoch())
                || sequence != message.intent() || !matches(message.hand(), message.spell())
                || (use != 0L && use != message.use()) || close != null) return false;
        use = message.use();
        close = message.cause();
        return true;
    }

    /** Associates a server use identifier with the current intent of this epoch. */
    public boolean associateUse(UUID epoch, long intent, long use) {
        if (faulted || this.epoch == null || !this.epoch.equals(epoch) || sequence != intent
                || use <= 0L || (this.use != 0L && this.use != use)) return false;
        this.use = use;
        return true;
    }

    /** A protocol fault fences further finishes. */
    public void protocolFault() {
        faulted = true;
        pending = false;
    }

    public boolean ownsFinish(long intent, long use) {
        return !faulted && sequence == intent && (use == 0L || this.use == use);
    }

    public boolean elapse(long nanos) {
        if (!pending || faulted || nanos <= 0L) return false;
        // Example: with 30 s remaining, elapsing 31 s clamps the value to zero, faults and returns
        // true once; later calls return false because pending is cleared.
        remaining = nanos >= remaining ? 0L : remaining - nanos;
        if (remaining == 0L) {
            faulted = true;
            pending = false;
            return true;
        }
        return false;
    }

    public boolean ready() {
        return pending && close != null;
    }

    /** Only a normal-finish close permits the finish. */
    public boolean finishPermitted() {
        return ready() && close == ParticipantUseMessages.CloseCause.NORMAL_FINISH;
    }

    public void resolved() {
        pending = false;
        // Marking captured stops a later release from starting another countdown.
        captured = true;
    }

    public void rejectInput() {
        discardedGesture = true;
    }

    public boolean pending() { return pending; }
    public boolean faulted() { return faulted; }
    public boolean enabled() { return epoch != null; }
    public UUID epoch() { return epoch; }
    public long intent() { return sequence; }
    public long use() { return use; }
    public long remainingNanos() { return pending ? remaining : 0L; }
    public boolean blocked() {
        // Input is refused while faulted, while awaiting confirmation, after a rejected input
        // until release, or when a close arrived for a gesture that is still held.
        return faulted || pending || discardedGesture
                || (close != null && sequence > releasedThrough);
    }
    public boolean suppresses(EnumHand h, ResourceLocation s) { return matches(h, s) && close != null; }
    public boolean matches(EnumHand h, ResourceLocation s) { return hand == h && spell != null && spell.equals(s); }
}
