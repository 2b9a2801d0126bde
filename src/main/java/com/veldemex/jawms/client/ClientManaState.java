/*
 * Keeps the client's copy of the mana state and decides which incoming updates may change it. The
 * readiness and legacy checks bind to the handler an update came from, and a new handler wipes all
 * tracking. Managed readiness messages hold the view empty or release it, based on their
 * generation and sequence. accept stores values only for a newer revision and publishes a snapshot
 * that snapshot() returns only to the same connection.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawms.api.client.ClientManaSnapshot;
import com.veldemex.jawms.internal.casting.CastCostContextManager;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.mana.ManaReadinessMessage;

import electroblob.wizardry.constants.Element;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/** Server-authoritative mana snapshot stored only on the client. */
public final class ClientManaState {
    /** Connection the current view is bound to. */
    private static Object viewConnection;

    /**
     * Highest managed sequence accepted on the bound connection; 0 means no managed message has
     * arrived yet, and that is what keeps legacy updates allowed.
     */
    private static long managedSequence;
    /**
     * True while the view is held empty, either during a non-READY managed phase or while a
     * lifecycle change is pending.
     */
    private static boolean managedHeld;
    private static UUID managedGeneration;
    /**
     * Set by invalidateLifecycle; while it is true, READY messages and messages of the current
     * generation are ignored until a non-READY message with a new generation arrives.
     */
    private static boolean awaitingLifecycle;

    /** Accepts a legacy update only from the active connection. */
    public static boolean acceptsLegacy(Object handler, Object activeConnection) {
        // Rejects updates from any handler other than the active one. Binding first means a new
        // connection starts with zeroed managed state, so legacy updates are accepted until its
        // first managed message.
        if (handler == null || handler != activeConnection) {
            return false;
        }
        bindConnection(handler);
        return managedSequence == 0L;
    }

    /** Applies a managed readiness message received on the active connection. */
    public static void acceptManaged(
            ManaReadinessMessage message,
            Object handler,
            Object activeConnection) {
        if (handler == null || handler != activeConnection) {
            return;
        }
        bindConnection(handler);
        // Duplicates and out-of-order messages are dropped here. The sequence is recorded before
        // the checks below, so a message those checks reject still uses up its number.
        if (message.getSequence() <= managedSequence) {
            return;
        }
        managedSequence = message.getSequence();
        UUID generation = message.getGeneration();
        boolean ready = message.getPhase() == ManaProfileReadiness.READY;
        // For example, after invalidateLifecycle with generation A, READY/A and PENDING/A are
        // ignored, and only a non-READY message with generation B ends the wait.
        if (awaitingLifecycle && (ready || generation.equals(managedGeneration))) {
            return;
        }
        // READY is honoured only for the generation already seen, or when none is known yet, so
        // READY/B after PENDING/A is dropped.
        if (ready && managedGeneration != null && !generation.equals(managedGeneration)) {
            return;
        }
        awaitingLifecycle = false;
        if (!generation.equals(managedGeneration)) {
            clear();
        }
        managedGeneration = generation;
        managedHeld = !ready;
        // Non-READY phases leave the view cleared and held; only READY lets the message deliver
        // its payload.
        if (managedHeld) {
            clear();
        } else {
            message.deliverPayload();
        }
    }

    /** Holds the managed view until a new lifecycle message arrives. */
    public static void invalidateLifecycle(Object handler, Object activeConnection) {
        // Acts only on the active, already bound connection after at least one managed message; a
        // legacy-only view is left untouched.
        if (handler == null || handler != activeConnection
                || handler != viewConnection || managedSequence == 0L) {
            return;
        }
        awaitingLifecycle = true;
        managedHeld = true;
        clear();
    }

    public static boolean isManagedHeld(Object activeConnection) {
        return activeConnection != null && viewConnection == activeConnection && managedHeld;
    }

    private static void bindConnection(Object handler) {
        // Rebinding to the same non-null handler does nothing; a different handler, or null on
        // disconnect, resets all managed tracking and the view.
        if (handler != null && viewConnection == handler) {
            return;
        }
        viewConnection = handler;
        managedSequence = 0L;
        managedHeld = false;
        managedGeneration = null;
        awaitingLifecycle = false;
        clear();
    }

    /** Revision of the last accepted update. */
    private static long revision = Long.MIN_VALUE;
    private static boolean available;
    private static int currentMana;
    private static int maximumMana;
    private static double effectiveRegeneration;
    private static double globalSpellEfficiency;
    private static final EnumMap<Element, Double> elementSpellEfficiency =
            new EnumMap<>(Element.class);
    private static double globalSpellCostMultiplier = 1.0d;
    private static final EnumMap<Element, Double> elementSpellCostMultiplier =
            new EnumMap<>(Element.class);
    /** Latest accepted state, tagged with the connection it was accepted on. */
    private static volatile PublishedSnapshot publishedSnapshot;

    private static final class PublishedSnapshot {
        private final Object connection;
        private final ClientManaSnapshot value;

        private PublishedSnapshot(Object connection, ClientManaSnapshot value) {
            this.connection = connection;
            this.value = value;
        }
    }

    public static void accept(int currentMana, int maximumMana,
                              double effectiveRegeneration, long revision) {
        accept(currentMana, maximumMana, effectiveRegeneration, revision,
                0.0d, Collections.emptyMap(), 1.0d, Collections.emptyMap());
    }

    public static void accept(int currentMana, int maximumMana,
                              double effectiveRegeneration, long revision,
                              double globalSpellEfficiency,
                              Map<Element, Double> elementSpellEfficiency,
                              double globalSpellCostMultiplier,
                              Map<Element, Double> elementSpellCostMultiplier) {
        // Equal or older revisions are ignored once data is available. clear resets the revision
        // to Long.MIN_VALUE and available to false, so the next update always applies.
        if (!available || revision > ClientManaState.revision) {
            ClientManaState.currentMana = currentMana;
            ClientManaState.maximumMana = maximumMana;
            ClientManaState.effectiveRegeneration = effectiveRegeneration;
            ClientManaState.revision = revision;
            ClientManaState.globalSpellEfficiency = globalSpellEfficiency;
            // The maps are replaced wholesale, so an element missing from the update loses its
            // previous entry.
            ClientManaState.elementSpellEfficiency.clear();
            ClientManaState.elementSpellEfficiency.putAll(elementSpellEfficiency);
            ClientManaState.globalSpellCostMultiplier = globalSpellCostMultiplier;
            ClientManaState.elementSpellCostMultiplier.clear();
            ClientManaState.elementSpellCostMultiplier.putAll(elementSpellCostMultiplier);
            available = true;
            // The snapshot is tagged with the connection bound at this moment, and snapshot()
            // hides it from any other connection.
            publishedSnapshot = new PublishedSnapshot(viewConnection,
                    ClientManaSnapshot.available(currentMana, maximumMana,
                            effectiveRegeneration, revision));
        }
    }

    /** Returns the published state only if it belongs to the given connection. */
    static ClientManaSnapshot snapshot(Object activeConnection) {
        PublishedSnapshot published = publishedSnapshot;
        return activeConnection != null
                && published != null
                && published.connection == activeConnection
                ? published.value
                : ClientManaSnapshot.unavailable();
    }

    public static boolean isAvailable() {
        return available;
    }

    public static int getCurrentMana() {
        return currentMana;
    }

    public static int getMaximumMana() {
        return maximumMana;
    }

    public static double getEffectiveRegeneration() {
        return effectiveRegeneration;
    }

    public static double getSpellEfficiency(Element element) {
        Double value = elementSpellEfficiency.get(element);
        // Additive: a global value of 0.10 with an element entry of 0.05 gives 0.15.
        return globalSpellEfficiency + (value == null ? 0.0d : value.doubleValue());
    }

    public static double getSpellCostMultiplier(Element element) {
        Double value = elementSpellCostMultiplier.get(element);
        // The element entry overrides the global value instead of combining with it: global 0.9
        // with an element entry of 0.8 gives 0.8.
        return value == null ? globalSpellCostMultiplier : value.doubleValue();
    }

    @SubscribeEvent
    public void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        Minecraft client = Minecraft.func_71410_x();
        client.func_152344_a(() -> {
            Object active = client.func_147114_u();
            // Ignores the event when the active value is a different handler, so a late disconnect
            // of an old connection does not reset a newer view.
            if (active != null && active != event.getHandler()) {
                return;
            }
            CastCostContextManager.clearClientSide();
            CastPaymentContextManager.clearClientSide();
            bindConnection(null);
        });
    }

    /** Resets the view to its unavailable state. */
    static void clear() {
        currentMana = 0;
        maximumMana = 0;
        effectiveRegeneration = 0.0d;
        revision = Long.MIN_VALUE;
        available = false;
        globalSpellEfficiency = 0.0d;
        elementSpellEfficiency.clear();
        globalSpellCostMultiplier = 1.0d;
        elementSpellCostMultiplier.clear();
        publishedSnapshot = null;
    }
}
