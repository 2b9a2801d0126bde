// Stand-in for Forge's net.minecraftforge.common.config.ConfigElement, written for this project.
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
    public boolean isProperty() {
        return property != null;
    }

    @Override
    public Property.Type getType() {
        return property != null ? property.getType() : null;
    }

    @Override
    public boolean isList() {
        return property != null && property.isList();
    }

    @Override
    public String getComment() {
        return property != null ? property.getComment() : null;
    }

    // Properties carry no language key of their own; the screen labels them by name.
    @Override
    public String getLanguageKey() {
        return property != null ? null : category.getLanguageKey();
    }

    @Override
    public Object get() {
        if (property == null) {
            return null;
        }
        if (property.isList()) {
            return property.getStringList();
        }
        return typed(property.getString());
    }

    @Override
    public Object getDefault() {
        if (property == null) {
            return null;
        }
        if (property.isList()) {
            return property.getDefaults();
        }
        return typed(property.getDefault());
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

    @Override
    public String[] getValidValues() {
        return property != null ? property.getValidValues() : null;
    }

    @Override
    public String getMinValue() {
        return property != null ? property.getMinValue() : null;
    }

    @Override
    public String getMaxValue() {
        return property != null ? property.getMaxValue() : null;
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

    // Text that does not parse as the property's type is handed back unchanged.
    private Object typed(String text) {
        String trimmed = text.trim();
        switch (property.getType()) {
            case INTEGER:
                try {
                    return Integer.valueOf(trimmed);
                } catch (NumberFormatException exception) {
                    return text;
                }
            case DOUBLE:
                try {
                    return Double.valueOf(trimmed);
                } catch (NumberFormatException exception) {
                    return text;
                }
            case BOOLEAN:
                if ("true".equalsIgnoreCase(trimmed)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(trimmed)) {
                    return Boolean.FALSE;
                }
                return text;
            default:
                return text;
        }
    }

    @Override
    public String toString() {
        return "ConfigElement[" + getName() + "]";
    }
}
