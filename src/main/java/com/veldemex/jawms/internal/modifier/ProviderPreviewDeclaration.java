/*
 * Immutable value that pairs a provider ID and its target item ID with a preview contribution. The
 * constructor is package-private, so only this package creates declarations, while the public
 * getters return the stored references unchanged to any caller.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;

import net.minecraft.util.ResourceLocation;

public final class ProviderPreviewDeclaration {
    private final ResourceLocation providerId;
    private final ResourceLocation targetItemId;
    private final ManaContribution contribution;

    ProviderPreviewDeclaration(
            ResourceLocation providerId,
            ResourceLocation targetItemId,
            ManaContribution contribution
    ) {
        this.providerId = providerId;
        this.targetItemId = targetItemId;
        this.contribution = contribution;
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
}
