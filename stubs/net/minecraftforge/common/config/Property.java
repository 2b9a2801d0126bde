// Stand-in for Forge's Property, written from this project's call sites; not the host's code.
package net.minecraftforge.common.config;

import java.util.Arrays;

public class Property {

    // The type letters are the ones used in the .cfg text format ("I:name=1").
    public enum Type {
        STRING('S'),
        INTEGER('I'),
        BOOLEAN('B'),
        DOUBLE('D');

        private final char letter;

        Type(char letter) {
            this.letter = letter;
        }

        public char getLetter() {
            return letter;
        }

        // Unknown letters are read as strings, the value text is kept either way.
        public static Type fromLetter(char letter) {
            char upper = Character.toUpperCase(letter);
            for (Type type : values()) {
                if (type.letter == upper) {
                    return type;
                }
            }
            return STRING;
        }
    }

    private final String name;
    private Type type;
    private boolean list;
    // Raw text as read from the file or set by code; never parsed here.
    private String value;
    private String[] values;
    private String comment;
    private boolean changed;

    public Property(String name, String value, Type type) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
        this.type = type == null ? Type.STRING : type;
        this.list = false;
        this.value = value == null ? "" : value;
        this.values = new String[0];
    }

    public Property(String name, String[] values, Type type) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
        this.type = type == null ? Type.STRING : type;
        this.list = true;
        this.value = "";
        this.values = copy(values);
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean isList() {
        return list;
    }

    public String getString() {
        if (list) {
            return values.length > 0 ? values[0] : "";
        }
        return value;
    }

    public String[] getStringList() {
        if (!list) {
            return new String[] {value};
        }
        return copy(values);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // Only a config screen offers the valid values, and this stand-in draws none.
    public void setValidValues(String[] validValues) {
    }

    public void set(String value) {
        this.value = value == null ? "" : value;
        if (list) {
            this.values = new String[] {this.value};
        }
        changed = true;
    }

    public void set(String[] values) {
        this.values = copy(values);
        if (!list) {
            this.value = this.values.length > 0 ? this.values[0] : "";
        }
        changed = true;
    }

    // Package-private helpers used by Configuration.

    // Called when code asks for a key with a different type or list-ness than the file had; the
    // text is kept, only its interpretation changes.
    void retype(Type newType, boolean newList) {
        type = newType;
        if (newList && !list) {
            values = new String[] {value};
            value = "";
        } else if (!newList && list) {
            value = values.length > 0 ? values[0] : "";
            values = new String[0];
        }
        list = newList;
    }

    boolean hasChanged() {
        return changed;
    }

    void resetChangedState() {
        changed = false;
    }

    private static String[] copy(String[] source) {
        if (source == null) {
            return new String[0];
        }
        String[] result = Arrays.copyOf(source, source.length);
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = "";
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name + "=" + (list ? Arrays.toString(values) : value);
    }
}
