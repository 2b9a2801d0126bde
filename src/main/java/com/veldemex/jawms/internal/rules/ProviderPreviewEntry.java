/*
 * Holds one provider preview: a provider id, a target item id, a non-neutral contribution and a
 * set of excluded item metadata values. The constructor checks all of them before any object
 * exists and stores the exclusions as an unmodifiable sorted copy. GameplayRulesMessage relies on
 * that sort order when it writes the exclusions in ascending order for its strict order check on
 * decode.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.internal.modifier.ProviderPreviewRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.ResourceLocation;

public final class ProviderPreviewEntry {
    private final ResourceLocation providerId;
    private final ResourceLocation targetItemId;
    private final ManaContribution contribution;
    private final SortedSet<Integer> excludedMetadata;

    public ProviderPreviewEntry(
            ResourceLocation providerId,
            ResourceLocation targetItemId,
            ManaContribution contribution) {
        // Uses an empty exclusion set, so the preview applies to every metadata value.
        this(providerId, targetItemId, contribution, Collections.emptySet());
    }

    public ProviderPreviewEntry(
            ResourceLocation providerId,
            ResourceLocation targetItemId,
            ManaContribution contribution,
            Collection<Integer> excludedMetadata) {
        this.providerId = Objects.requireNonNull(providerId, "providerId");
        this.targetItemId = Objects.requireNonNull(targetItemId, "targetItemId");
        this.contribution = Objects.requireNonNull(contribution, "contribution");
        Objects.requireNonNull(excludedMetadata, "excludedMetadata");
        // The contribution goes through the registry's validation first, then must also be
        // non-empty, so a neutral contribution can never become a preview.
        ProviderPreviewRegistry.validateContribution(contribution);
        if (contribution.isEmpty()) {
            throw new IllegalArgumentException(
                    "An accepted provider preview must be non-neutral.");
        }
        SortedSet<Integer> copiedMetadata = new TreeSet<>();
        for (Integer metadata : excludedMetadata) {
            // The null test comes before the range comparisons, so a null element throws
            // IllegalArgumentException rather than failing on unboxing. Values outside 0 to 32767
            // throw, and duplicates collapse in the TreeSet.
            if (metadata == null || metadata < 0 || metadata > 32_767) {
                throw new IllegalArgumentException(
                        "Excluded metadata must be 0 through 32767.");
            }
            copiedMetadata.add(metadata);
        }
        this.excludedMetadata = Collections.unmodifiableSortedSet(copiedMetadata);
    }

    public ResourceLocation getProviderId() {
        return providerId;
    }

    public ResourceLocation getTargetItemId() {
        return targetItemId;
    }

    public ManaContribution getContribution() {
        return contribution;
    }

    public SortedSet<Integer> getExcludedMetadata() {
        return excludedMetadata;
    }

    /**
     * True unless the value was excluded. With exclusions {0, 3}, metadata 3 gives false and
     * metadata 1 gives true.
     */
    public boolean appliesToMetadata(int metadata) {
        return !excludedMetadata.contains(metadata);
    }
}
