// Stand-in for Forge's IConfigElement, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.client.config;

import java.util.List;

// One entry of a config screen: either a category (with child elements) or a single property.
public interface IConfigElement {
    String getName();

    // Writes a value back into the property: a single value, or an Object[] for a list.
    void set(Object value);

    List<IConfigElement> getChildElements();
}
