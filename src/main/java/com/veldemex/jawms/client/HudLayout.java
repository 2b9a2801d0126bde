/*
 * Pure screen-space geometry for the mana bar. resolve turns settings and screen size into the
 * outer bar rectangle, fill derives the filled inner rectangle from that bar and the mana values,
 * and shouldRender decides whether anything is drawn. Nothing is stored between calls, so the same
 * inputs always give the same rectangles.
 */
package com.veldemex.jawms.client;

/** Pure, deterministic screen-space layout policy for the mana HUD. */
public final class HudLayout {
    private HudLayout() {}

    public static Rectangle resolve(ClientHudSettings settings, int screenWidth, int screenHeight) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        if (screenWidth < 1 || screenHeight < 1) {
            throw new IllegalArgumentException("Screen dimensions must be positive.");
        }
        boolean vertical = settings.getFillDirection().isVertical();
        // A vertical fill swaps length and thickness, so the default gives a 7-wide, 81-high bar.
        // Each side is capped at the screen size, so a 4096-long bar on a 320-wide screen shrinks
        // to 320.
        int width = Math.min(screenWidth, vertical ? settings.getThickness() : settings.getLength());
        int height = Math.min(screenHeight, vertical ? settings.getLength() : settings.getThickness());
        int availableX = screenWidth - width;
        int availableY = screenHeight - height;
        // Worked case with defaults on a 320x240 screen: the free space is 313 by 159, and
        // BOTTOM_LEFT (0, 2) gives anchored 0 and 159. Long arithmetic leaves room for adding any
        // int offset without overflow.
        long anchoredX = (long)availableX * settings.getAnchor().getHorizontalAlignment() / 2L;
        long anchoredY = (long)availableY * settings.getAnchor().getVerticalAlignment() / 2L;
        // Adding offsetY -50 gives y 109. Clamping to the free space keeps the whole bar on screen
        // even for offsets near Integer.MIN_VALUE or MAX_VALUE.
        int x = clamp(anchoredX + settings.getOffsetX(), 0, availableX);
        int y = clamp(anchoredY + settings.getOffsetY(), 0, availableY);
        return new Rectangle(x, y, width, height);
    }

    public static Rectangle fill(Rectangle bar, ClientHudSettings.FillDirection direction,
            int current, int maximum) {
        if (bar == null) {
            throw new NullPointerException("bar");
        }
        if (direction == null) {
            throw new NullPointerException("direction");
        }
        // The filled area sits inside a one-pixel border, so each inner side is 2 smaller, never
        // below 0.
        int innerWidth = Math.max(0, bar.getWidth() - 2);
        int innerHeight = Math.max(0, bar.getHeight() - 2);
        // current is clamped to 0 through maximum, and a maximum of 0 or less means no fill and no
        // division by zero.
        int clampedCurrent = maximum <= 0 ? 0 : Math.max(0, Math.min(current, maximum));
        if (direction.isVertical()) {
            // The fill is proportional and rounds down; the long product avoids overflow. Example:
            // inner height 79 with 50 of 100 mana fills 39 pixels, and BOTTOM_TO_TOP starts it at
            // bar y + 1 + 79 - 39.
            int filled = maximum <= 0 ? 0 : (int)((long)innerHeight * clampedCurrent / maximum);
            int y = direction == ClientHudSettings.FillDirection.BOTTOM_TO_TOP
                    ? bar.getY() + 1 + innerHeight - filled : bar.getY() + 1;
            return new Rectangle(bar.getX() + 1, y, innerWidth, filled);
        }
        int filled = maximum <= 0 ? 0 : (int)((long)innerWidth * clampedCurrent / maximum);
        int x = direction == ClientHudSettings.FillDirection.RIGHT_TO_LEFT
                ? bar.getX() + 1 + innerWidth - filled : bar.getX() + 1;
        return new Rectangle(x, bar.getY() + 1, filled, innerHeight);
    }

    public static boolean shouldRender(boolean stateAvailable, boolean hideGui,
            boolean spectator, boolean hideWhenFull, int current, int maximum) {
        // Hidden without state, with the GUI hidden, for spectators, or when maximum is 0 or less;
        // with hideWhenFull it is also hidden once current reaches maximum.
        return stateAvailable && !hideGui && !spectator && maximum > 0
                && (!hideWhenFull || current < maximum);
    }

    /**
     * Takes a long so resolve can clamp a sum that may exceed the int range.
     */
    private static int clamp(long value, int minimum, int maximum) {
        return (int)Math.max(minimum, Math.min(maximum, value));
    }

    public static final class Rectangle {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        Rectangle(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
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
    }
}
