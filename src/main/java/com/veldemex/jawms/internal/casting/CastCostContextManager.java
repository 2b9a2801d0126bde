/*
 * Keeps, per player UUID, remote flag and hand, the per-second cost accepted for the spell being
 * cast plus an optional breakdown of how it was derived. captureOrGet records a cost the first
 * time for a spell and returns the stored one on later calls while the spell id is unchanged, so a
 * recalculated cost never replaces it; acceptedCost reads it back and throws if none exists for
 * that spell. suspend, the clear methods and describe manage and inspect entries. Every method
 * synchronizes on the class, as does the restore action from suspend, so the plain HashMap is only
 * touched under that lock.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.api.CastAttemptContext;

import electroblob.wizardry.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public final class CastCostContextManager {
    /**
     * Entries stay until cleared, suspended or overwritten by a capture for a different spell on
     * the same key.
     */
    private static final Map<Key, Context> CONTEXTS = new HashMap<>();

    private CastCostContextManager() {
    }

    public static synchronized int captureOrGet(EntityPlayer player, EnumHand hand,
                                               Spell spell, int calculatedCost) {
        // NaN marks the breakdown as not provided, so a later capture with a finite base can fill
        // it in without changing the cost.
        return captureOrGet(player, hand, spell, calculatedCost,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    public static synchronized int captureOrGet(EntityPlayer player, EnumHand hand,
                                               Spell spell, int calculatedCost,
                                               double configuredBase,
                                               double contextualFactor,
                                               double profileMultiplier,
                                               double efficiencyPoints,
                                               double scale) {
        return captureOrGet(player.func_110124_au(), player.field_70170_p.field_72995_K, hand,
                spell.getRegistryName(), calculatedCost, configuredBase,
                contextualFactor, profileMultiplier, efficiencyPoints, scale);
    }

    /**
     * Defaults the profile multiplier to 1.0 and otherwise forwards unchanged.
     */
    static synchronized int captureOrGet(UUID playerId, boolean remote, EnumHand hand,
                                         ResourceLocation spellId, int calculatedCost,
                                         double configuredBase,
                                         double contextualFactor,
                                         double efficiencyPoints,
                                         double scale) {
        return captureOrGet(playerId, remote, hand, spellId, calculatedCost,
                configuredBase, contextualFactor, 1.0D, efficiencyPoints, scale);
    }

    static synchronized int captureOrGet(UUID playerId, boolean remote, EnumHand hand,
                                         ResourceLocation spellId, int calculatedCost,
                                         double configuredBase,
                                         double contextualFactor,
                                         double profileMultiplier,
                                         double efficiencyPoints,
                                         double scale) {
        Key key = new Key(playerId, remote, hand);
        Context existing = CONTEXTS.get(key);
        // For the same spell the stored cost wins and calculatedCost is ignored, e.g. stored 12
        // then called with 15 returns 12.
        if (existing != null && Objects.equals(existing.spellId, spellId)) {
            // Keep the accepted cost, but fill in the breakdown if it was captured without one.
            if (!Double.isFinite(existing.configuredBase) && Double.isFinite(configuredBase)) {
                // The breakdown comes entirely from this call while perSecondCost stays the stored
                // value.
                CONTEXTS.put(key, new Context(spellId, existing.perSecondCost,
                        configuredBase, contextualFactor, profileMultiplier,
                        efficiencyPoints, scale));
            }
            return existing.perSecondCost;
        }

        // No entry, or one for another spell: this call's cost and breakdown overwrite it.
        CONTEXTS.put(key, new Context(spellId, calculatedCost, configuredBase,
                contextualFactor, profileMultiplier, efficiencyPoints, scale));
        return calculatedCost;
    }

    /**
     * Throws IllegalStateException instead of recomputing when no cost was captured for this spell
     * on the key.
     */
    public static synchronized CastAttemptContext.AcceptedCost acceptedCost(EntityPlayer player,
                                                         EnumHand hand, Spell spell) {
        Context context = CONTEXTS.get(new Key(player.func_110124_au(),
                player.field_70170_p.field_72995_K, hand));
        if (context == null || !Objects.equals(context.spellId, spell.getRegistryName()))
            throw new IllegalStateException("No accepted cast cost for the owning spell.");
        return new CastAttemptContext.AcceptedCost(context.perSecondCost, context.configuredBase,
                context.contextualFactor, context.profileMultiplier,
                context.efficiencyPoints, context.scale);
    }

    // Removes the context and returns an action that restores it.
    static synchronized Runnable suspend(EntityPlayer player, EnumHand hand) {
        Key key = new Key(player.func_110124_au(), player.field_70170_p.field_72995_K, hand);
        Context previous = CONTEXTS.remove(key);
        // Restoring puts back the earlier entry, or removes the key if there was none, so anything
        // captured while suspended is overwritten or dropped.
        return () -> { synchronized (CastCostContextManager.class) {
            if (previous == null) CONTEXTS.remove(key); else CONTEXTS.put(key, previous);
        }};
    }

    public static synchronized void clear(EntityPlayer player, EnumHand hand) {
        clear(player.func_110124_au(), player.field_70170_p.field_72995_K, hand);
    }

    static synchronized void clear(UUID playerId, boolean remote, EnumHand hand) {
        CONTEXTS.remove(new Key(playerId, remote, hand));
    }

    public static synchronized void clearAll(EntityPlayer player) {
        UUID id = player.func_110124_au();
        boolean remote = player.field_70170_p.field_72995_K;
        // Removes entries for both hands, but only on the side the player's world currently
        // reports.
        CONTEXTS.keySet().removeIf(k -> k.playerId.equals(id) && k.remote == remote);
    }

    public static synchronized void clearClientSide() {
        // Drops every remote entry for all players and leaves non-remote ones.
        CONTEXTS.keySet().removeIf(k -> k.remote);
    }

    /**
     * Returns "none" without an entry; an absent breakdown prints as NaN.
     */
    public static synchronized String describe(EntityPlayer player, EnumHand hand) {
        Context c = CONTEXTS.get(new Key(player.func_110124_au(), player.field_70170_p.field_72995_K, hand));
        if (c == null) return "none";
        return "spell=" + c.spellId
                + ", base=" + c.configuredBase
                + ", factor=" + c.contextualFactor
                + ", profileMultiplier=" + c.profileMultiplier
                + ", points=" + c.efficiencyPoints
                + ", scale=" + c.scale
                + ", perSecondCost=" + c.perSecondCost;
    }

    /**
     * Equal when UUID, remote flag and hand all match, so a fresh Key built from the same player
     * finds the stored entry.
     */
    private static final class Key {
        private final UUID playerId; private final boolean remote; private final EnumHand hand;
        private Key(UUID playerId, boolean remote, EnumHand hand) { this.playerId = playerId; this.remote = remote; this.hand = hand; }
        @Override public boolean equals(Object value) { if (this == value) return true; if (!(value instanceof Key)) return false; Key other = (Key) value; return remote == other.remote && playerId.equals(other.playerId) && hand == other.hand; }
        @Override public int hashCode() { return Objects.hash(playerId, remote, hand); }
    }

    /**
     * Immutable; captureOrGet replaces the whole Context rather than editing it.
     */
    private static final class Context {
        private final ResourceLocation spellId; private final int perSecondCost;
        private final double configuredBase; private final double contextualFactor;
        private final double profileMultiplier;
        private final double efficiencyPoints; private final double scale;
        private Context(ResourceLocation spellId, int perSecondCost,
                        double configuredBase, double contextualFactor,
                        double profileMultiplier,
                        double efficiencyPoints, double scale) {
            this.spellId = spellId; this.perSecondCost = perSecondCost;
            this.configuredBase = configuredBase; this.contextualFactor = contextualFactor;
            this.profileMultiplier = profileMultiplier;
            this.efficiencyPoints = efficiencyPoints;
            this.scale = scale;
        }
    }
}
