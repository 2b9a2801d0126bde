// Stand-in for Minecraft's GuiScreen, written from this project's call sites; not the host's code.
package net.minecraft.client.gui;

public class GuiScreen {
}
