/*
 * Loads the client HUD options from a Forge configuration file into an immutable ClientHudSettings
 * snapshot kept in a static field, which current() returns without locking. configure must run
 * first: it creates the Configuration for jawms-client.cfg and reads it. reload, getConfigElements
 * and the config-changed handler all throw IllegalStateException before then. Writers synchronize
 * on the class, and each rebuild is given the previous snapshot, so unreadable enum text keeps the
 * last good value instead of the default. A legacy boolean showNumbers key is turned into the
 * textDisplay enum the first time it is read.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.config.ConfigElement;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;
import net.minecraftforge.fml.client.config.IConfigElement;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class ClientHudConfigManager {
    private static final String CATEGORY = "hud";
    /**
     * Volatile so that callers of current() see each newly built snapshot without taking the class
     * lock; it holds DEFAULT until configure succeeds.
     */
    private static volatile ClientHudSettings current = ClientHudSettings.DEFAULT;
    /**
     * Null until configure runs; every method that touches it first calls requireConfigured and
     * holds the class lock.
     */
    private static Configuration configuration;

    public static synchronized void configure(File configurationDirectory) {
        if (configurationDirectory == null) {
            throw new NullPointerException("configurationDirectory");
        }
        // Replaces any earlier configuration, so calling configure again switches files and
        // rereads at once.
        configuration = new Configuration(new File(configurationDirectory, "jawms-client.cfg"));
        reload();
    }

    public static ClientHudSettings current() {
        return current;
    }

    public static synchronized void reload() {
        requireConfigured();
        configuration.load();
        // Passing the current snapshot as the previous value means an invalid anchor, fill
        // direction or text option keeps what was in effect, not the default.
        current = read(configuration, current);
        // read() defines every key with its default and may remove showNumbers; saving only when
        // Forge reports a change writes those additions back without rewriting an unchanged file.
        if (configuration.hasChanged()) {
            configuration.save();
        }
    }

    public static synchronized List<IConfigElement> getConfigElements() {
        requireConfigured();
        // Exposes the properties of the "hud" category, which read() defines, as GuiConfig
        // entries.
        return new ConfigElement(configuration.getCategory(CATEGORY)).getChildElements();
    }

    @SubscribeEvent
    public void configChanged(ConfigChangedEvent.OnConfigChangedEvent event) {
        // Config GUIs for other mods raise the same event; only the id the HUD screen passes,
        // "jawms", is handled.
        if (!"jawms".equals(event.getModID())) {
            return;
        }
        synchronized (ClientHudConfigManager.class) {
            requireConfigured();
            // The GUI has already put the edited values into the in-memory Configuration; saving
            // persists them, and read() then builds the new snapshot from the same object.
            configuration.save();
            current = read(configuration, current);
        }
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "Applied JAWMS client HUD configuration without restart.");
    }

    /**
     * Builds a complete snapshot from the "hud" category, defining each key with its default,
     * range and comment. The scale and size ranges passed here match the checks in the
     * ClientHudSettings constructor. Offsets accept any int because HudLayout clamps the final
     * position onto the screen.
     */
    static ClientHudSettings read(Configuration source, ClientHudSettings previous) {
        source.setCategoryLanguageKey(CATEGORY, "config.jawms.hud.category");
        boolean enabled = source.getBoolean("enabled", CATEGORY,
                ClientHudSettings.DEFAULT.isEnabled(),
                "Show the built-in JAWMS mana HUD. Synchronization remains active when disabled.");
        boolean hideWhenFull = source.getBoolean("hideWhenFull", CATEGORY,
                ClientHudSettings.DEFAULT.isHideWhenFull(),
                "Hide the mana HUD while current mana is full.");
        ClientHudSettings.TextDisplay textDisplay = textDisplay(source, previous);
        float textScale = source.getFloat("textScale", CATEGORY,
                ClientHudSettings.DEFAULT.getTextScale(), 0.50F, 3.00F,
                "Scale multiplier for mana text. Range: 0.5 through 3.0.");
        ClientHudSettings.Anchor anchor = enumValue(source, "anchor",
                ClientHudSettings.DEFAULT.getAnchor(), previous.getAnchor(),
                ClientHudSettings.Anchor.values(),
                "Screen anchor used before applying signed offsets.");
        int offsetX = source.getInt("offsetX", CATEGORY,
                ClientHudSettings.DEFAULT.getOffsetX(), Integer.MIN_VALUE, Integer.MAX_VALUE,
                "Signed horizontal offset from the selected anchor. The resolved bar remains on-screen.");
        int offsetY = source.getInt("offsetY", CATEGORY,
                ClientHudSettings.DEFAULT.getOffsetY(), Integer.MIN_VALUE, Integer.MAX_VALUE,
                "Signed vertical offset from the selected anchor. The resolved bar remains on-screen.");
        ClientHudSettings.FillDirection direction = enumValue(source, "fillDirection",
                ClientHudSettings.DEFAULT.getFillDirection(), previous.getFillDirection(),
                ClientHudSettings.FillDirection.values(),
                "Mana fill direction. Vertical directions rotate the configured length.");
        int length = source.getInt("length", CATEGORY, ClientHudSettings.DEFAULT.getLength(),
                3, 4096, "Bar length in scaled GUI pixels. Range: 3 through 4096.");
        int thickness = source.getInt("thickness", CATEGORY,
                ClientHudSettings.DEFAULT.getThickness(), 3, 4096,
                "Bar thickness in scaled GUI pixels. Range: 3 through 4096.");
        return new ClientHudSettings(enabled, hideWhenFull, textDisplay, textScale, anchor,
                offsetX, offsetY, direction, length, thickness);
    }

    private static ClientHudSettings.TextDisplay textDisplay(Configuration source,
            ClientHudSettings previous) {
        // Migration runs only when the new key is absent and the old one present, for example
        // showNumbers=true becomes CURRENT_AND_MAXIMUM and false becomes NONE.
        if (!source.hasKey(CATEGORY, "textDisplay") && source.hasKey(CATEGORY, "showNumbers")) {
            boolean legacyShowNumbers = source.getBoolean("showNumbers", CATEGORY, true,
                    "Legacy numeric visibility setting.");
            // Removing the old key stops the migration from running again, and the textDisplay
            // property created just below holds the migrated value from now on.
            source.getCategory(CATEGORY).remove("showNumbers");
            ClientHudSettings.TextDisplay migrated = legacyShowNumbers
                    ? ClientHudSettings.TextDisplay.CURRENT_AND_MAXIMUM
                    : ClientHudSettings.TextDisplay.NONE;
            // The migrated value serves as both the default written for the new key and the
            // fallback if the stored text cannot be parsed.
            return enumValue(source, "textDisplay", migrated, migrated,
                    ClientHudSettings.TextDisplay.values(),
                    "Mana text: none, current mana, maximum mana, or current and maximum mana.");
        }
        return enumValue(source, "textDisplay",
                ClientHudSettings.DEFAULT.getTextDisplay(), previous.getTextDisplay(),
                ClientHudSettings.TextDisplay.values(),
                "Mana text: none, current mana, maximum mana, or current and maximum mana.");
    }

    /**
     * Registers the constant names as the property's valid values for the GUI, then parses the
     * stored string after trimming and upper-casing with Locale.ROOT, so " current " matches
     * CURRENT under any locale. An unknown name is logged and replaced by previousValue. The text
     * in the file stays as it is.
     */
    private static <E extends Enum<E>> E enumValue(Configuration source, String key,
            E defaultValue, E previousValue, E[] values, String comment) {
        String[] validValues = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            validValues[index] = values[index].name();
        }
        Property property = source.get(CATEGORY, key, defaultValue.name(), comment,
                Property.Type.STRING);
        property.setValidValues(validValues);
        String configured = property.getString().trim().toUpperCase(Locale.ROOT);
        try {
            // getDeclaringClass yields the enum type itself even for a constant with its own body,
            // which Enum.valueOf requires.
            Class<E> enumType = defaultValue.getDeclaringClass();
            return Enum.valueOf(enumType, configured);
        } catch (IllegalArgumentException exception) {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "Ignored invalid JAWMS client option {}.{}='{}'; keeping {}.",
                    CATEGORY, key, property.getString(), previousValue);
            return previousValue;
        }
    }

    private static void requireConfigured() {
        if (configuration == null) {
            throw new IllegalStateException("Client HUD configuration is not initialized.");
        }
    }
}
