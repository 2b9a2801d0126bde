/*
 * Identifies a mana provider by a required ID and kind, plus a target item ID that is optional for
 * item providers and forbidden for contextual ones. A null target on an item provider means the
 * item is unknown, and getTargetItemId throws in that case. Equality and hashing use all three
 * fields, so descriptors match only when ID, kind and target (both null counts as equal) all
 * agree.
 */
package com.veldemex.jawms.api;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/**
 * Typed identity for a mana provider.
 *
 * <p>Item providers may expose their item type only through {@link #getTargetItemId()},
 * which fails with a descriptive exception when {@link #hasKnownTargetItemId()} is false.
 * Contextual providers never have an item target.</p>
 */
public final class ManaProviderDescriptor {

    private final ResourceLocation providerId;
    private final ManaProviderKind kind;
    private final ResourceLocation targetItemId;

    public ManaProviderDescriptor(ResourceLocation providerId,
                                  ManaProviderKind kind,
                                  ResourceLocation targetItemId) {
        if (providerId == null || kind == null) {
            throw new NullPointerException("Provider ID and kind must not be null.");
        }
        // A contextual provider with a null target is valid, and so is an item provider with a
        // null target.
        if (kind == ManaProviderKind.CONTEXTUAL && targetItemId != null) {
            throw new IllegalArgumentException("A contextual provider cannot have a target item ID.");
        }
        this.providerId = providerId;
        this.kind = kind;
        this.targetItemId = targetItemId;
    }

    public ResourceLocation getProviderId() { return providerId; }
    public ManaProviderKind getKind() { return kind; }
    /**
     * Always false for contextual providers, since the constructor forbids their target. Checking
     * this first lets callers avoid the exceptions thrown by getTargetItemId.
     */
    public boolean hasKnownTargetItemId() { return kind == ManaProviderKind.ITEM && targetItemId != null; }

    /**
     * Throws a separate IllegalStateException for a contextual kind and for an unknown item
     * target, so the message shows which case occurred.
     */
    public ResourceLocation getTargetItemId() {
        if (kind != ManaProviderKind.ITEM) {
            throw new IllegalStateException("A contextual provider has no target item.");
        }
        if (targetItemId == null) {
            throw new IllegalStateException("The target item's registry ID is unknown.");
        }
        return targetItemId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManaProviderDescriptor)) {
            return false;
        }
        ManaProviderDescriptor that = (ManaProviderDescriptor) other;
        // The provider ID is never null after construction, so it is compared directly; the target
        // may be null and goes through Objects.equals.
        return providerId.equals(that.providerId)
                && kind == that.kind
                && Objects.equals(targetItemId, that.targetItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerId, kind, targetItemId);
    }

    @Override
    public String toString() {
        // A null target prints as "unknown" instead of "null".
        return "ManaProviderDescriptor{providerId=" + providerId
                + ", kind=" + kind
                + ", targetItemId=" + (targetItemId == null ? "unknown" : targetItemId)
                + '}';
    }
}
