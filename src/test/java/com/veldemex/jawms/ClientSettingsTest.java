/*
 * Checks the client HUD settings screen reached through the mod's guiFactory. A saved edit takes
 * effect at once and is written to jawms-client.cfg. The legacy showNumbers key is migrated when
 * the file loads. An invalid choice keeps the last valid value in memory while the file keeps the
 * typed text. The config is written before the host initializes, so the migration runs on the
 * first load.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.client.ClientHudConfigManager;
import com.veldemex.jawms.client.ClientHudSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.client.config.GuiConfig;
import net.minecraftforge.fml.client.config.IConfigElement;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientSettingsTest {
    @BeforeAll
    static void start() {
        // Written before initialize, so the first load sees the legacy showNumbers key and an
        // anchor value that is not a valid choice.
        ModHost.writeConfig("jawms-client.cfg", "hud {", "    B:showNumbers=false", "    S:anchor=sideways", "}");
        ModHost.initialize();
    }

    /** The mod list's Config button: the @Mod's guiFactory is made and asked for the screen. */
    private static GuiConfig openSettings(GuiScreen modList) throws ReflectiveOperationException {
        // As the mod list does, the factory class is named by the @Mod annotation and built
        // through its no-argument constructor.
        IModGuiFactory factory = (IModGuiFactory) Class.forName(ModHost.mod.getMod().guiFactory())
                .getConstructor().newInstance();
        factory.initialize(Minecraft.func_71410_x());
        return (GuiConfig) factory.createConfigGui(modList);
    }

    /** Edits one entry and presses Done, which posts the config-changed event for the screen's mod. */
    private static void save(GuiConfig screen, String key, String value) {
        // Every element with a matching name is set; a key missing from the screen is skipped
        // silently.
        for (IConfigElement element : screen.configElements) {
            if (element.getName().equals(key)) {
                element.set(value);
            }
        }
        // The test relies on this event, carrying the screen's mod and config ids, to both apply
        // and save the edit.
        MinecraftForge.EVENT_BUS.post(new ConfigChangedEvent.OnConfigChangedEvent(screen.modID, screen.configID));
    }

    private static String savedFile() throws Exception {
        return new String(Files.readAllBytes(ModHost.configFile("jawms-client.cfg").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void aSettingSavedOnTheScreenAppliesAtOnce() throws Exception {
        GuiConfig screen = openSettings(new GuiScreen());

        save(screen, "length", "120");
        // The new length is live in current() and saved as the integer key I:length.
        assertEquals(120, ClientHudConfigManager.current().getLength());
        assertTrue(savedFile().contains("I:length=120"));
    }

    @Test
    void legacyShowNumbersIsMigratedAndABadChoiceKeepsTheLastGoodOne() throws Exception {
        // showNumbers=false became textDisplay NONE, and the old key was removed from the file.
        assertEquals(ClientHudSettings.TextDisplay.NONE, ClientHudConfigManager.current().getTextDisplay());
        assertFalse(savedFile().contains("showNumbers"));
        assertTrue(savedFile().contains("S:textDisplay=NONE"));
        // The unknown anchor value sideways ended up as BOTTOM_LEFT.
        assertEquals(ClientHudSettings.Anchor.BOTTOM_LEFT, ClientHudConfigManager.current().getAnchor());

        GuiConfig screen = openSettings(new GuiScreen());
        // Surrounding spaces and lower case are accepted for an enum choice.
        save(screen, "fillDirection", " left_to_right ");
        assertEquals(ClientHudSettings.FillDirection.LEFT_TO_RIGHT, ClientHudConfigManager.current().getFillDirection());
        save(screen, "fillDirection", "diagonal");
        // diagonal is rejected in memory and LEFT_TO_RIGHT stays, yet the file keeps the text as
        // typed.
        assertEquals(ClientHudSettings.FillDirection.LEFT_TO_RIGHT, ClientHudConfigManager.current().getFillDirection());
        assertTrue(savedFile().contains("S:fillDirection=diagonal"));
    }
}
