package com.veldemex.jawms.api.client;

import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Cancelable client-side HUD event for mana rendering. */
@Cancelable
public final class ManaHudRenderEvent extends Event {

    private final ClientManaSnapshot snapshot;
    private final ClientHudContext context;

    /** Creates an event with unknown creative-mode status. */
    public ManaHudRenderEvent(
            ClientManaSnapshot snapshot,
            float partialTicks,
            int scaledWidth,
            int scaledHeight) {

        // Arguments are evaluated left to right, so a null snapshot fails before the context's
        // size checks run.
        this(
                requireSnapshot(snapshot),
                ClientHudContext.unknown(
                        partialTicks,
                        scaledWidth,
                        scaledHeight));
    }

    /** Creates an event from a complete client-safe HUD context. */
    public ManaHudRenderEvent(
            ClientManaSnapshot snapshot,
            ClientHudContext context) {

        // Both arguments are required. A null fails at construction rather than inside a listener.
        this.snapshot = requireSnapshot(snapshot);
        // Only this constructor can carry a known creative-mode status. The other one always
        // builds an unknown context.
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.context = context;
    }

    /** Returns the local player's current client-safe mana snapshot. */
    public ClientManaSnapshot getSnapshot() {

        return snapshot;
    }

    /** Returns immutable client HUD context. */
    public ClientHudContext getContext() {

        return context;
    }

    /** Returns the frame's partial ticks for interpolation. */
    public float getPartialTicks() {

        return context.getPartialTicks();
    }

    /** Returns the scaled viewport width used by the HUD layout. */
    public int getScaledWidth() {

        return context.getScaledWidth();
    }

    /** Returns the scaled viewport height used by the HUD layout. */
    public int getScaledHeight() {

        return context.getScaledHeight();
    }

    private static ClientManaSnapshot requireSnapshot(
            ClientManaSnapshot snapshot) {

        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }

        return snapshot;
    }
}
