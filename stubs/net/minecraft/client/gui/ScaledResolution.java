// Stand-in for Minecraft's ScaledResolution, written from this project's call sites; not the host's code.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The GUI size: the window at the largest scale of up to 4 that keeps 320x240 in view. */
public class ScaledResolution {
    private final int scaledWidth;
    private final int scaledHeight;

    public ScaledResolution(Minecraft client) {
        int scale = 1;
        while (scale < 4 && client.field_71443_c / (scale + 1) >= 320 && client.field_71440_d / (scale + 1) >= 240) {
            scale++;
        }
        scaledWidth = (int) Math.ceil(client.field_71443_c / (double) scale);
        scaledHeight = (int) Math.ceil(client.field_71440_d / (double) scale);
    }

    public int func_78326_a() {
        return scaledWidth;
    }

    public int func_78328_b() {
        return scaledHeight;
    }
}
