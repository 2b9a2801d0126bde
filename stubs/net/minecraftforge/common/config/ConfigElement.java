// Stand-in for Forge's ConfigElement, written from this project's call sites; not the host's code.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.client.config.IConfigElement;

// Wraps either a whole category or one property for a config screen. Property elements write
// their edits straight into the Property, so the owning Configuration sees them as changes.
public class ConfigElement implements IConfigElement {
    private final ConfigCategory category;
    private final Property property;

    public ConfigElement(ConfigCategory category) {
        if (category == null) {
            throw new NullPointerException("category");
        }
        this.category = category;
        this.property = null;
    }

    public ConfigElement(Property property) {
        if (property == null) {
            throw new NullPointerException("property");
        }
        this.category = null;
        this.property = property;
    }

    @Override
    public String getName() {
        return property != null ? property.getName() : category.getName();
    }

    @Override
    public void set(Object value) {
        if (property == null) {
            throw new UnsupportedOperationException("A category has no value: " + category.getName());
        }
        if (property.isList()) {
            if (value instanceof Object[]) {
                Object[] items = (Object[]) value;
                String[] texts = new String[items.length];
                for (int i = 0; i < items.length; i++) {
                    texts[i] = items[i] == null ? "" : String.valueOf(items[i]);
                }
                property.set(texts);
            } else {
                property.set(new String[] {value == null ? "" : String.valueOf(value)});
            }
            return;
        }
        if (value instanceof Object[]) {
            throw new IllegalArgumentException("Property " + property.getName() + " is not a list");
        }
        property.set(value == null ? "" : String.valueOf(value));
    }

    // One element per property of the category, in the category's order.
    @Override
    public List<IConfigElement> getChildElements() {
        if (property != null) {
            return Collections.emptyList();
        }
        List<IConfigElement> children = new ArrayList<IConfigElement>();
        for (Property child : category.getOrderedValues()) {
            children.add(new ConfigElement(child));
        }
        return children;
    }
}
