// Stand-in for Forge's net.minecraftforge.fml.client.config.IConfigElement, written for this project.
package net.minecraftforge.fml.client.config;

import java.util.List;

import net.minecraftforge.common.config.Property;

// One entry of a config screen: either a category (with child elements) or a single property.
public interface IConfigElement {
    String getName();

    boolean isProperty();

    // The property's type, or null for a category.
    Property.Type getType();

    boolean isList();

    String getComment();

    String getLanguageKey();

    // Current value: Integer, Double, Boolean or String for a single value (the raw String when
    // the text does not parse as the type), String[] for a list, null for a category.
    Object get();

    // Default value, in the same form as get().
    Object getDefault();

    // Writes a value back into the property: a single value, or an Object[] for a list.
    void set(Object value);

    // Allowed values, or null when any value is allowed.
    String[] getValidValues();

    // Range as text, or null when there is none.
    String getMinValue();

    String getMaxValue();

    List<IConfigElement> getChildElements();
}
