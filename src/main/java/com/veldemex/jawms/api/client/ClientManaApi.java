package com.veldemex.jawms.api.client;

import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;
import com.veldemex.jawms.internal.clientbridge.ClientConfiguredFlaskViewBridge;
import com.veldemex.jawms.internal.clientbridge.ClientManaViewBridge;

/** Client-only path for reading authoritative mana data downloaded from a server. */
public final class ClientManaApi {

    /**
     * Static entry points only; never instantiated.
     */
    private ClientManaApi() {
    }

    /** Returns the latest authoritative mana snapshot, or an unavailable snapshot. */
    public static ClientManaSnapshot getSnapshot() {

        return ClientManaViewBridge.getSnapshot();
    }

    /**
     * Returns the client-side configured-flask snapshot synchronized from the server.
     */
    public static ConfiguredFlaskSnapshot getConfiguredFlaskSnapshot() {

        // Read through a separate bridge from the mana snapshot, so the two values carry
        // independent revisions.
        return ClientConfiguredFlaskViewBridge.getSnapshot();
    }
}
