// Stand-in for Forge's GenericEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Type;

/** An event whose listeners also name its type argument, such as AttachCapabilitiesEvent<Entity>. */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
