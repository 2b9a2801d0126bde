// Stand-in for Forge's ConfigCategory, written from this project's call sites; not the host's code.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigCategory {
    private final String name;
    // Insertion order: keys read from the file first, keys added later by code after them.
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
    private boolean changed;

    public ConfigCategory(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public Property get(String key) {
        return properties.get(key);
    }

    public Property remove(String key) {
        Property removed = properties.remove(key);
        if (removed != null) {
            changed = true;
        }
        return removed;
    }

    public List<Property> getOrderedValues() {
        return new ArrayList<Property>(properties.values());
    }

    // Package-private helpers used by Configuration.

    // Adding a key through code changes the file content; loading uses putLoaded instead.
    void put(Property property) {
        properties.put(property.getName(), property);
        changed = true;
    }

    void putLoaded(Property property) {
        properties.put(property.getName(), property);
    }

    boolean hasChanged() {
        if (changed) {
            return true;
        }
        for (Property property : properties.values()) {
            if (property.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    void resetChangedState() {
        changed = false;
        for (Property property : properties.values()) {
            property.resetChangedState();
        }
    }
}
