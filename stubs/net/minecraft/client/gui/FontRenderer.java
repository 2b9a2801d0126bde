// Stand-in for Minecraft's FontRenderer, written from this project's call sites; not the host's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GlStateManager;

/** Every glyph is 6 pixels wide and 9 high; formatting codes take no room. */
public class FontRenderer {
    public int func_78256_a(String text) {
        return strip(text).length() * 6;
    }

    public int func_175063_a(String text, float x, float y, int color) {
        GlStateManager.record(text, x, y, x + func_78256_a(text), y + 9, color);
        return (int) x + func_78256_a(text) + 1;
    }

    /** Wraps the text at spaces so that no line is wider than the width. */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && func_78256_a(candidate) > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static String strip(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
