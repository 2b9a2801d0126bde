package com.veldemex.jawms.internal.clientbridge;

import com.veldemex.jawms.api.client.ClientManaSnapshot;

/**
 * Client-only bridge for displaying JAWMS mana.
 *
 * <p>Until a client view is installed, an unavailable snapshot is reported.</p>
 */
public final class ClientManaViewBridge {
    /** View implemented by the client module. */
    public interface View {
        ClientManaSnapshot getSnapshot();
    }

    /**
     * This exact instance marks "not installed"; installClientView compares against it by
     * identity.
     */
    private static final View UNAVAILABLE_VIEW = ClientManaSnapshot::unavailable;

    /**
     * Volatile because getSnapshot is unsynchronized and must observe the single write made under
     * the lock.
     */
    private static volatile View view = UNAVAILABLE_VIEW;

    private ClientManaViewBridge() {
    }

    /** Returns the installed view's snapshot, or a non-null unavailable value. */
    public static ClientManaSnapshot getSnapshot() {
        final ClientManaSnapshot snapshot = view.getSnapshot();
        // Null from the installed view is turned into an unavailable snapshot, so callers never
        // see null.
        return snapshot == null ? ClientManaSnapshot.unavailable() : snapshot;
    }

    /** Installs the client view; may only be called once. */
    public static synchronized void installClientView(final View clientView) {
        if (clientView == null) {
            throw new NullPointerException("clientView");
        }
        if (view != UNAVAILABLE_VIEW) {
            throw new IllegalStateException(
                    "The JAWMS client mana view is already installed.");
        }
        view = clientView;
    }
}
