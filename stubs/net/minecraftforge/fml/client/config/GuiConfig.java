// Stand-in for Forge's GuiConfig, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.client.config;

import java.util.List;

import net.minecraft.client.gui.GuiScreen;

// Keeps the elements it edits and the ids that its Done button posts in OnConfigChangedEvent.
public class GuiConfig extends GuiScreen {
    public final List<IConfigElement> configElements;
    public final String modID;
    public final String configID;

    public GuiConfig(GuiScreen parentScreen, List<IConfigElement> configElements, String modID,
            String configID, boolean allRequireWorldRestart, boolean allRequireMcRestart,
            String title) {
        this.configElements = configElements;
        this.modID = modID;
        this.configID = configID;
    }
}
