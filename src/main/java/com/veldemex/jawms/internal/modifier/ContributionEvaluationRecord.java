/*
 * Holds the outcome of evaluating one contribution source: the source and its kind, whether it
 * applied, any failure, and, for item sources, the item and slot it came from. Records are built
 * only through the two factories and become a public ManaContributionExplanation for reporting.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaContributionSourceKind;
import com.veldemex.jawms.api.ManaItemContext;
import com.veldemex.jawms.api.ManaSlotCategory;

import net.minecraft.util.ResourceLocation;

/**
 * Immutable internal result for one contribution source evaluation.
 */
public final class ContributionEvaluationRecord {

    private final ResourceLocation sourceId;
    private final ManaContributionSourceKind sourceKind;
    private final ManaContributionDisposition disposition;
    private final ManaContributionFailure failure;
    private final ResourceLocation itemId;
    private final ManaSlotCategory slotCategory;
    /**
     * -1 marks a player-wide record with no slot; item records use the index from their context.
     */
    private final int slotIndex;
    /**
     * Null when nothing was contributed, as in the EMPTY item-source records that
     * ActiveStackCollector builds.
     */
    private final ManaContribution contribution;

    private ContributionEvaluationRecord(ResourceLocation sourceId,
            ManaContributionSourceKind sourceKind, ManaContributionDisposition disposition,
            ManaContributionFailure failure, ResourceLocation itemId, ManaSlotCategory slotCategory,
            int slotIndex, ManaContribution contribution) {
        this.sourceId = sourceId;
        this.sourceKind = sourceKind;
        this.disposition = disposition;
        this.failure = failure;
        this.itemId = itemId;
        this.slotCategory = slotCategory;
        this.slotIndex = slotIndex;
        this.contribution = contribution;
    }

    /**
     * Player-wide records carry no item id and no slot category.
     */
    public static ContributionEvaluationRecord playerWide(ResourceLocation sourceId,
            ManaContributionSourceKind sourceKind, ManaContributionDisposition disposition,
            ManaContributionFailure failure, ManaContribution contribution) {
        return new ContributionEvaluationRecord(sourceId, sourceKind, disposition, failure, null, null,
            -1, contribution);
    }

    public static ContributionEvaluationRecord item(ResourceLocation sourceId,
            ManaContributionSourceKind sourceKind, ManaContributionDisposition disposition,
            ManaContributionFailure failure, ResourceLocation itemId, ManaItemContext context,
            ManaContribution contribution) {
        // Category and index come from the context, so an item record always matches the slot its
        // stack was evaluated in; a null context throws when read.
        return new ContributionEvaluationRecord(sourceId, sourceKind, disposition, failure, itemId,
            context.getSlotCategory(), context.getSlotIndex(), contribution);
    }

    public ManaContributionDisposition getDisposition() {
        return disposition;
    }

    public ManaContribution getContribution() {
        return contribution;
    }

    /**
     * Every field passes through unchanged, including null item data and a null contribution.
     */
    public ManaContributionExplanation toPublicExplanation() {
        return new ManaContributionExplanation(sourceId, sourceKind, disposition, failure,
            itemId, slotCategory, slotIndex, contribution);
    }
}
