/*
 * Records one contribution source: its id and kind, how it was handled, the matching failure
 * category, an optional item id and slot, and the contribution accepted when it was applied. The
 * constructor enforces the pairings between these fields. Getters for the optional parts throw
 * IllegalStateException whenever the matching has-method would return false, so callers should
 * test first. Instances are immutable and compare by all eight fields.
 */
package com.veldemex.jawms.api;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Provenance and outcome data for a single contribution source. */
public final class ManaContributionExplanation {
    private final ResourceLocation sourceId;
    private final ManaContributionSourceKind sourceKind;
    private final ManaContributionDisposition disposition;
    private final ManaContributionFailure failure;
    private final ResourceLocation itemId;
    private final ManaSlotCategory slotCategory;
    private final int slotIndex;
    private final ManaContribution acceptedContribution;

    public ManaContributionExplanation(ResourceLocation sourceId,
                                       ManaContributionSourceKind sourceKind,
                                       ManaContributionDisposition disposition,
                                       ManaContributionFailure failure,
                                       ResourceLocation itemId,
                                       ManaSlotCategory slotCategory,
                                       int slotIndex,
                                       ManaContribution acceptedContribution) {
        this.sourceId = Objects.requireNonNull(sourceId, "sourceId");
        this.sourceKind = Objects.requireNonNull(sourceKind, "sourceKind");
        this.disposition = Objects.requireNonNull(disposition, "disposition");
        this.failure = Objects.requireNonNull(failure, "failure");
        // A missing slot is a null category with a negative index: (null, -1) and (ARMOR, 2) pass,
        // while (null, 0) and (ARMOR, -1) throw.
        if ((slotCategory == null) != (slotIndex < 0)) {
            throw new IllegalArgumentException(
                    "Slot category and non-negative index must either both be present or absent.");
        }
        // This null test must run before the isEmpty call below, which would otherwise dereference
        // null.
        if (disposition == ManaContributionDisposition.APPLIED
                && acceptedContribution == null) {
            throw new IllegalArgumentException("Applied sources require a contribution.");
        }
        // A contribution whose isEmpty is true, such as EMPTY, cannot be APPLIED; that source
        // takes the EMPTY disposition and, by the next check, no contribution.
        if (disposition == ManaContributionDisposition.APPLIED
                && acceptedContribution.isEmpty()) {
            throw new IllegalArgumentException(
                    "A neutral contribution must use the EMPTY disposition.");
        }
        // Every other disposition, EMPTY included, must pass null here.
        if (disposition != ManaContributionDisposition.APPLIED
                && acceptedContribution != null) {
            throw new IllegalArgumentException(
                    "Only applied sources may expose an accepted contribution.");
        }
        // Both categories describing a bad provider result are accepted for INVALID.
        boolean invalidFailure =
                failure == ManaContributionFailure.NULL_RESULT
                        || failure == ManaContributionFailure.INVALID_RESULT;
        // Since && binds tighter than ||, this is three separate clauses: INVALID needs
        // NULL_RESULT or INVALID_RESULT, FAILED needs PROVIDER_EXCEPTION, and every other
        // disposition needs NONE. APPLIED with PROVIDER_EXCEPTION therefore throws.
        if (disposition == ManaContributionDisposition.INVALID
                        && !invalidFailure
                || disposition == ManaContributionDisposition.FAILED
                        && failure != ManaContributionFailure.PROVIDER_EXCEPTION
                || (disposition != ManaContributionDisposition.INVALID
                        && disposition != ManaContributionDisposition.FAILED)
                        && failure != ManaContributionFailure.NONE) {
            throw new IllegalArgumentException("Disposition and failure category disagree.");
        }
        // itemId is optional and not checked against sourceKind or the slot, so either may be
        // present without the other.
        this.itemId = itemId;
        this.slotCategory = slotCategory;
        this.slotIndex = slotIndex;
        this.acceptedContribution = acceptedContribution;
    }

    public ResourceLocation getSourceId() {
        return sourceId;
    }

    public ManaContributionSourceKind getSourceKind() {
        return sourceKind;
    }

    public ManaContributionDisposition getDisposition() {
        return disposition;
    }

    public ManaContributionFailure getFailure() {
        return failure;
    }

    public boolean hasItemId() {
        return itemId != null;
    }

    public ResourceLocation getItemId() {
        if (itemId == null) {
            throw new IllegalStateException("This source has no item identity.");
        }
        return itemId;
    }

    public boolean hasSlot() {
        return slotCategory != null;
    }

    public ManaSlotCategory getSlotCategory() {
        if (slotCategory == null) {
            throw new IllegalStateException("This source has no item slot.");
        }
        return slotCategory;
    }

    /**
     * Tests slotCategory rather than slotIndex; the constructor guarantees the index is
     * non-negative whenever the category is set.
     */
    public int getSlotIndex() {
        if (slotCategory == null) {
            throw new IllegalStateException("This source has no item slot.");
        }
        return slotIndex;
    }

    public boolean hasAcceptedContribution() {
        return acceptedContribution != null;
    }

    public ManaContribution getAcceptedContribution() {
        if (acceptedContribution == null) {
            throw new IllegalStateException("This source has no accepted contribution.");
        }
        return acceptedContribution;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManaContributionExplanation)) {
            return false;
        }
        ManaContributionExplanation that = (ManaContributionExplanation) other;
        // ManaContribution does not override equals, so acceptedContribution matches only when
        // both explanations hold the same instance.
        return slotIndex == that.slotIndex
                && sourceId.equals(that.sourceId)
                && sourceKind == that.sourceKind
                && disposition == that.disposition
                && failure == that.failure
                && Objects.equals(itemId, that.itemId)
                && slotCategory == that.slotCategory
                && Objects.equals(acceptedContribution, that.acceptedContribution);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, sourceKind, disposition, failure, itemId,
                slotCategory, slotIndex, acceptedContribution);
    }

    @Override
    public String toString() {
        // Leaves out acceptedContribution; the slot prints as category:index, or none.
        return "ManaContributionExplanation{sourceId=" + sourceId
                + ", sourceKind=" + sourceKind
                + ", disposition=" + disposition
                + ", failure=" + failure
                + ", itemId=" + itemId
                + ", slot=" + (slotCategory == null
                        ? "none" : slotCategory + ":" + slotIndex)
                + '}';
    }
}
