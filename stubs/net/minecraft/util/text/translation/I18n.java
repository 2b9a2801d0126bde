// Stand-in for Minecraft's I18n, written from this project's call sites; not the host's code.
package net.minecraft.util.text.translation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraftforge.fml.common.Loader;

/** Reads assets/DOMAIN/lang/en_us.lang from the class path for minecraft and each loaded mod. */
public class I18n {
    private static Map<String, String> translations;

    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            translations = new HashMap<String, String>();
            load("minecraft");
            for (String modId : Loader.instance().getLoadedModIds()) {
                load(modId);
            }
        }
        return translations;
    }

    /** Forgets what was read, so that the next look-up reads the lang files again. */
    public static synchronized void reload() {
        translations = null;
    }

    private static void load(String domain) {
        InputStream stream = I18n.class.getClassLoader().getResourceAsStream("assets/" + domain + "/lang/en_us.lang");
        if (stream == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf('=');
                if (!line.startsWith("#") && separator > 0) {
                    // Values keep %d and %f as written, where Minecraft's LanguageMap turns them
                    // into %s on loading, so a non-number argument gives the format-error text
                    // here.
                    translations.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the " + domain + " lang file", exception);
        }
    }

    public static String func_74838_a(String key) {
        String value = translations().get(key);
        return value == null ? key : value;
    }

    public static String func_74837_a(String key, Object... arguments) {
        String pattern = func_74838_a(key);
        try {
            return String.format(pattern, arguments);
        } catch (IllegalFormatException exception) {
            return "Format error: " + pattern;
        }
    }

}
