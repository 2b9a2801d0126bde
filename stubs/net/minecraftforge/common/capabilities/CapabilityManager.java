// Stand-in for Forge's CapabilityManager, written from this project's call sites; not the host's code.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Registers capabilities and fills the static fields annotated with @CapabilityInject that the
 * loader found in the mod's classes, as Forge does from its class scan.
 */
public class CapabilityManager {
    public static final CapabilityManager INSTANCE = new CapabilityManager();

    private final Map<String, Capability<?>> providers = new HashMap<String, Capability<?>>();
    private final Map<String, List<Field>> injectTargets = new HashMap<String, List<Field>>();

    /** Remembers every @CapabilityInject field of a class; the loader calls it for each mod class. */
    public void collectInjectTargets(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            CapabilityInject inject = field.getAnnotation(CapabilityInject.class);
            if (inject != null && Modifier.isStatic(field.getModifiers())) {
                String name = inject.value().getName().intern();
                if (!injectTargets.containsKey(name)) {
                    injectTargets.put(name, new ArrayList<Field>());
                }
                injectTargets.get(name).add(field);
                Capability<?> registered = providers.get(name);
                if (registered != null) {
                    inject(field, registered);
                }
            }
        }
    }

    public <T> void register(Class<T> type, Capability.IStorage<T> storage, Callable<? extends T> factory) {
        String name = type.getName().intern();
        if (providers.containsKey(name)) {
            throw new IllegalArgumentException("Cannot register a capability implementation multiple times : " + name);
        }
        Capability<T> capability = new Capability<T>(name, storage, factory);
        providers.put(name, capability);
        List<Field> targets = injectTargets.get(name);
        if (targets != null) {
            for (Field field : targets) {
                inject(field, capability);
            }
        }
    }

    /** Writes a static final field, which plain reflection refuses on this JDK. */
    private static void inject(Field field, Capability<?> capability) {
        try {
            Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeType.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // The class's own initializer must run first, or it would overwrite the value.
            unsafeType.getMethod("ensureClassInitialized", Class.class).invoke(unsafe, field.getDeclaringClass());
            Object base = unsafeType.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
            long offset = (Long) unsafeType.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
            unsafeType.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, capability);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not inject capability into " + field, exception);
        }
    }
}
