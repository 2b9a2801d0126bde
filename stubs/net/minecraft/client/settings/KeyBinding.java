// Stand-in for Minecraft's KeyBinding, written from this project's call sites; not the host's code.
package net.minecraft.client.settings;

public class KeyBinding {
    private boolean pressed;

    public boolean func_151470_d() {
        return pressed;
    }

    public static void func_74510_a(KeyBinding key, boolean pressed) {
        key.pressed = pressed;
    }
}
