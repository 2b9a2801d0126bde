package com.veldemex.jawms.client;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.config.GuiConfig;

/** Small Forge configuration screen; every HUD setting takes immediate effect on save. */
public final class JawmsClientConfigScreen extends GuiConfig {
    /**
     * getConfigElements throws IllegalStateException before configure has run. The "jawms" id must
     * match the one configChanged checks, or saved edits are not applied.
     */
    public JawmsClientConfigScreen(GuiScreen parentScreen) {
        super(parentScreen, ClientHudConfigManager.getConfigElements(),
                "jawms", "hud", false, false,
                "Just Another Wizardry Mana System - HUD");
    }
}
