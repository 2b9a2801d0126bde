/*
 * Holds the outcome of one reserved cast payment. It wraps the mana reservation together with the
 * plan, policy, hand, spell and continuous flag that the payment service checks again at commit.
 * Its state moves once from active to resolved, and committed is set only through
 * resolveCommitted. The mutators are package-private, so only the payment package can change that
 * state.
 */
package com.veldemex.jawms.internal.integration.wizardry.payment;

import com.veldemex.jawms.internal.mana.ManaReservation;

import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/** Opaque proof that exact mana and potential hunger have been reserved. */
public final class CastPaymentReservation {

    private final ManaReservation manaReservation;
    private final CastPaymentPlan plan;
    private final DemonicSealPolicy policy;
    private final EnumHand hand;
    private final ResourceLocation spellId;
    private final boolean continuous;
    private boolean active = true;
    private boolean committed;
    /**
     * Stays true unless recordInterruptedCommit finds mana committed while the payment as a whole
     * was not.
     */
    private boolean hungerAmountKnown = true;

    CastPaymentReservation(ManaReservation manaReservation, CastPaymentPlan plan,
                           DemonicSealPolicy policy, EnumHand hand,
                           ResourceLocation spellId, boolean continuous) {
        this.manaReservation = manaReservation;
        this.plan = plan;
        this.policy = policy;
        this.hand = hand;
        this.spellId = spellId;
        this.continuous = continuous;
    }

    ManaReservation getManaReservation() { return manaReservation; }

    public boolean isCurrentGeneration() {
        return manaReservation.isCurrentGeneration();
    }

    public boolean sharesGeneration(CastPaymentReservation other) {
        return manaReservation.sharesGeneration(other.manaReservation);
    }

    public CastPaymentPlan getPlan() { return plan; }
    public DemonicSealPolicy getPolicy() { return policy; }
    public EnumHand getHand() { return hand; }
    public ResourceLocation getSpellId() { return spellId; }
    public boolean isContinuous() { return continuous; }
    public int getPaidMana() { return plan.getMana(); }
    public int getPaidHunger() { return plan.getHunger(); }
    public boolean isActive() { return active; }
    public boolean isCommitted() { return committed; }

    public int actualPaidMana() {
        // Mana paid follows the mana reservation's own committed flag, while hunger paid follows
        // this object's flag. The two differ when a commit stopped after mana went through.
        return manaReservation.wasCommitted() ? getPaidMana() : 0;
    }

    public int actualPaidHunger() {
        return committed ? getPaidHunger() : 0;
    }

    public boolean isLocalAmountKnown() {
        return hungerAmountKnown;
    }

    /** Marks the hunger amount as unknown when mana was committed but the payment was not. */
    void recordInterruptedCommit() {
        // Example: mana committed, paid hunger 3, and committed still false, so the hunger outcome
        // is marked unknown. With zero planned hunger there is nothing uncertain to mark.
        if (manaReservation.wasCommitted() && !committed && getPaidHunger() > 0) {
            hungerAmountKnown = false;
        }
    }

    void resolveCommitted() {
        // resolve runs first, so a second commit throws before committed is set.
        resolve();
        committed = true;
    }

    void resolve() {
        // Resolving twice is rejected, which makes commit and release mutually exclusive.
        if (!active) throw new IllegalStateException("Cast payment reservation was already resolved.");
        active = false;
    }
}
