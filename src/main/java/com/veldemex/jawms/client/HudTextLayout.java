/*
 * Places and scales the mana text for a bar already resolved by HudLayout. The configured scale is
 * first capped so the scaled text fits the screen, then stepped down one float at a time to absorb
 * rounding. The text is centered horizontally on the bar and put above it with a one-pixel gap, or
 * below it with a two-pixel gap when there is no room above. Both coordinates are then clamped so
 * the rounded-up text box stays on screen.
 */
package com.veldemex.jawms.client;

/** Centers mana text above the resolved mana bar, or below it when there is no room above. */
public final class HudTextLayout {
    private HudTextLayout() {}

    public static Result resolve(int unscaledTextWidth, int unscaledTextHeight,
            float configuredScale, HudLayout.Rectangle bar, int screenWidth, int screenHeight) {
        // A width of 0, such as for empty text, is allowed; the height must be at least 1 because
        // the screen height is divided by it.
        if (unscaledTextWidth < 0 || unscaledTextHeight < 1) {
            throw new IllegalArgumentException("Text dimensions are invalid.");
        }
        if (!Float.isFinite(configuredScale) || configuredScale <= 0F) {
            throw new IllegalArgumentException("Text scale must be finite and positive.");
        }
        if (bar == null) {
            throw new NullPointerException("bar");
        }
        if (screenWidth < 1 || screenHeight < 1) {
            throw new IllegalArgumentException("Screen dimensions must be positive.");
        }
        float effectiveScale = configuredScale;
        // Empty text places no width limit, which also avoids dividing by zero.
        if (unscaledTextWidth > 0) {
            effectiveScale = Math.min(effectiveScale, (float)screenWidth / unscaledTextWidth);
        }
        effectiveScale = Math.min(effectiveScale, (float)screenHeight / unscaledTextHeight);
        // The float quotient can round upward so that text times scale slightly exceeds the
        // screen; nextAfter lowers the scale by one float step until both sides fit.
        while ((double)unscaledTextWidth * effectiveScale > screenWidth
                || (double)unscaledTextHeight * effectiveScale > screenHeight) {
            effectiveScale = Math.nextAfter(effectiveScale, 0D);
        }
        // Rounding up covers partial pixels, and capping at the screen size keeps the clamp ranges
        // below non-negative.
        int renderedWidth = Math.min(screenWidth,
                (int)Math.ceil((double)unscaledTextWidth * effectiveScale));
        int renderedHeight = Math.min(screenHeight,
                (int)Math.ceil((double)unscaledTextHeight * effectiveScale));
        // Integer division rounds toward zero: a 7-wide bar at x 0 with 20-wide text gives 0 +
        // (-13)/2 = -6, which the clamp moves to 0.
        int x = clamp(bar.getX() + (bar.getWidth() - renderedWidth) / 2,
                0, screenWidth - renderedWidth);
        // Example: a bar at y 109 with text 6 high leaves room, so the text goes at 102; a bar at
        // y 0 puts it at bar height + 2 below the bar's top.
        int preferredY = bar.getY() >= renderedHeight + 1
                ? bar.getY() - renderedHeight - 1 : bar.getY() + bar.getHeight() + 2;
        int y = clamp(preferredY, 0, screenHeight - renderedHeight);
        return new Result(x, y, renderedWidth, renderedHeight, effectiveScale);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static final class Result {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final float scale;

        private Result(int x, int y, int width, int height, float scale) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getScale() {
            return scale;
        }
    }
}
