// Stand-in for Minecraft's I18n, written from this project's call sites; not the host's code.
package net.minecraft.client.resources;

public class I18n {
    public static String func_135052_a(String key, Object... arguments) {
        return net.minecraft.util.text.translation.I18n.func_74837_a(key, arguments);
    }
}
