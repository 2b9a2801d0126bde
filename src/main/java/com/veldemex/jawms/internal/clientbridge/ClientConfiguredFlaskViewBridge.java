package com.veldemex.jawms.internal.clientbridge;

import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;

/**
 * Client-only configured-flask view bridge.
 *
 * <p>Until a client view is installed, an unavailable snapshot is reported.</p>
 */
public final class ClientConfiguredFlaskViewBridge {
    /** View of the local configured-flask status. */
    public interface View {
        ConfiguredFlaskSnapshot getSnapshot();
    }

    /**
     * installClientView checks this sentinel by identity, so it must be the only value that means
     * "no view installed yet".
     */
    private static final View UNAVAILABLE_VIEW = ConfiguredFlaskSnapshot::unavailable;

    /**
     * Volatile so getSnapshot, which reads without the lock, sees a view installed from another
     * thread.
     */
    private static volatile View view = UNAVAILABLE_VIEW;

    private ClientConfiguredFlaskViewBridge() {
    }

    /** Returns the installed view's flask status, never null. */
    public static ConfiguredFlaskSnapshot getSnapshot() {
        final ConfiguredFlaskSnapshot snapshot = view.getSnapshot();
        // An installed view may still return null; callers always get a non-null snapshot.
        return snapshot == null ? ConfiguredFlaskSnapshot.unavailable() : snapshot;
    }

    /** Installs the client view; may only be called once. */
    public static synchronized void installClientView(final View clientView) {
        if (clientView == null) {
            throw new NullPointerException("clientView");
        }
        if (view != UNAVAILABLE_VIEW) {
            throw new IllegalStateException(
                    "The JAWMS configured-flask client view is already installed.");
        }
        view = clientView;
    }
}
