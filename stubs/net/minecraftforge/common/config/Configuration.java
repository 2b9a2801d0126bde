// Stand-in for Forge's Configuration, written from this project's call sites; not the host's code.
package net.minecraftforge.common.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;

/*
 * Reads and writes the .cfg text format:
 *
 *   # Configuration file
 *
 *   category {
 *       # comment
 *       I:key=1
 *
 *       S:list <
 *           first
 *           second
 *        >
 *   }
 */
public class Configuration {
    private static final String INDENT = "    ";
    private static final String NEW_LINE = "\n";

    private final File file;
    // Categories are written in alphabetical order of their names.
    private final Map<String, ConfigCategory> categories = new TreeMap<String, ConfigCategory>();

    public Configuration(File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        // Only stores the file, unlike Forge's constructor, which also loads it; here load() must
        // be called before existing values can be read.
        this.file = file;
    }

    // ---- whole-file operations ----

    // Replaces the in-memory content with the file's content. A missing file loads nothing. As in
    // Forge, a read error is logged and a corrupt file throws.
    public void load() {
        categories.clear();
        if (!file.isFile()) {
            return;
        }
        try {
            BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
            try {
                parse(reader);
            } finally {
                reader.close();
            }
        } catch (IOException exception) {
            LogManager.getLogger().error("Error while loading config {}.", file, exception);
        }
    }

    // As in Forge, a write error is logged.
    public void save() {
        File target = file.getAbsoluteFile();
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try {
            BufferedWriter writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8);
            try {
                write(writer);
            } finally {
                writer.close();
            }
        } catch (IOException exception) {
            LogManager.getLogger().error("Error while saving config {}.", file, exception);
        }
        for (ConfigCategory category : categories.values()) {
            category.resetChangedState();
        }
    }

    public boolean hasChanged() {
        for (ConfigCategory category : categories.values()) {
            if (category.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    // ---- categories ----

    public boolean hasKey(String category, String key) {
        ConfigCategory existing = categories.get(category);
        return existing != null && existing.containsKey(key);
    }

    // Unknown categories are created empty.
    public ConfigCategory getCategory(String category) {
        ConfigCategory existing = categories.get(category);
        if (existing == null) {
            existing = new ConfigCategory(category);
            categories.put(category, existing);
        }
        return existing;
    }

    // The key only labels the category on a config screen, which this stand-in doesn't draw.
    public void setCategoryLanguageKey(String category, String languageKey) {
        getCategory(category);
    }

    // ---- properties: get(category, key, ...) ----

    public Property get(String category, String key, String defaultValue, String comment) {
        return get(category, key, defaultValue, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, String defaultValue, String comment,
            Property.Type type) {
        Property property = lookup(category, key, type, false, defaultValue, null);
        if (comment != null) {
            property.setComment(comment);
        }
        return property;
    }

    public Property get(String category, String key, String[] defaultValues, String comment) {
        Property property = lookup(category, key, Property.Type.STRING, true, null, defaultValues);
        if (comment != null) {
            property.setComment(comment);
        }
        return property;
    }

    public Property get(String category, String key, boolean defaultValue, String comment) {
        return get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN);
    }

    // ---- typed getters: (name, category, ...) ----

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        // The comment is stored as given; Forge's getBoolean appends the default to it.
        Property property = get(category, name, defaultValue, comment);
        String text = property.getString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        return defaultValue;
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue,
            String comment) {
        // The comment is stored as given; Forge's getInt appends the range and the default to it.
        Property property = get(category, name, Integer.toString(defaultValue), comment,
                Property.Type.INTEGER);
        int parsed;
        try {
            parsed = Integer.parseInt(property.getString().trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, parsed));
    }

    public float getFloat(String name, String category, float defaultValue, float minValue,
            float maxValue, String comment) {
        // The comment is stored as given; Forge's getFloat appends the range and the default to
        // it.
        Property property = get(category, name, Float.toString(defaultValue), comment,
                Property.Type.DOUBLE);
        float parsed;
        try {
            parsed = Float.parseFloat(property.getString().trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
        if (Float.isNaN(parsed)) {
            return defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, parsed));
    }

    // Returns the existing property (keeping its text) or adds a new one holding the default,
    // which marks the configuration changed.
    private Property lookup(String category, String key, Property.Type type, boolean list,
            String defaultValue, String[] defaultValues) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        ConfigCategory target = getCategory(category);
        Property property = target.get(key);
        if (property == null) {
            property = list ? new Property(key, defaultValues, type)
                    : new Property(key, defaultValue, type);
            target.put(property);
        } else if (property.getType() != type || property.isList() != list) {
            property.retype(type, list);
        }
        return property;
    }

    // ---- reading ----

    private void parse(BufferedReader reader) throws IOException {
        Deque<String> openCategories = new ArrayDeque<String>();
        List<String> pendingComment = new ArrayList<String>();
        boolean firstLine = true;
        String line;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                firstLine = false;
                // Drop a UTF-8 byte order mark left by some editors.
                if (!line.isEmpty() && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
            }
            String stripped = stripLeading(line);
            String trimmed = stripped.trim();
            if (trimmed.isEmpty()) {
                pendingComment.clear();
                continue;
            }
            if (trimmed.charAt(0) == '#') {
                String text = trimmed.substring(1);
                if (text.startsWith(" ")) {
                    text = text.substring(1);
                }
                pendingComment.add(text);
                continue;
            }
            if (!openCategories.isEmpty() && isPropertyLine(stripped)) {
                Property property = parseProperty(stripped, reader);
                if (property != null) {
                    if (!pendingComment.isEmpty()) {
                        property.setComment(String.join(NEW_LINE, pendingComment));
                    }
                    getCategory(openCategories.peek()).putLoaded(property);
                }
                pendingComment.clear();
                continue;
            }
            if (trimmed.endsWith("{")) {
                String name = unquote(trimmed.substring(0, trimmed.length() - 1).trim());
                String fullName = openCategories.isEmpty() ? name : openCategories.peek() + "." + name;
                openCategories.push(fullName);
                getCategory(fullName);
                pendingComment.clear();
                continue;
            }
            if (trimmed.equals("}")) {
                if (openCategories.isEmpty()) {
                    throw new RuntimeException("Config file corrupt, too many categories closed: " + file);
                }
                openCategories.pop();
                pendingComment.clear();
                continue;
            }
            // Anything else is not part of the format and is skipped.
            pendingComment.clear();
        }
        if (!openCategories.isEmpty()) {
            throw new RuntimeException("Config file corrupt, category " + openCategories.peek() + " not closed: " + file);
        }
    }

    private static boolean isPropertyLine(String stripped) {
        return stripped.length() >= 2 && Character.isLetter(stripped.charAt(0))
                && stripped.charAt(1) == ':';
    }

    // Parses "T:key=value" or "T:key <" followed by list lines up to a line holding only '>'.
    // Returns null for a line that does not fit the format, and throws for a list left open.
    private Property parseProperty(String stripped, BufferedReader reader) throws IOException {
        Property.Type type = Property.Type.fromLetter(stripped.charAt(0));
        int position = 2;
        String key;
        if (position < stripped.length() && stripped.charAt(position) == '"') {
            int close = stripped.indexOf('"', position + 1);
            if (close < 0) {
                return null;
            }
            key = stripped.substring(position + 1, close);
            position = close + 1;
        } else {
            int start = position;
            while (position < stripped.length()) {
                char c = stripped.charAt(position);
                if (c == '=' || c == '<' || Character.isWhitespace(c)) {
                    break;
                }
                position++;
            }
            key = stripped.substring(start, position);
        }
        while (position < stripped.length() && Character.isWhitespace(stripped.charAt(position))) {
            position++;
        }
        if (key.isEmpty() || position >= stripped.length()) {
            return null;
        }
        char marker = stripped.charAt(position);
        if (marker == '=') {
            // The value is the raw text after '=', kept exactly as written.
            return new Property(key, stripped.substring(position + 1), type);
        }
        if (marker != '<') {
            return null;
        }
        List<String> values = new ArrayList<String>();
        String rest = stripped.substring(position + 1).trim();
        if (!rest.equals(">")) {
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals(">")) {
                values.add(line.trim());
            }
            if (line == null) {
                throw new RuntimeException("Config file corrupt, list " + key + " not closed: " + file);
            }
        }
        return new Property(key, values.toArray(new String[values.size()]), type);
    }

    private static String stripLeading(String line) {
        int start = 0;
        while (start < line.length() && Character.isWhitespace(line.charAt(start))) {
            start++;
        }
        return line.substring(start);
    }

    private static String unquote(String name) {
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    // ---- writing ----

    private void write(BufferedWriter writer) throws IOException {
        writer.write("# Configuration file" + NEW_LINE);
        // Every category, nested ones included, is written at the top level under its dotted name
        // (for example "a.b {"); Forge writes a child category inside its parent's braces.
        for (ConfigCategory category : categories.values()) {
            writer.write(NEW_LINE);
            writer.write(quoteIfNeeded(category.getName()) + " {" + NEW_LINE);
            boolean first = true;
            for (Property property : category.getOrderedValues()) {
                if (!first) {
                    writer.write(NEW_LINE);
                }
                first = false;
                writeProperty(writer, property);
            }
            writer.write("}" + NEW_LINE);
        }
    }

    private static void writeProperty(BufferedWriter writer, Property property) throws IOException {
        String comment = property.getComment();
        if (comment != null && !comment.isEmpty()) {
            for (String commentLine : comment.split("\r\n|\r|\n", -1)) {
                writer.write(INDENT + (commentLine.isEmpty() ? "#" : "# " + commentLine) + NEW_LINE);
            }
        }
        String prefix = property.getType().getLetter() + ":" + quoteIfNeeded(property.getName());
        if (property.isList()) {
            writer.write(INDENT + prefix + " <" + NEW_LINE);
            for (String value : property.getStringList()) {
                writer.write(INDENT + INDENT + value + NEW_LINE);
            }
            writer.write(INDENT + " >" + NEW_LINE);
        } else {
            writer.write(INDENT + prefix + "=" + property.getString() + NEW_LINE);
        }
    }

    // Names made only of letters, digits, '_', '-' and '.' are written bare, others in quotes.
    private static String quoteIfNeeded(String name) {
        boolean plain = !name.isEmpty();
        for (int i = 0; i < name.length() && plain; i++) {
            char c = name.charAt(i);
            plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.';
        }
        return plain ? name : "\"" + name + "\"";
    }

    @Override
    public String toString() {
        return "Configuration[" + file + "]";
    }
}
