// Stand-in for Forge's IModGuiFactory, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** Named by a @Mod's guiFactory; the mod list's Config button asks it for the mod's config screen. */
public interface IModGuiFactory {
    /** Called once when the factory is loaded. */
    void initialize(Minecraft minecraftInstance);

    boolean hasConfigGui();

    GuiScreen createConfigGui(GuiScreen parentScreen);

    /** The mod's runtime option categories; null when it has none. */
    Set<RuntimeOptionCategoryElement> runtimeGuiCategories();

    /** One runtime option category. Nothing here lists any, so it has no members. */
    class RuntimeOptionCategoryElement {
    }
}
