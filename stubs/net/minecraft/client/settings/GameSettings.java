// Stand-in for Minecraft's GameSettings, written from this project's call sites; not the host's code.
package net.minecraft.client.settings;

public class GameSettings {
    public boolean field_74319_N;
    public final KeyBinding field_74313_G = new KeyBinding();
}
