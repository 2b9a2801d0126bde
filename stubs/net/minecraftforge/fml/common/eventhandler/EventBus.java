// Stand-in for Forge's EventBus, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls each registered object's @SubscribeEvent methods whose parameter type the posted event
 * is an instance of, in priority order; registering the same object again does nothing.
 */
public class EventBus {
    private final Map<Object, List<Listener>> listeners = new IdentityHashMap<Object, List<Listener>>();
    private final List<Listener> ordered = new ArrayList<Listener>();

    public synchronized void register(Object target) {
        if (listeners.containsKey(target)) {
            return;
        }
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<Listener>();
        for (Method method : type.getMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            // The stub silently skips annotated methods that take other than one parameter. Forge
            // rejects them, and parameters that are not Event types, with an
            // IllegalArgumentException.
            if (annotation == null || method.getParameterCount() != 1
                    || java.lang.reflect.Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            found.add(new Listener(isClass ? null : target, method, annotation));
        }
        listeners.put(target, found);
        ordered.addAll(found);
        Collections.sort(ordered, new Comparator<Listener>() {
            @Override
            public int compare(Listener first, Listener second) {
                return first.annotation.priority().compareTo(second.annotation.priority());
            }
        });
    }

    public synchronized void unregister(Object target) {
        List<Listener> removed = listeners.remove(target);
        if (removed != null) {
            ordered.removeAll(removed);
        }
    }

    /** Returns true when a listener cancelled the event. */
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Listener>(ordered);
        }
        for (Listener listener : snapshot) {
            if (!listener.accepts(event) || (event.isCanceled() && !listener.annotation.receiveCanceled())) {
                continue;
            }
            try {
                listener.method.invoke(listener.target, event);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            } catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private static final class Listener {
        final Object target;
        final Method method;
        final SubscribeEvent annotation;

        Listener(Object target, Method method, SubscribeEvent annotation) {
            this.target = target;
            this.method = method;
            this.annotation = annotation;
            method.setAccessible(true);
        }

        boolean accepts(Event event) {
            if (!method.getParameterTypes()[0].isInstance(event)) {
                return false;
            }
            Type parameter = method.getGenericParameterTypes()[0];
            if (event instanceof GenericEvent && parameter instanceof ParameterizedType) {
                return ((ParameterizedType) parameter).getActualTypeArguments()[0]
                        .equals(((GenericEvent<?>) event).getGenericType());
            }
            return true;
        }
    }
}
