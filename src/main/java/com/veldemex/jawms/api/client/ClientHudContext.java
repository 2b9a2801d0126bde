package com.veldemex.jawms.api.client;

/** Side-safe context for HUD rendering. */
public final class ClientHudContext {

    private final boolean creativeModeKnown;
    private final boolean creativeMode;
    private final float partialTicks;
    private final int scaledWidth;
    private final int scaledHeight;

    private ClientHudContext(
            boolean creativeModeKnown,
            boolean creativeMode,
            float partialTicks,
            int scaledWidth,
            int scaledHeight) {

        // NaN or infinite partial ticks would spread through every interpolation that uses them,
        // so they are refused here.
        if (!Float.isFinite(partialTicks)) {
            throw new IllegalArgumentException("Partial ticks must be finite.");
        }
        // Zero is accepted, so an empty viewport is a valid context. Only negative sizes are
        // refused.
        if (scaledWidth < 0 || scaledHeight < 0) {
            throw new IllegalArgumentException("Scaled dimensions must be non-negative.");
        }

        this.creativeModeKnown = creativeModeKnown;
        this.creativeMode = creativeMode;
        this.partialTicks = partialTicks;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** Creates a context where creative-mode status is known. */
    public static ClientHudContext known(
            boolean creativeMode,
            float partialTicks,
            int scaledWidth,
            int scaledHeight) {

        return new ClientHudContext(
                true,
                creativeMode,
                partialTicks,
                scaledWidth,
                scaledHeight);
    }

    /** Creates a context where creative-mode status is unavailable. */
    public static ClientHudContext unknown(
            float partialTicks,
            int scaledWidth,
            int scaledHeight) {

        // The false creative flag is never exposed, because isCreativeMode throws while the status
        // is unknown.
        return new ClientHudContext(
                false,
                false,
                partialTicks,
                scaledWidth,
                scaledHeight);
    }

    /** Returns whether creative-mode status is known in this context. */
    public boolean isCreativeModeKnown() {

        return creativeModeKnown;
    }

    /** Returns creative-mode status; throws when unknown. */
    public boolean isCreativeMode() {

        // An unknown status throws rather than answering false, so it is never mistaken for
        // non-creative. Check isCreativeModeKnown first.
        if (!creativeModeKnown) {
            throw new IllegalStateException(
                    "Creative mode is unknown in this context.");
        }
        return creativeMode;
    }

    /** Returns render partial ticks for interpolation. */
    public float getPartialTicks() {

        return partialTicks;
    }

    /** Returns scaled viewport width. */
    public int getScaledWidth() {

        return scaledWidth;
    }

    /** Returns scaled viewport height. */
    public int getScaledHeight() {

        return scaledHeight;
    }
}
