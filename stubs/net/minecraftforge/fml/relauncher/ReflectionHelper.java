// Stand-in for Forge's ReflectionHelper, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    /** The first of the names that the class declares, made accessible. */
    public static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // try the next name
            }
        }
        throw new IllegalStateException("None of the fields " + String.join(", ", names) + " exists in " + type.getName());
    }
}
