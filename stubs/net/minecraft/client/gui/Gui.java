// Stand-in for Minecraft's Gui, written from this project's call sites; not the host's code.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.GlStateManager;

public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        GlStateManager.record(null, Math.min(left, right), Math.min(top, bottom), Math.max(left, right),
                Math.max(top, bottom), color);
    }
}
