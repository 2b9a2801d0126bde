/*
 * Holds cast-cost participants by namespaced id in one shared instance, sorted by the id's string
 * form so snapshot returns them in a fixed order that sets the coordinator's preparation order.
 * Registration rejects a frozen registry, duplicate ids, and ids not matching the lowercase
 * namespace:path pattern, with every method synchronized on the instance.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.api.ICastCostParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.util.ResourceLocation;

public final class CastCostRegistry {
    private static final CastCostRegistry INSTANCE = new CastCostRegistry();
    /**
     * Sorting by the full string gives alphabetical order, for example "alpha:x" before "beta:a".
     */
    private final Map<ResourceLocation, Entry> entries =
        new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
    private boolean frozen;

    CastCostRegistry() {}
    public static CastCostRegistry instance() { return INSTANCE; }

    public synchronized void register(ResourceLocation id, ICastCostParticipant participant) {
        Objects.requireNonNull(id, "participantId");
        Objects.requireNonNull(participant, "participant");
        // The format check comes before the frozen check, so a malformed id gets
        // IllegalArgumentException even after freeze.
        if (!id.toString().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid namespaced cast-cost participant ID.");
        if (frozen) throw new IllegalStateException("Cast-cost registration is frozen.");
        if (entries.containsKey(id)) throw new IllegalArgumentException("Duplicate participant: " + id);
        entries.put(id, new Entry(id, participant));
    }

    public synchronized void freeze() { frozen = true; }
    public synchronized boolean isEmpty() { return entries.isEmpty(); }
    /**
     * A copy taken under the lock, so an attempt iterates a fixed list even if another thread
     * registers meanwhile.
     */
    synchronized List<Entry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    static final class Entry {
        final ResourceLocation id; final ICastCostParticipant participant;
        Entry(ResourceLocation id, ICastCostParticipant participant) {
            this.id = id; this.participant = participant; }
    }
}
