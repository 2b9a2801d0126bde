package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;

/**
 * Holds one player's managed-profile coverage for a logical snapshot.
 *
 * <p>Each eligible provider has a slot in insertion order. A slot gets one generation token for
 * the first context that asks for it; publications advance the slot's revision, while
 * {@link #suspend(ResourceLocation, Object, ManaProfileGeneration, long)} withdraws the current
 * contribution and keeps the revision history. Retiring the snapshot clears all slots.</p>
 */
final class ManaReadiness {
    /**
     * 100 logical server ticks, which is 5 seconds at the standard 20 ticks per second.
     */
    private static final int DEADLINE_TICKS = 100;

    /** Lifecycle stage a readiness snapshot belongs to. */
    enum Lifecycle {
        LOGIN,
        RESPAWN,
        END_RETURN,
        DIMENSION_TRANSFER,
        TRANSFER_RECOVERY
    }

    /** The logical-snapshot identity sent with every readiness notification. */
    final UUID identity = UUID.randomUUID();
    /**
     * Insertion order fixes the order of missing() and eligibleProviders().
     */
    private final Map<ResourceLocation, Slot> slots = new LinkedHashMap<
            ResourceLocation, Slot>();
    private final int startTick;
    private long publicationVersion;
    private ManaProfileReadiness phase;
    private boolean retired;
    Lifecycle lifecycle = Lifecycle.LOGIN;
    WorldServer world;
    boolean bound;
    boolean complete;

    /**
     * Creates a slot for every eligible provider.
     *
     * @param eligible registered providers selected for this subject
     * @param tick logical server tick at which the request began
     * @param hasAcceptedProfile whether the subject already has an accepted profile
     */
    ManaReadiness(Set<ResourceLocation> eligible, int tick, boolean hasAcceptedProfile) {
        startTick = tick;
        // A subject with an accepted profile starts READY and is not held. Any other subject
        // starts PENDING.
        phase = hasAcceptedProfile ? ManaProfileReadiness.READY : ManaProfileReadiness.PENDING;
        applyPolicy(eligible);
    }

    /**
     * Makes the slots match the eligible provider set, dropping missing providers and adding new
     * ones. Does nothing once retired.
     */
    void applyPolicy(Set<ResourceLocation> eligible) {
        if (retired) {
            return;
        }
        // Existing slots keep their context, token and revision, and new ids are appended at the
        // end. For example, slots {a, b} with eligible {b, c} drop a and add c, and
        // publicationVersion rises by one for the whole call.
        boolean changed = slots.keySet().retainAll(eligible);
        for (ResourceLocation id : eligible) {
            if (!slots.containsKey(id)) {
                slots.put(id, new Slot());
                changed = true;
            }
        }
        if (changed) {
            ++publicationVersion;
        }
    }

    /** Returns a counter advanced whenever the slot set or a recorded contribution changes. */
    long publicationVersion() {
        return publicationVersion;
    }

    ManaProfileReadiness phase() {
        return phase;
    }

    boolean held() {
        return phase != ManaProfileReadiness.READY;
    }

    /**
     * Includes suspended slots, because suspend clears the contribution.
     */
    List<ResourceLocation> missing() {
        List<ResourceLocation> missing = new ArrayList<ResourceLocation>();
        slots.forEach((id, slot) -> {
            if (slot.contribution == null) {
                missing.add(id);
            }
        });
        return missing;
    }

    /**
     * Only PENDING times out. For example, a start at tick 40 is elapsed from tick 140 on.
     */
    boolean deadlineElapsed(int tick) {
        return phase == ManaProfileReadiness.PENDING && elapsedTicks(tick) >= DEADLINE_TICKS;
    }

    /**
     * Negative if tick is before the start tick.
     */
    int elapsedTicks(int tick) {
        return tick - startTick;
    }

    void unavailable() {
        phase = ManaProfileReadiness.UNAVAILABLE;
    }

    void accept() {
        phase = ManaProfileReadiness.READY;
    }

    /**
     * After this, publish and suspend return STALE_GENERATION, applyPolicy does nothing and
     * hasEligibleProvider is false.
     */
    void retire() {
        unavailable();
        retired = true;
        slots.clear();
    }

    boolean isRetired() {
        return retired;
    }

    boolean hasEligibleProvider() {
        return !slots.isEmpty();
    }

    ManaContribution contribution(ResourceLocation id) {
        Slot slot = slots.get(id);
        return slot == null ? null : slot.contribution;
    }

    /** Returns the eligible providers of this snapshot. */
    Set<ResourceLocation> eligibleProviders() {
        return Collections.unmodifiableSet(slots.keySet());
    }

    /**
     * The id must have a slot; an unknown id throws NullPointerException.
     */
    Publication recordedPublication(ResourceLocation id) {
        Slot slot = slots.get(id);
        return new Publication(slot.token, slot.revision, slot.contribution);
    }

    /** Stores and returns one opaque token per registry slot and accepted manager context. */
    Optional<ManaProfileGeneration> generation(ResourceLocation id, Object context,
                                               Supplier<ManaProfileGeneration> create) {
        // The first non-null context claims the slot and the token is created once. That same
        // context, compared by identity, always gets the same token, and any other context gets
        // empty.
        Slot slot = slots.get(id);
        if (slot == null || context == null) {
            return Optional.empty();
        }
        if (slot.context == null) {
            slot.context = context;
            slot.token = create.get();
        }
        return slot.context == context ? Optional.<ManaProfileGeneration>of(slot.token)
                : Optional.<ManaProfileGeneration>empty();
    }

    /**
     * Validates identity and the expected revision, then records the contribution and advances
     * the slot's revision.
     */
    ManaContributionPublicationResult publish(ResourceLocation id, Object context,
                                              ManaProfileGeneration token,
                                              ManaContribution contribution,
                                              boolean initial, long expected) {
        // The order of these checks decides which status is reported when several apply.
        if (retired) {
            return rejection(ManaContributionPublicationStatus.STALE_GENERATION);
        }
        Slot slot = slots.get(id);
        if (slot == null) {
            return rejection(ManaContributionPublicationStatus.INAPPLICABLE);
        }
        if (!slot.matches(context, token)) {
            return rejection(ManaContributionPublicationStatus.STALE_GENERATION);
        }
        // Only revision 0 accepts an initial publication, which makes it 1. An update must then
        // pass expected equal to the current revision, so 1 leads to 2.
        if (initial && slot.revision != 0) {
            return rejection(ManaContributionPublicationStatus.ALREADY_COMPLETED);
        }
        if (!initial && slot.revision == 0) {
            return rejection(ManaContributionPublicationStatus.INITIAL_REQUIRED);
        }
        if (!initial && slot.revision != expected) {
            return rejection(ManaContributionPublicationStatus.REVISION_MISMATCH);
        }
        // On overflow this throws before any field changes.
        long revision = Math.incrementExact(slot.revision);
        slot.contribution = contribution;
        slot.revision = revision;
        ++publicationVersion;
        return receipt(initial ? ManaContributionPublicationStatus.INITIAL_RECORDED
                : ManaContributionPublicationStatus.UPDATE_RECORDED, revision);
    }

    /** Checks whether a token matches the current provider slot without changing it. */
    boolean matchesPublication(ResourceLocation id, Object context,
                               ManaProfileGeneration token) {
        Slot slot = slots.get(id);
        return !retired && slot != null && slot.matches(context, token);
    }

    /**
     * Withdraws the current published contribution while readiness is held. A later
     * {@link #publish(ResourceLocation, Object, ManaProfileGeneration, ManaContribution, boolean,
     * long)} re-establishes it as an ordinary update.
     */
    ManaContributionPublicationResult suspend(ResourceLocation id, Object context,
                                              ManaProfileGeneration token,
                                              long expected) {
        // A null context is rejected before the slot is looked up, so even an unknown id reports
        // STALE_GENERATION.
        if (retired || context == null) {
            return rejection(ManaContributionPublicationStatus.STALE_GENERATION);
        }
        Slot slot = slots.get(id);
        if (slot == null) {
            return rejection(ManaContributionPublicationStatus.INAPPLICABLE);
        }
        if (!slot.matches(context, token)) {
            return rejection(ManaContributionPublicationStatus.STALE_GENERATION);
        }
        // Once accepted, contributions can no longer be withdrawn.
        if (!held()) {
            return rejection(ManaContributionPublicationStatus.ALREADY_ACCEPTED);
        }
        if (slot.revision == 0) {
            return rejection(ManaContributionPublicationStatus.INITIAL_REQUIRED);
        }
        if (slot.revision != expected) {
            return rejection(ManaContributionPublicationStatus.REVISION_MISMATCH);
        }
        // An already suspended slot is left unchanged. For example, revision 3 becomes 4, and
        // repeating with expected 4 returns SUSPENDED at 4 again.
        if (slot.contribution != null) {
            slot.revision = Math.incrementExact(slot.revision);
            slot.contribution = null;
            ++publicationVersion;
        }
        return receipt(ManaContributionPublicationStatus.SUSPENDED, slot.revision);
    }

    private static ManaContributionPublicationResult receipt(
            ManaContributionPublicationStatus status, long revision) {
        return new ManaContributionPublicationResult(status, OptionalLong.of(revision));
    }

    static ManaContributionPublicationResult rejection(ManaContributionPublicationStatus status) {
        return new ManaContributionPublicationResult(status, OptionalLong.empty());
    }

    /** Snapshot of a slot's token, revision and recorded contribution. */
    static final class Publication {
        final ManaProfileGeneration token;
        final long revision;
        final ManaContribution contribution;

        private Publication(ManaProfileGeneration token, long revision,
                            ManaContribution contribution) {
            this.token = token;
            this.revision = revision;
            this.contribution = contribution;
        }
    }

    private static final class Slot {
        // Compared by identity against the context of later publications.
        private Object context;
        private ManaProfileGeneration token;
        private ManaContribution contribution;
        private long revision;

        private boolean matches(Object publicationContext, ManaProfileGeneration generation) {
            // A null publication context never matches, so an unclaimed slot, with both fields
            // null, accepts nothing.
            return publicationContext != null && context == publicationContext && token == generation;
        }
    }
}
