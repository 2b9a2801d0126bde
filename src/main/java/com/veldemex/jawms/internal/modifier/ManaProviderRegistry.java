/*
 * Holds the one registry of mana modifier providers, keyed and iterated in ResourceLocation order,
 * and evaluates them per player through a per-tick cache. Item, contextual and readiness providers
 * can be registered until freeze() is called, and each ID must be unique across all three kinds.
 * Each evaluation first gets the player's PlayerCache through cache(), which is rebuilt whenever
 * the tick or the rules revision changes. It then looks up or computes a CachedEvaluation for each
 * matching provider and wraps the result in a ContributionEvaluationRecord. Refresh calls replace
 * that cache at once or after a deferred flag, and they refuse to run while a provider for that
 * player is being evaluated. Provider failures become records and rate-limited warnings instead of
 * exceptions.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.IContextualManaModifierProvider;
import com.veldemex.jawms.api.IItemManaModifierProvider;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaContributionSourceKind;
import com.veldemex.jawms.api.ManaFirstAcceptanceVerifier;
import com.veldemex.jawms.api.ManaItemContext;
import com.veldemex.jawms.api.ManaProviderDescriptor;
import com.veldemex.jawms.api.ManaProviderKind;
import com.veldemex.jawms.internal.mana.ManaEvaluationGuard;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.rules.GameplayRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class ManaProviderRegistry {
    /**
     * Minimum gap, in the ticks returned by currentTick, between two warnings that share a
     * diagnostic key, so a provider that fails the same way every tick logs at most once per 1200
     * ticks.
     */
    private static final long DIAGNOSTIC_INTERVAL_TICKS = 1200L;
    private static final ManaProviderRegistry INSTANCE = new ManaProviderRegistry();

    /**
     * A TreeMap, so every loop over registrations visits providers in ResourceLocation order,
     * which fixes the order of records, contributions and descriptors.
     */
    private final TreeMap<ResourceLocation, Registration> registrations = new TreeMap<>();
    /**
     * One cache per player UUID; an entry stays until remove or clearRuntimeState and is replaced
     * whenever the tick or rules revision moves on or a refresh runs.
     */
    private final Map<UUID, PlayerCache> playerCaches = new HashMap<>();
    /**
     * Players flagged by markDirty whose cache is replaced only when consumeDeferredRefresh is
     * called later.
     */
    private final Set<UUID> pendingRefreshes = new HashSet<>();
    /**
     * Maps each diagnostic key, which always starts with the player UUID followed by "|", to the
     * tick of its last logged warning; remove depends on that prefix.
     */
    private final Map<String, Long> lastDiagnostics = new HashMap<>();
    /**
     * Counts warnings that were actually logged, not the ones the interval suppressed.
     */
    private long diagnosticEmissions;
    /**
     * Once true, every register method throws IllegalStateException; nothing in this class sets it
     * back to false.
     */
    private boolean frozen;

    ManaProviderRegistry() {
    }

    public static ManaProviderRegistry instance() {
        return INSTANCE;
    }

    /**
     * Registers a provider that is asked only about stacks whose item is the same instance as the
     * given item; all checks run before the map is touched, so a rejected call leaves no entry.
     */
    public synchronized void registerItem(
            ResourceLocation id,
            Item item,
            IItemManaModifierProvider provider
    ) {
        requireRegistration(id, provider);
        if (item == null) {
            throw new NullPointerException("targetItem");
        }
        put(id, new ItemRegistration(id, item, provider));
    }

    public synchronized void registerItemWithPreview(
            ResourceLocation id,
            Item item,
            IItemManaModifierProvider provider,
            ManaContribution contributionPreview
    ) {
        // The preview is validated before anything is stored, so a bad preview leaves both
        // registries unchanged.
        ProviderPreviewRegistry.validateContribution(contributionPreview);
        requireRegistration(id, provider);
        if (item == null) {
            throw new NullPointerException("targetItem");
        }
        put(id, new ItemRegistration(id, item, provider));
        // If the preview registry rejects the ID, the item registration that was just added is
        // removed again, so neither registry keeps an entry without the other.
        try {
            ProviderPreviewRegistry.instance().registerInitial(id, contributionPreview);
        } catch (RuntimeException exception) {
            registrations.remove(id);
            throw exception;
        }
    }

    public synchronized void registerContextual(
            ResourceLocation id,
            IContextualManaModifierProvider provider
    ) {
        requireRegistration(id, provider);
        put(id, new ContextualRegistration(id, provider));
    }

    /**
     * Same as passing a null verifier.
     */
    public synchronized void registerReadiness(ResourceLocation id) {
        registerReadiness(id, null);
    }

    /**
     * The verifier is optional: null registers a readiness provider that no first acceptance
     * waits on.
     */
    public synchronized void registerReadiness(
            ResourceLocation id,
            ManaFirstAcceptanceVerifier verifier
    ) {
        if (frozen) {
            throw new IllegalStateException("JAWMS modifier-provider registration is frozen.");
        }
        if (id == null) {
            throw new NullPointerException("providerId");
        }
        put(id, new ReadinessRegistration(id, verifier));
    }

    /**
     * Readiness providers that the rules do not disable, in ID order.
     */
    public synchronized Set<ResourceLocation> eligibleReadinessProviders(GameplayRules rules) {
        // The LinkedHashSet keeps the TreeMap's ID order in the returned set.
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (Registration registration : registrations.values()) {
            if (registration instanceof ReadinessRegistration
                    && !rules.isProviderDisabled(registration.id)) {
                result.add(registration.id);
            }
        }
        return result;
    }

    /**
     * Returns null for an unknown ID, for an item or contextual ID, and for a readiness provider
     * registered without a verifier, so callers cannot tell these cases apart from the result
     * alone.
     */
    public synchronized ManaFirstAcceptanceVerifier readinessVerifier(ResourceLocation id) {
        Registration registration = registrations.get(id);
        return registration instanceof ReadinessRegistration
                ? ((ReadinessRegistration) registration).verifier : null;
    }

    /**
     * One-way switch: registration calls throw from then on, while evaluation and refresh keep
     * working.
     */
    public synchronized void freeze() {
        frozen = true;
    }

    public synchronized boolean isFrozen() {
        return frozen;
    }

    /**
     * Builds a read-only snapshot in ID order; item registrations report the registry name of
     * their target item.
     */
    public synchronized List<ManaProviderDescriptor> descriptors() {
        List<ManaProviderDescriptor> result = new ArrayList<>(registrations.size());
        for (Registration registration : registrations.values()) {
            if (registration instanceof ItemRegistration) {
                ItemRegistration item = (ItemRegistration) registration;
                result.add(new ManaProviderDescriptor(
                        registration.id,
                        ManaProviderKind.ITEM,
                        item.item.getRegistryName()
                ));
            } else {
                result.add(new ManaProviderDescriptor(
                        registration.id,
                        ManaProviderKind.CONTEXTUAL,
                        null
                ));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Resolves a provider ID to the registry name of its target item; it throws
     * NullPointerException for null and IllegalArgumentException for an unknown ID or for an ID
     * bound to a contextual or readiness provider.
     */
    synchronized ResourceLocation requireItemTargetId(ResourceLocation providerId) {
        if (providerId == null) {
            throw new NullPointerException("providerId");
        }
        Registration registration = registrations.get(providerId);
        if (registration == null) {
            throw new IllegalArgumentException(
                    "Unknown JAWMS modifier-provider ID: " + providerId);
        }
        if (!(registration instanceof ItemRegistration)) {
            throw new IllegalArgumentException(
                    "JAWMS provider is not item-targeted: " + providerId);
        }
        return ((ItemRegistration) registration).item.getRegistryName();
    }

    public synchronized List<ManaContribution> evaluateItem(
            EntityPlayer player,
            ManaItemContext context,
            GameplayRules rules
    ) {
        // Never marks records overridden, and keeps only APPLIED contributions.
        return acceptedContributions(evaluateItemRecords(player, context, rules, false));
    }

    /**
     * Yields one record per item provider whose registered item is the same instance as the
     * stack's item, in ID order, so a stack that no provider targets yields an empty list. For
     * each provider the precedence is: overridden, then disabled, then a cached or fresh
     * evaluation.
     */
    public synchronized List<ContributionEvaluationRecord> evaluateItemRecords(
            EntityPlayer player,
            ManaItemContext context,
            GameplayRules rules,
            boolean overridden
    ) {
        requireEvaluationArguments(player, rules);
        if (context == null) {
            throw new NullPointerException("context");
        }
        // The cache is fetched even when overridden is true, so the call still rolls the player's
        // cache over to the current tick and revision.
        PlayerCache cache = cache(player, rules);
        List<ContributionEvaluationRecord> result = new ArrayList<>();
        ItemStack stack = context.getStack();
        ResourceLocation itemId = stack.func_77973_b().getRegistryName();
        // Computed once per call and shared by the cache keys of all providers.
        StackFingerprint fingerprint = StackFingerprint.of(stack);
        for (Registration registration : registrations.values()) {
            if (!(registration instanceof ItemRegistration)) {
                continue;
            }
            ItemRegistration itemRegistration = (ItemRegistration) registration;
            if (itemRegistration.item != stack.func_77973_b()) {
                continue;
            }
            // With overridden set, no provider is called and nothing is cached; each matching
            // provider gets an OVERRIDDEN record, including one that the rules disable.
            if (overridden) {
                result.add(ContributionEvaluationRecord.item(
                        registration.id,
                        ManaContributionSourceKind.ITEM_PROVIDER,
                        ManaContributionDisposition.OVERRIDDEN,
                        ManaContributionFailure.NONE,
                        itemId,
                        context,
                        null
                ));
                continue;
            }
            // A disabled provider is not called and leaves nothing in the cache.
            if (rules.isProviderDisabled(registration.id)) {
                result.add(ContributionEvaluationRecord.item(
                        registration.id,
                        ManaContributionSourceKind.ITEM_PROVIDER,
                        ManaContributionDisposition.DISABLED,
                        ManaContributionFailure.NONE,
                        itemId,
                        context,
                        null
                ));
                continue;
            }
            // The key includes slot category, slot index and fingerprint, so a provider is
            // evaluated separately for each slot, and again within the same tick if the stack
            // changes; a stack of 3 dropping to 2 gives a new key and a new call.
            CacheKey key = CacheKey.item(registration.id, context, fingerprint);
            CachedEvaluation cached = cache.values.get(key);
            // Invalid and failed outcomes are cached as well, so a provider that throws runs at
            // most once per key while this cache lives.
            if (cached == null) {
                cached = evaluateItemProvider(player, context, itemRegistration);
                cache.values.put(key, cached);
            }
            result.add(ContributionEvaluationRecord.item(
                    registration.id,
                    ManaContributionSourceKind.ITEM_PROVIDER,
                    cached.disposition,
                    cached.failure,
                    itemId,
                    context,
                    cached.contribution
            ));
        }
        return result;
    }

    public synchronized List<ManaContribution> evaluateContextual(
            EntityPlayer player,
            GameplayRules rules
    ) {
        // Keeps only APPLIED contributions from the records.
        return acceptedContributions(evaluateContextualRecords(player, rules));
    }

    /**
     * Yields one record per contextual provider in ID order; item and readiness registrations are
     * skipped.
     */
    public synchronized List<ContributionEvaluationRecord> evaluateContextualRecords(
            EntityPlayer player,
            GameplayRules rules
    ) {
        requireEvaluationArguments(player, rules);
        PlayerCache cache = cache(player, rules);
        List<ContributionEvaluationRecord> result = new ArrayList<>();
        for (Registration registration : registrations.values()) {
            if (!(registration instanceof ContextualRegistration)) {
                continue;
            }
            if (rules.isProviderDisabled(registration.id)) {
                result.add(ContributionEvaluationRecord.playerWide(
                        registration.id,
                        ManaContributionSourceKind.CONTEXTUAL_PROVIDER,
                        ManaContributionDisposition.DISABLED,
                        ManaContributionFailure.NONE,
                        null
                ));
                continue;
            }
            // The contextual key carries only the provider ID, so each contextual provider runs at
            // most once per player for one tick and rules revision, unless a refresh replaces the
            // cache sooner.
            CacheKey key = CacheKey.contextual(registration.id);
            CachedEvaluation cached = cache.values.get(key);
            if (cached == null) {
                cached = evaluateContextualProvider(player, (ContextualRegistration) registration);
                cache.values.put(key, cached);
            }
            result.add(ContributionEvaluationRecord.playerWide(
                    registration.id,
                    ManaContributionSourceKind.CONTEXTUAL_PROVIDER,
                    cached.disposition,
                    cached.failure,
                    cached.contribution
            ));
        }
        return result;
    }

    /**
     * Replaces the player's cache at once and clears any pending deferred refresh, because the new
     * cache already covers it.
     */
    public synchronized void invalidate(EntityPlayer player) {
        UUID playerId = requireRefreshContext(player);
        pendingRefreshes.remove(playerId);
        advanceGeneration(player, playerId);
    }

    /**
     * Only flags the player, and the current cache stays in use until consumeDeferredRefresh runs;
     * flagging twice has the same effect as once.
     */
    public synchronized void markDirty(EntityPlayer player) {
        pendingRefreshes.add(requireRefreshContext(player));
    }

    /**
     * Returns true and replaces the cache only when a markDirty flag was pending; a second call
     * with no new flag returns false and changes nothing.
     */
    public synchronized boolean consumeDeferredRefresh(EntityPlayer player) {
        UUID playerId = requireRefreshContext(player);
        if (!pendingRefreshes.remove(playerId)) {
            return false;
        }
        advanceGeneration(player, playerId);
        return true;
    }

    /**
     * Forgets every trace of the player: cache, pending flag and each diagnostic key with the
     * player's UUID prefix. Unlike the refresh methods, it ignores null silently and runs no
     * context or evaluation check.
     */
    public synchronized void remove(EntityPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.func_110124_au();
        playerCaches.remove(playerId);
        pendingRefreshes.remove(playerId);
        // Matches the way diagnostic() builds its keys, which start with the UUID and a "|".
        String prefix = playerId + "|";
        lastDiagnostics.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Drops all per-player state but keeps the registrations and the frozen flag.
     */
    public synchronized void clearRuntimeState() {
        playerCaches.clear();
        pendingRefreshes.clear();
        lastDiagnostics.clear();
    }

    /**
     * After the ManaService check, it throws while ManaEvaluationGuard reports an evaluation for
     * this player, because replacing the PlayerCache then would leave the running evaluation loop
     * writing results into a cache that has been discarded.
     */
    private UUID requireRefreshContext(EntityPlayer player) {
        ManaService.requireModifierRefreshContext(player);
        UUID playerId = player.func_110124_au();
        if (ManaEvaluationGuard.isEvaluating(playerId)) {
            throw new IllegalStateException(
                    "JAWMS modifier cache cannot be refreshed during provider evaluation."
            );
        }
        return playerId;
    }

    /**
     * Generation is 1 for a player with no cache and otherwise one more than before, so 4 becomes
     * 5; the new cache also starts with no stored evaluations.
     */
    private void advanceGeneration(EntityPlayer player, UUID playerId) {
        PlayerCache old = playerCaches.get(playerId);
        long generation = old == null ? 1L : old.generation + 1L;
        // A rules revision of -1 never matches, so the next evaluation starts a fresh cache.
        playerCaches.put(playerId, new PlayerCache(currentTick(player), -1L, generation));
    }

    /**
     * Shared checks for item and contextual registration, in this order: frozen, null ID, null
     * provider.
     */
    private void requireRegistration(ResourceLocation id, Object provider) {
        if (frozen) {
            throw new IllegalStateException("JAWMS modifier-provider registration is frozen.");
        }
        if (id == null) {
            throw new NullPointerException("providerId");
        }
        if (provider == null) {
            throw new NullPointerException("provider");
        }
    }

    /**
     * IDs are unique across all registration kinds, so an item provider and a contextual provider
     * cannot share one.
     */
    private void put(ResourceLocation id, Registration registration) {
        if (registrations.containsKey(id)) {
            throw new IllegalArgumentException(
                    "Duplicate JAWMS modifier-provider ID: " + id);
        }
        registrations.put(id, registration);
    }

    /**
     * Reuses the player's cache only when both the tick and the rules revision match; otherwise it
     * stores a new empty cache and keeps the old generation, or 0 for a first cache. For example,
     * a cache built at tick 100 with revision 3 serves every call at tick 100 with revision 3, but
     * a call at tick 101 or with revision 4 starts empty.
     */
    private PlayerCache cache(EntityPlayer player, GameplayRules rules) {
        UUID id = player.func_110124_au();
        long tick = currentTick(player);
        PlayerCache cache = playerCaches.get(id);
        if (cache == null
                || cache.tick != tick
                || cache.rulesRevision != rules.getRevision()) {
            long generation = cache == null ? 0L : cache.generation;
            cache = new PlayerCache(tick, rules.getRevision(), generation);
            playerCaches.put(id, cache);
        }
        return cache;
    }

    /**
     * Runs the provider inside a guard scope for the player and maps the outcome: null becomes
     * INVALID with NULL_RESULT, a contribution that ManaProfileResolver rejects becomes INVALID
     * with INVALID_RESULT, anything else goes through accepted, and any RuntimeException becomes
     * FAILED.
     */
    private CachedEvaluation evaluateItemProvider(
            EntityPlayer player,
            ManaItemContext context,
            ItemRegistration registration
    ) {
        try (ManaEvaluationGuard.Scope ignored =
                ManaEvaluationGuard.begin(player.func_110124_au())) {
            ManaContribution contribution =
                    registration.provider.getContribution(player, context);
            if (contribution == null) {
                // Diagnostics inside the try run while the guard scope is still open.
                diagnostic(
                        player,
                        registration.id,
                        "item",
                        context.toString(),
                        null
                );
                return CachedEvaluation.invalid(ManaContributionFailure.NULL_RESULT);
            }
            try {
                ManaProfileResolver.validateContribution(contribution);
            } catch (RuntimeException exception) {
                diagnostic(
                        player,
                        registration.id,
                        "item",
                        context.toString(),
                        exception
                );
                return CachedEvaluation.invalid(ManaContributionFailure.INVALID_RESULT);
            }
            return CachedEvaluation.accepted(contribution);
        } catch (RuntimeException exception) {
            diagnostic(
                    player,
                    registration.id,
                    "item",
                    context.toString(),
                    exception
            );
            return CachedEvaluation.failed();
        }
    }

    /**
     * Uses the same mapping as evaluateItemProvider, but puts "player" in the diagnostic key in
     * place of the item context, so the failures of one contextual provider for one player share a
     * key per failure class.
     */
    private CachedEvaluation evaluateContextualProvider(
            EntityPlayer player,
            ContextualRegistration registration
    ) {
        try (ManaEvaluationGuard.Scope ignored =
                ManaEvaluationGuard.begin(player.func_110124_au())) {
            ManaContribution contribution =
                    registration.provider.getContribution(player);
            if (contribution == null) {
                diagnostic(
                        player,
                        registration.id,
                        "contextual",
                        "player",
                        null
                );
                return CachedEvaluation.invalid(ManaContributionFailure.NULL_RESULT);
            }
            try {
                ManaProfileResolver.validateContribution(contribution);
            } catch (RuntimeException exception) {
                diagnostic(
                        player,
                        registration.id,
                        "contextual",
                        "player",
                        exception
                );
                return CachedEvaluation.invalid(ManaContributionFailure.INVALID_RESULT);
            }
            return CachedEvaluation.accepted(contribution);
        } catch (RuntimeException exception) {
            diagnostic(
                    player,
                    registration.id,
                    "contextual",
                    "player",
                    exception
            );
            return CachedEvaluation.failed();
        }
    }

    /**
     * Keeps contributions in record order and drops every other disposition, including EMPTY,
     * whose contribution is null.
     */
    private static List<ManaContribution> acceptedContributions(
            List<ContributionEvaluationRecord> records
    ) {
        List<ManaContribution> result = new ArrayList<>();
        for (ContributionEvaluationRecord record : records) {
            if (record.getDisposition() == ManaContributionDisposition.APPLIED) {
                result.add(record.getContribution());
            }
        }
        return result;
    }

    /**
     * Logs a warning at most once per DIAGNOSTIC_INTERVAL_TICKS for each key; the key joins the
     * player UUID, provider ID, type, context and the exception class name, or "null" when the
     * provider returned null.
     */
    private void diagnostic(
            EntityPlayer player,
            ResourceLocation id,
            String type,
            String context,
            RuntimeException exception
    ) {
        long tick = currentTick(player);
        String key = player.func_110124_au() + "|"
                + id + "|" + type + "|" + context + "|"
                + (exception == null ? "null" : exception.getClass().getName());
        Long last = lastDiagnostics.get(key);
        // Suppresses a warning only when the tick is at or after the last logged one and less than
        // 1200 ticks later. With last at 1000, tick 2199 is suppressed and 2200 logs; tick 900
        // also logs, because the tick went backwards.
        if (last != null && tick >= last && tick - last < DIAGNOSTIC_INTERVAL_TICKS) {
            return;
        }
        // The stored tick changes only when a warning is actually logged, so suppressed repeats do
        // not stretch the quiet window.
        lastDiagnostics.put(key, tick);
        diagnosticEmissions++;
        String message = "Ignored JAWMS modifier-provider result: providerId="
                + id + ", type=" + type
                + ", player=" + player.func_110124_au()
                + ", context=" + context + ".";
        if (exception == null) {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(message + " Provider returned null.");
        } else {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(message, exception);
        }
    }

    /**
     * Every cache and diagnostic tick comparison in this class uses this value.
     */
    private static long currentTick(EntityPlayer player) {
        return player.field_70170_p.func_82737_E();
    }

    /**
     * Counts the distinct diagnostic keys held; the count shrinks only through remove or
     * clearRuntimeState.
     */
    synchronized int diagnosticEntryCount() {
        return lastDiagnostics.size();
    }

    synchronized long diagnosticEmissionCount() {
        return diagnosticEmissions;
    }

    /**
     * Rejects null for either argument with one shared message; evaluateItemRecords checks the
     * item context separately.
     */
    private static void requireEvaluationArguments(EntityPlayer player, GameplayRules rules) {
        if (player == null || rules == null) {
            throw new NullPointerException("player and rules must not be null");
        }
    }

    /**
     * Base type that holds the provider ID; the concrete subclass decides which evaluation loop
     * picks up the registration.
     */
    private static abstract class Registration {
        final ResourceLocation id;

        private Registration(ResourceLocation id) {
            this.id = id;
        }
    }

    private static final class ItemRegistration extends Registration {
        private final Item item;
        private final IItemManaModifierProvider provider;

        private ItemRegistration(
                ResourceLocation id,
                Item item,
                IItemManaModifierProvider provider
        ) {
            super(id);
            this.item = item;
            this.provider = provider;
        }
    }

    private static final class ContextualRegistration extends Registration {
        private final IContextualManaModifierProvider provider;

        private ContextualRegistration(
                ResourceLocation id,
                IContextualManaModifierProvider provider
        ) {
            super(id);
            this.provider = provider;
        }
    }

    private static final class ReadinessRegistration extends Registration {
        private final ManaFirstAcceptanceVerifier verifier;

        private ReadinessRegistration(
                ResourceLocation id,
                ManaFirstAcceptanceVerifier verifier
        ) {
            super(id);
            this.verifier = verifier;
        }
    }

    /**
     * Holds the evaluations for one tick and one rules revision; generation is carried over when
     * the cache is rebuilt and is increased only by refreshes.
     */
    private static final class PlayerCache {
        private final long tick;
        private final long rulesRevision;
        private final long generation;
        private final Map<CacheKey, CachedEvaluation> values = new HashMap<>();

        private PlayerCache(long tick, long rulesRevision, long generation) {
            this.tick = tick;
            this.rulesRevision = rulesRevision;
            this.generation = generation;
        }
    }

    /**
     * Outcome stored for one cache key; contribution is non-null only when the disposition is
     * APPLIED.
     */
    private static final class CachedEvaluation {
        private final ManaContributionDisposition disposition;
        private final ManaContributionFailure failure;
        private final ManaContribution contribution;

        private CachedEvaluation(
                ManaContributionDisposition disposition,
                ManaContributionFailure failure,
                ManaContribution contribution
        ) {
            this.disposition = disposition;
            this.failure = failure;
            this.contribution = contribution;
        }

        /**
         * Separates a valid but empty contribution, stored as EMPTY with no contribution kept,
         * from a non-empty one, stored as APPLIED.
         */
        private static CachedEvaluation accepted(ManaContribution contribution) {
            return contribution.isEmpty()
                    ? new CachedEvaluation(
                    ManaContributionDisposition.EMPTY,
                    ManaContributionFailure.NONE,
                    null)
                    : new CachedEvaluation(
                    ManaContributionDisposition.APPLIED,
                    ManaContributionFailure.NONE,
                    contribution);
        }

        private static CachedEvaluation invalid(ManaContributionFailure failure) {
            return new CachedEvaluation(ManaContributionDisposition.INVALID, failure, null);
        }

        private static CachedEvaluation failed() {
            return new CachedEvaluation(
                    ManaContributionDisposition.FAILED,
                    ManaContributionFailure.PROVIDER_EXCEPTION,
                    null
            );
        }
    }

    /**
     * Key into PlayerCache.values. Contextual keys use a null category, index -1 and a null stack,
     * while item keys always carry a fingerprint, so the two kinds never compare equal.
     */
    private static final class CacheKey {
        private final ResourceLocation providerId;
        private final Object slotCategory;
        private final int slotIndex;
        private final StackFingerprint stack;

        private CacheKey(
                ResourceLocation providerId,
                Object slotCategory,
                int slotIndex,
                StackFingerprint stack
        ) {
            this.providerId = providerId;
            this.slotCategory = slotCategory;
            this.slotIndex = slotIndex;
            this.stack = stack;
        }

        private static CacheKey contextual(ResourceLocation providerId) {
            return new CacheKey(providerId, null, -1, null);
        }

        private static CacheKey item(
                ResourceLocation providerId,
                ManaItemContext context,
                StackFingerprint stack
        ) {
            return new CacheKey(
                    providerId,
                    context.getSlotCategory(),
                    context.getSlotIndex(),
                    stack);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CacheKey)) {
                return false;
            }
            CacheKey that = (CacheKey) other;
            // providerId is compared directly because both factories receive a registered,
            // non-null ID; the fields that can be null go through Objects.equals.
            return slotIndex == that.slotIndex
                    && providerId.equals(that.providerId)
                    && Objects.equals(slotCategory, that.slotCategory)
                    && Objects.equals(stack, that.stack);
        }

        @Override
        public int hashCode() {
            return Objects.hash(providerId, slotCategory, slotIndex, stack);
        }
    }

    /**
     * Captures the stack's item, metadata, count and tag at evaluation time, so a change to any of
     * them produces a different cache key.
     */
    private static final class StackFingerprint {
        private final Item item;
        private final int metadata;
        private final int count;
        private final NBTTagCompound tag;

        private StackFingerprint(Item item, int metadata, int count, NBTTagCompound tag) {
            this.item = item;
            this.metadata = metadata;
            this.count = count;
            this.tag = tag;
        }

        private static StackFingerprint of(ItemStack stack) {
            return new StackFingerprint(
                    stack.func_77973_b(),
                    stack.func_77960_j(),
                    stack.func_190916_E(),
                    stack.func_77942_o() ? stack.func_77978_p().func_74737_b() : null);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof StackFingerprint)) {
                return false;
            }
            StackFingerprint that = (StackFingerprint) other;
            // Items are compared by reference, which matches the identity hash code below, so
            // equal fingerprints always hash alike.
            return item == that.item
                    && metadata == that.metadata
                    && count == that.count
                    && Objects.equals(tag, that.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(item), metadata, count, tag);
        }
    }
}
