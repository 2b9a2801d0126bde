/*
 * Static facade that forwards each call to an internal singleton. Provider and cast-cost
 * registration go to ManaProviderRegistry or CastCostRegistry, preview and Flask data go to
 * GameplayRulesManager, and readiness and profile queries go to static ManaService methods. Mana
 * reads and mutations go through the one ManaService held in SERVICE, so every caller of
 * getManaService gets the same object. Readiness registration returns a ManaReadinessProvider
 * bound to the registered id; outside this package that is the only way to get one, because its
 * constructor is package-private.
 */
package com.veldemex.jawms.api;

import com.veldemex.jawms.internal.casting.CastCostRegistry;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.modifier.ManaProviderRegistry;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import java.util.List;
import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

/** Stable entry point for contribution and service integrations. */
public final class ManaApi {
    public static final String API_VERSION = ManaApiVersion.CURRENT;

    /**
     * Registers the id without a first-acceptance verifier, then wraps the same id in a handle
     * whose publish calls name that provider.
     */
    public static ManaReadinessProvider registerReadinessProvider(ResourceLocation id) {
        ManaProviderRegistry.instance().registerReadiness(id);
        return new ManaReadinessProvider(id);
    }

    public static ManaReadinessProvider registerReadinessProvider(ResourceLocation id,
            ManaFirstAcceptanceVerifier verifier) {
        // A null verifier fails here with a NullPointerException before anything is registered.
        ManaProviderRegistry.instance().registerReadiness(id, Objects.requireNonNull(verifier,
                "verifier"));
        return new ManaReadinessProvider(id);
    }

    public static ManaProfileReadiness getProfileReadiness(EntityPlayer player) {
        return ManaService.getProfileReadiness(player);
    }

    private static final IManaService SERVICE = new ManaService();

    private ManaApi() {
    }

    public static IManaService getManaService() {
        return SERVICE;
    }

    /** Registers a cast-cost participant. */
    public static void registerCastCostParticipant(
            ResourceLocation participantId,
            ICastCostParticipant participant) {
        CastCostRegistry.instance().register(participantId, participant);
    }

    /** Returns a snapshot of the configured Flask values. */
    public static ConfiguredFlaskSnapshot getConfiguredFlaskSnapshot() {
        return GameplayRulesManager.configuredFlaskSnapshot();
    }

    public static void registerItemProvider(
            ResourceLocation providerId,
            Item targetItem,
            IItemManaModifierProvider provider) {
        ManaProviderRegistry.instance().registerItem(providerId, targetItem, provider);
    }

    public static void registerItemProvider(
            ResourceLocation providerId,
            Item targetItem,
            IItemManaModifierProvider provider,
            ManaContribution contributionPreview) {
        // Same as the three-argument overload, but also hands the registry an initial contribution
        // preview alongside the provider.
        ManaProviderRegistry.instance()
                .registerItemWithPreview(providerId, targetItem, provider, contributionPreview);
    }

    public static void setItemProviderContributionPreview(
            ResourceLocation providerId,
            ManaContribution contributionPreview) {
        // Previews are replaced or cleared through GameplayRulesManager, not through the provider
        // registry that holds the provider itself.
        GameplayRulesManager.replaceProviderPreview(providerId, contributionPreview);
    }

    public static void clearItemProviderContributionPreview(ResourceLocation providerId) {
        GameplayRulesManager.clearProviderPreview(providerId);
    }

    public static void registerContextualProvider(
            ResourceLocation providerId,
            IContextualManaModifierProvider provider) {
        ManaProviderRegistry.instance().registerContextual(providerId, provider);
    }

    /**
     * This method and markModifierCacheDirty call different registry methods, invalidate and
     * markDirty, for the given player.
     */
    public static void invalidateModifierCache(EntityPlayer player) {
        ManaProviderRegistry.instance().invalidate(player);
    }

    public static boolean isProviderRegistrationFrozen() {
        return ManaProviderRegistry.instance().isFrozen();
    }

    public static List<ManaProviderDescriptor> getRegisteredProviders() {
        return ManaProviderRegistry.instance().descriptors();
    }

    public static void markModifierCacheDirty(EntityPlayer player) {
        ManaProviderRegistry.instance().markDirty(player);
    }

    public static ManaProfileExplanation explainManaProfile(EntityPlayer player) {
        return ManaService.explainAcceptedProfile(player);
    }
}
