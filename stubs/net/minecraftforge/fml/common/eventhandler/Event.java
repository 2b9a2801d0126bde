// Stand-in for Forge's Event, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Cannot cancel " + getClass().getName());
        }
        canceled = cancel;
    }

    // Nothing here sets a result, so every event keeps the default one.
    public Result getResult() {
        return Result.DEFAULT;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
