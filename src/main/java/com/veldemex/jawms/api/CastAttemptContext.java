/*
 * Immutable value carrying one wand cast attempt: the caster, the spell, the held stack and hand,
 * use and attempt ids, the accepted cost, and how that cost is split into a mana portion, planned
 * mana and planned hunger. The constructor rejects null references and negative amounts, so a
 * participant receiving it can read every field without null checks. The stored stack is the
 * result of func_77946_l rather than the caller's reference, and getStack applies the same call
 * again on every read.
 */
package com.veldemex.jawms.api;

import electroblob.wizardry.spell.Spell;

import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/**
 * Immutable descriptor of one attempt to start a wand cast, passed to every cost participant.
 */
public final class CastAttemptContext {

    private final EntityPlayer player;
    private final Spell spell;
    private final ResourceLocation spellId;
    private final ItemStack stack;
    private final EnumHand hand;
    private final boolean continuous;
    private final boolean creative;
    private final int castingTick;
    private final String useId;
    private final String attemptId;
    private final AcceptedCost cost;
    /**
     * These three amounts are only checked to be non-negative; nothing here ties them to the
     * accepted cost's total.
     */
    private final int portion;
    private final int plannedMana;
    private final int plannedHunger;

    public CastAttemptContext(EntityPlayer player, Spell spell, ResourceLocation spellId, ItemStack stack,
            EnumHand hand, boolean continuous, boolean creative, int castingTick, String useId, String attemptId,
            AcceptedCost cost, int portion, int plannedMana, int plannedHunger) {
        this.player = Objects.requireNonNull(player, "player");
        this.spell = Objects.requireNonNull(spell, "spell");
        this.spellId = Objects.requireNonNull(spellId, "spellId");
        // The object keeps the result of func_77946_l, not the reference passed in.
        this.stack = Objects.requireNonNull(stack, "stack").func_77946_l();
        this.hand = Objects.requireNonNull(hand, "hand");
        this.continuous = continuous;
        this.creative = creative;
        this.castingTick = castingTick;
        this.useId = Objects.requireNonNull(useId, "useId");
        this.attemptId = Objects.requireNonNull(attemptId, "attemptId");
        this.cost = Objects.requireNonNull(cost, "cost");
        // The three amounts are checked together; for example portion 0 with plannedHunger -1
        // throws, while all zeros is allowed.
        if (portion < 0 || plannedMana < 0 || plannedHunger < 0) {
            throw new IllegalArgumentException("Cost/allocation must be non-negative.");
        }
        this.portion = portion;
        this.plannedMana = plannedMana;
        this.plannedHunger = plannedHunger;
    }

    public EntityPlayer getPlayer() { return player; }
    public Spell getSpell() { return spell; }
    public ResourceLocation getSpellId() { return spellId; }
    /** Defensive copy of the held wand for this cast. */
    public ItemStack getStack() { return stack.func_77946_l(); }
    public EnumHand getHand() { return hand; }
    public boolean isContinuous() { return continuous; }
    public boolean isCreative() { return creative; }
    public int getCastingTick() { return castingTick; }
    public String getUseId() { return useId; }
    public String getAttemptId() { return attemptId; }
    public AcceptedCost getAcceptedCost() { return cost; }
    public int getManaPortion() { return portion; }
    public int getPlannedMana() { return plannedMana; }
    public int getPlannedHunger() { return plannedHunger; }

    /** Size and optional formula data of the accepted mana cost. */
    public static final class AcceptedCost {
        private final int total;
        private final double base;
        private final double contextualFactor;
        private final double profileMultiplier;
        private final double efficiencyPoints;
        private final double scale;

        public AcceptedCost(int total, double base, double contextualFactor, double profileMultiplier,
                double efficiencyPoints, double scale) {
            if (total < 0) throw new IllegalArgumentException("total");
            this.total = total;
            this.base = base;
            this.contextualFactor = contextualFactor;
            this.profileMultiplier = profileMultiplier;
            this.efficiencyPoints = efficiencyPoints;
            this.scale = scale;
        }

        public int getTotalOrPerSecondCost() { return total; }
        /**
         * True only when all five formula terms are finite; for example base NaN with the rest 1.0
         * makes the whole formula unavailable while total remains usable.
         */
        public boolean isFormulaAvailable() {
            return Double.isFinite(base) && Double.isFinite(contextualFactor)
                    && Double.isFinite(profileMultiplier) && Double.isFinite(efficiencyPoints)
                    && Double.isFinite(scale);
        }
        public double getConfiguredBase() { return base; }
        public double getContextualFactor() { return contextualFactor; }
        public double getProfileMultiplier() { return profileMultiplier; }
        public double getEfficiencyPoints() { return efficiencyPoints; }
        public double getEfficiencyScale() { return scale; }
    }
}
