// Stand-in for Forge's ModContainer, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A loaded mod: hands each lifecycle event to its @Mod.EventHandler method for that event. */
public class ModContainer {
    private final Mod mod;
    private final Object instance;

    ModContainer(Mod mod, Object instance) {
        this.mod = mod;
        this.instance = instance;
    }

    public Mod getMod() {
        return mod;
    }

    public Object getInstance() {
        return instance;
    }

    public void handle(Object event) {
        for (Method method : instance.getClass().getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(instance, event);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                } catch (InvocationTargetException exception) {
                    Throwable cause = exception.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
    }
}
