// Stand-in for Minecraft's GlStateManager, written from this project's call sites; not the host's code.
package net.minecraft.client.renderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * No GPU here: the state keeps the scale stack and the colour, and every draw call lands in
 * a list, in screen coordinates, where it can be looked at.
 */
public class GlStateManager {
    public static final List<Drawn> DRAWN = new ArrayList<Drawn>();
    private static final Deque<Float> SCALES = new ArrayDeque<Float>();
    private static float scale = 1.0F;
    private static float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public static void func_179094_E() {
        SCALES.push(scale);
    }

    public static void func_179121_F() {
        scale = SCALES.pop();
    }

    public static void func_179152_a(float x, float y, float z) {
        scale *= x;
    }

    public static void func_179131_c(float red, float green, float blue, float alpha) {
        color = new float[] {red, green, blue, alpha};
    }

    public static void record(String text, float left, float top, float right, float bottom, int argb) {
        DRAWN.add(new Drawn(text, left * scale, top * scale, right * scale, bottom * scale, argb));
    }

    /** A rectangle (text null) or a line of text, with its colour. */
    public static final class Drawn {
        public final String text;
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;
        public final int color;

        Drawn(String text, float left, float top, float right, float bottom, int color) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.color = color;
        }
    }
}
