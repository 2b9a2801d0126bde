// Stand-in for Forge's Loader, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.fml.relauncher.Side;

/** Knows which mods the host was started with, and loads a @Mod class as FML does. */
public class Loader {
    private static final Loader INSTANCE = new Loader();

    private final Set<String> loadedMods = new LinkedHashSet<String>();

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modId) {
        return INSTANCE.loadedMods.contains(modId);
    }

    public Set<String> getLoadedModIds() {
        return Collections.unmodifiableSet(loadedMods);
    }

    /** Marks mods that are present without a @Mod class here, such as the host's own. */
    public void addLoadedMods(String... modIds) {
        Collections.addAll(loadedMods, modIds);
    }

    /**
     * Loads a mod: collects the @CapabilityInject fields of its classes, fills its @SidedProxy
     * fields for the side and constructs it.
     */
    public ModContainer loadMod(Class<?> modClass, Side side) {
        Mod mod = modClass.getAnnotation(Mod.class);
        loadedMods.add(mod.modid());
        for (Class<?> type : modClasses(modClass)) {
            CapabilityManager.INSTANCE.collectInjectTargets(type);
        }
        try {
            for (Field field : modClass.getDeclaredFields()) {
                SidedProxy proxy = field.getAnnotation(SidedProxy.class);
                if (proxy != null) {
                    String name = side.isClient() ? proxy.clientSide() : proxy.serverSide();
                    field.set(null, Class.forName(name).getConstructor().newInstance());
                }
            }
            return new ModContainer(mod, modClass.getConstructor().newInstance());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load mod " + mod.modid(), exception);
        }
    }

    /** The classes in the mod class's package and below, from its class-path directory. */
    private static List<Class<?>> modClasses(Class<?> modClass) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String packagePath = modClass.getPackage().getName().replace('.', File.separatorChar);
        try {
            Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path base = root.resolve(packagePath);
            try (Stream<Path> files = Files.walk(base)) {
                for (Object file : files.toArray()) {
                    String relative = root.relativize((Path) file).toString();
                    if (relative.endsWith(".class")) {
                        String name = relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.');
                        try {
                            classes.add(Class.forName(name, false, modClass.getClassLoader()));
                        } catch (ClassNotFoundException | LinkageError exception) {
                            // a class that cannot load here holds no capability field we need
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not scan the classes of " + modClass.getName(), exception);
        }
        return classes;
    }
}
