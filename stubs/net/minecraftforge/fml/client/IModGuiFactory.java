// Stand-in for Forge's IModGuiFactory, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.client;

import net.minecraft.client.gui.GuiScreen;

/** Named by a @Mod's guiFactory; the mod list's Config button asks it for the mod's config screen. */
public interface IModGuiFactory {
    boolean hasConfigGui();

    GuiScreen createConfigGui(GuiScreen parentScreen);
}
