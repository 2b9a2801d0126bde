/*
 * Keeps one Demonic Seal policy per player UUID, side flag and hand in a static map that is
 * guarded by the class lock. capture always builds a new policy from the rules and from whether
 * the hunger-casting charm artefact is active, and overwrites any stored one. captureIfAbsent
 * returns the stored policy if there is one, so every later lookup sees the first policy captured.
 * get never returns null: a missing entry yields an inactive policy. suspend removes an entry and
 * returns an action that restores exactly what was stored, while the clear methods drop entries by
 * hand, by player and side, or every remote entry.
 */
package com.veldemex.jawms.internal.integration.wizardry.payment;

import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.item.ItemArtefact;
import electroblob.wizardry.registry.WizardryItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;

/**
 * Keeps the captured Demonic Seal policy per player, side and hand.
 */
public final class CastPaymentContextManager {

    /**
     * Client and server copies of the same player hold separate entries, and so do the main hand
     * and the off hand. Every read and write goes through a synchronized static method or through
     * the lock taken inside the suspend restore action.
     */
    private static final Map<Key, DemonicSealPolicy> CONTEXTS =
            new HashMap<Key, DemonicSealPolicy>();

    private CastPaymentContextManager() {}

    public static synchronized DemonicSealPolicy capture(EntityPlayer player,
                                                         EnumHand hand,
                                                         WizardryIntegrationRules rules) {
        // The public overload reads the seal state from the player itself. The package-private
        // overload takes that state as a parameter, so it can be called without a live player.
        return capture(player.func_110124_au(), player.field_70170_p.field_72995_K,
                hand, rules, isSealActive(player));
    }

    static synchronized DemonicSealPolicy capture(UUID playerId, boolean remote,
                                                  EnumHand hand,
                                                  WizardryIntegrationRules rules,
                                                  boolean sealActive) {
        Key key = new Key(playerId, remote, hand);
        DemonicSealPolicy policy = DemonicSealPolicy.capture(rules, sealActive);
        CONTEXTS.put(key, policy);
        return policy;
    }

    public static synchronized DemonicSealPolicy captureIfAbsent(
            EntityPlayer player, EnumHand hand, WizardryIntegrationRules rules) {
        // The map is checked before isSealActive runs, so an existing entry is returned without
        // querying the artefact. key() throws if the player or hand is null.
        DemonicSealPolicy existing = CONTEXTS.get(key(player, hand));
        if (existing != null) return existing;
        return captureIfAbsent(player.func_110124_au(), player.field_70170_p.field_72995_K,
                hand, rules, isSealActive(player));
    }

    static synchronized DemonicSealPolicy captureIfAbsent(
            UUID playerId, boolean remote, EnumHand hand,
            WizardryIntegrationRules rules, boolean sealActive) {
        Key key = new Key(playerId, remote, hand);
        // The check is repeated here because this overload can also be called directly.
        DemonicSealPolicy existing = CONTEXTS.get(key);
        return existing == null
                ? capture(playerId, remote, hand, rules, sealActive)
                : existing;
    }

    public static synchronized boolean has(EntityPlayer player, EnumHand hand) {
        return CONTEXTS.containsKey(key(player, hand));
    }

    public static synchronized DemonicSealPolicy get(EntityPlayer player, EnumHand hand) {
        DemonicSealPolicy policy = CONTEXTS.get(key(player, hand));
        // An absent entry maps to an inactive policy, so callers cannot tell absence apart without
        // calling has.
        return policy == null ? DemonicSealPolicy.inactive() : policy;
    }

    /** Removes the current context and returns an action that restores it. */
    public static synchronized Runnable suspend(EntityPlayer player, EnumHand hand) {
        Key key = key(player, hand);
        // previous is null when nothing was stored, and the restore action uses that case to
        // decide what to do.
        DemonicSealPolicy previous = CONTEXTS.remove(key);
        return () -> {
            // The restore action can run after suspend has returned, so it takes the class lock
            // itself. If nothing was stored, it removes any policy captured in the meantime, so
            // the key ends in the state it was in before suspend.
            synchronized (CastPaymentContextManager.class) {
                if (previous == null) CONTEXTS.remove(key);
                else CONTEXTS.put(key, previous);
            }
        };
    }

    public static synchronized void clear(EntityPlayer player, EnumHand hand) {
        CONTEXTS.remove(key(player, hand));
    }

    public static synchronized void clearAll(EntityPlayer player) {
        UUID id = player.func_110124_au();
        boolean remote = player.field_70170_p.field_72995_K;
        // Only entries for the same side are removed: clearing a server-side player leaves the
        // client-side entries for that UUID.
        CONTEXTS.keySet().removeIf(key ->
                key.playerId.equals(id) && key.remote == remote);
    }

    public static synchronized void clearClientSide() {
        // Removes every remote entry, whatever the player or hand.
        CONTEXTS.keySet().removeIf(key -> key.remote);
    }

    public static synchronized String describe(EntityPlayer player, EnumHand hand) {
        DemonicSealPolicy policy = CONTEXTS.get(key(player, hand));
        if (policy == null) return "none";
        return "active=" + policy.isActive()
                + ", revision=" + policy.getRulesRevision()
                + ", manaPerHunger=" + policy.getManaPerHunger()
                + ", minimumHunger=" + policy.getMinimumHunger()
                + ", allowContinuous=" + policy.isContinuousAllowed();
    }

    private static boolean isSealActive(EntityPlayer player) {
        // The instanceof test is false when the registry field is null or is not an ItemArtefact,
        // and in that case the seal counts as inactive.
        return WizardryItems.charm_hunger_casting instanceof ItemArtefact
                && ItemArtefact.isArtefactActive(player, WizardryItems.charm_hunger_casting);
    }

    private static Key key(EntityPlayer player, EnumHand hand) {
        // Null is rejected here with a message, before any Key is built.
        if (player == null || hand == null) {
            throw new NullPointerException("player and hand must not be null");
        }
        return new Key(player.func_110124_au(), player.field_70170_p.field_72995_K, hand);
    }

    /**
     * A value key over UUID, side flag and hand, with hashCode built from the same three fields
     * that equals compares.
     */
    private static final class Key {
        private final UUID playerId;
        private final boolean remote;
        private final EnumHand hand;

        private Key(UUID playerId, boolean remote, EnumHand hand) {
            this.playerId = playerId;
            this.remote = remote;
            this.hand = hand;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof Key)) return false;
            Key other = (Key) value;
            return remote == other.remote
                    && playerId.equals(other.playerId)
                    && hand == other.hand;
        }

        @Override
        public int hashCode() {
            return Objects.hash(playerId, remote, hand);
        }
    }
}
