/*
 * Keeps a map of provider preview contributions keyed by provider id, in two layers: initial
 * declarations registered before the provider registry freezes, and an active map that a running
 * server may replace entries in or clear. serverStarted and serverStopped both reset the active
 * map to a fresh copy of the initial declarations, so changes made while a server runs do not
 * survive its start or stop. declarations reads the active map while a server runs and the initial
 * map otherwise, in the sorted key order of the TreeMap. Every public instance method is
 * synchronized on the registry.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.ResourceLocation;

/**
 * Server-scoped source of provider preview declarations.
 */
public final class ProviderPreviewRegistry {
    private static final ProviderPreviewRegistry INSTANCE =
            new ProviderPreviewRegistry(ManaProviderRegistry.instance());

    private final ManaProviderRegistry providers;
    private final TreeMap<ResourceLocation, ManaContribution> initialDeclarations =
            new TreeMap<ResourceLocation, ManaContribution>();
    /**
     * Not final because serverStarted and serverStopped swap in a whole new copy of the initial
     * map instead of clearing this one.
     */
    private TreeMap<ResourceLocation, ManaContribution> activeDeclarations =
            new TreeMap<ResourceLocation, ManaContribution>();
    private boolean serverActive;

    ProviderPreviewRegistry(ManaProviderRegistry providers) {
        this.providers = providers;
    }

    public static ProviderPreviewRegistry instance() {
        return INSTANCE;
    }

    /**
     * A declaration registered while a server is active lands only in the initial map; the active
     * map picks it up at the next serverStarted or serverStopped reset.
     */
    public synchronized void registerInitial(ResourceLocation providerId, ManaContribution contribution) {
        if (providers.isFrozen()) {
            throw new IllegalStateException("JAWMS provider-preview registration is frozen; use active-server replacement.");
        }
        requireDeclaration(providerId, contribution);
        // Duplicates are checked against the initial map only, so an id cleared from the active
        // map still counts as declared here.
        if (initialDeclarations.containsKey(providerId)) {
            throw new IllegalArgumentException("Duplicate JAWMS provider-preview declaration: " + providerId);
        }
        initialDeclarations.put(providerId, contribution);
        if (!serverActive) {
            activeDeclarations.put(providerId, contribution);
        }
    }

    public synchronized void serverStarted() {
        serverActive = true;
        activeDeclarations = new TreeMap<ResourceLocation, ManaContribution>(initialDeclarations);
    }

    public synchronized void serverStopped() {
        serverActive = false;
        activeDeclarations = new TreeMap<ResourceLocation, ManaContribution>(initialDeclarations);
    }

    /**
     * Put overwrites any existing entry and may also add an id that was never initially declared,
     * as long as it passes requireItemTargetId.
     */
    public synchronized void replaceActive(ResourceLocation providerId, ManaContribution contribution) {
        requireActive();
        requireDeclaration(providerId, contribution);
        activeDeclarations.put(providerId, contribution);
    }

    /**
     * Returns true only if an entry was actually removed; clearing an absent id returns false
     * without throwing.
     */
    public synchronized boolean clearActive(ResourceLocation providerId) {
        requireActive();
        if (providerId == null) {
            throw new NullPointerException("providerId");
        }
        providers.requireItemTargetId(providerId);
        return activeDeclarations.remove(providerId) != null;
    }

    /**
     * Each entry's id is resolved again through requireItemTargetId when the list is built, so the
     * list holds the target id current at call time.
     */
    public synchronized List<ProviderPreviewDeclaration> declarations() {
        Map<ResourceLocation, ManaContribution> source = serverActive
                ? activeDeclarations
                : initialDeclarations;
        List<ProviderPreviewDeclaration> result =
                new ArrayList<ProviderPreviewDeclaration>(source.size());
        for (Map.Entry<ResourceLocation, ManaContribution> entry : source.entrySet()) {
            result.add(new ProviderPreviewDeclaration(
                    entry.getKey(), providers.requireItemTargetId(entry.getKey()), entry.getValue()));
        }
        return result;
    }

    /**
     * Static, so callers can validate a contribution without going through the registry instance.
     */
    public static void validateContribution(ManaContribution contribution) {
        if (contribution == null) {
            throw new NullPointerException("contribution");
        }
        ManaProfileResolver.validateContribution(contribution);
    }

    private void requireDeclaration(ResourceLocation providerId, ManaContribution contribution) {
        if (providerId == null) {
            throw new NullPointerException("providerId");
        }
        providers.requireItemTargetId(providerId);
        validateContribution(contribution);
    }

    private void requireActive() {
        if (!serverActive) {
            throw new IllegalStateException("No logical server is active for provider-preview mutation.");
        }
    }
}
