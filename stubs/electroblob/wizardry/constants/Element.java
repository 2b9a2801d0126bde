// Stand-in for Electroblob's Wizardry's Element, written from this project's call sites; not the host's code.
package electroblob.wizardry.constants;

import java.util.Locale;

public enum Element {
    MAGIC("Magic"),
    FIRE("Fire"),
    FROST("Frost"),
    LIGHTNING("Lightning"),
    NECROMANCY("Necromancy"),
    EARTH("Earth"),
    SORCERY("Sorcery"),
    HEALING("Healing");

    private final String displayName;

    Element(String displayName) {
        this.displayName = displayName;
    }

    /** The lower-case name, e.g. "fire"; this is what fromName reads. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Looks an element up by its lower-case name; an unknown name is an IllegalArgumentException. */
    public static Element fromName(String name) {
        for (Element element : values()) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        throw new IllegalArgumentException("No such element: " + name);
    }
}
