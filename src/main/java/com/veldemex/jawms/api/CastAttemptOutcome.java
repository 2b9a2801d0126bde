/*
 * Immutable record of how one cast attempt ended, built from its CastAttemptContext plus a status,
 * effect flags, the mana and hunger actually paid, and the per-participant outcomes. Identity
 * fields are copied out of the context, so the outcome keeps the player's UUID rather than the
 * player or the stack. The derived queries combine the top-level payment with the participant
 * results.
 */
package com.veldemex.jawms.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/**
 * Immutable settlement result for one cast attempt.
 */
public final class CastAttemptOutcome {
    public enum Status {
        LEGACY,
        ACCEPTED,
        REFUSED,
        INVALID_BEFORE_EFFECT,
        FALSE_EFFECT,
        EFFECT_EXCEPTION,
        INVALID_AFTER_EFFECT,
        SETTLEMENT_FAULT,
        CLEANUP_FAULT
    }

    private final UUID playerId;
    private final String useId;
    private final String attemptId;
    private final ResourceLocation spellId;
    private final EnumHand hand;
    private final Status status;
    private final boolean effectInvoked;
    private final boolean effectSuccessful;
    private final boolean localAmountKnown;
    private final int paidMana;
    private final int paidHunger;
    private final List<CastParticipantOutcome> participants;

    public CastAttemptOutcome(CastAttemptContext context, Status status, boolean effectInvoked,
            boolean effectSuccessful, boolean localAmountKnown, int paidMana, int paidHunger,
            List<CastParticipantOutcome> participants) {
        // Only the player's UUID and the context's ids, spell and hand are kept; the context
        // object itself is not retained.
        this.playerId = context.getPlayer().func_110124_au();
        this.useId = context.getUseId();
        this.attemptId = context.getAttemptId();
        this.spellId = context.getSpellId();
        this.hand = context.getHand();
        this.status = Objects.requireNonNull(status, "status");
        if (paidMana < 0 || paidHunger < 0) throw new IllegalArgumentException("Actual payment");
        this.effectInvoked = effectInvoked;
        this.effectSuccessful = effectSuccessful;
        this.localAmountKnown = localAmountKnown;
        this.paidMana = paidMana;
        this.paidHunger = paidHunger;
        // Copying into a new ArrayList before wrapping means later edits to the caller's list are
        // not seen, and a null list throws here.
        this.participants = Collections.unmodifiableList(new ArrayList<>(participants));
    }

    public UUID getPlayerId() { return playerId; }
    public String getUseId() { return useId; }
    public String getAttemptId() { return attemptId; }
    public ResourceLocation getSpellId() { return spellId; }
    public EnumHand getHand() { return hand; }
    public Status getStatus() { return status; }
    public boolean wasEffectInvoked() { return effectInvoked; }
    public boolean wasEffectSuccessful() { return effectSuccessful; }
    public boolean isLocalAmountKnown() { return localAmountKnown; }
    public int getPaidMana() { return paidMana; }
    public int getPaidHunger() { return paidHunger; }
    public List<CastParticipantOutcome> getParticipants() { return participants; }

    public boolean isAccepted() { return status == Status.ACCEPTED; }

    /**
     * Counts as settled when any mana or hunger was paid, or when any participant reports PAID
     * even though both totals are zero; for example 0 mana, 0 hunger and one PAID participant
     * gives true. FREE participants do not count.
     */
    public boolean hasSettledPayment() {
        if (paidMana > 0 || paidHunger > 0) return true;
        for (CastParticipantOutcome participant : participants)
            if (participant.getStatus() == CastParticipantOutcome.Status.PAID) return true;
        return false;
    }

    /**
     * One participant asking to stop is enough; an empty participant list gives false.
     */
    public boolean mustStopAfterSuccess() {
        for (CastParticipantOutcome participant : participants)
            if (participant.mustStopAfterSuccess()) return true;
        return false;
    }
}
