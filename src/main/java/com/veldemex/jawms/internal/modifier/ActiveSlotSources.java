/*
 * Decides once, in initialize, which optional slot sources join mana evaluation, and publishes
 * them through a volatile list that current() reads. Before initialize runs, or when Baubles is
 * absent, that list is empty and the adapter class is never loaded.
 */
package com.veldemex.jawms.internal.modifier;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.fml.common.Loader;

/**
 * Selects optional active stack locations without importing their APIs unless loaded.
 */
public final class ActiveSlotSources {

    private static final String BAUBLES_SOURCE =
        "com.veldemex.jawms.internal.integration.baubles.BaublesActiveSlotSource";
    private static volatile List<ActiveSlotSource> sources = Collections.emptyList();

    private ActiveSlotSources() {
    }

    /**
     * Creates the optional adapter only after Forge has loaded its dependency.
     */
    public static void initialize() {
        sources = createSources(
            Loader.isModLoaded("baubles"),
            () -> instantiate(BAUBLES_SOURCE));
    }

    static List<ActiveSlotSource> current() {
        return sources;
    }

    static List<ActiveSlotSource> createSources(boolean baublesLoaded, Supplier<?> baublesFactory) {
        if (!baublesLoaded) {
            return Collections.emptyList();
        }

        // A factory result that is not an ActiveSlotSource, including null, fails with
        // IllegalStateException instead of being added.
        Object candidate = baublesFactory.get();
        if (!(candidate instanceof ActiveSlotSource)) {
            throw new IllegalStateException(
                "The optional Baubles slot adapter does not implement ActiveSlotSource.");
        }
        return Collections.singletonList((ActiveSlotSource) candidate);
    }

    private static Object instantiate(String className) {
        try {
            // Loads and initializes the class through this class's loader, then calls its
            // no-argument constructor. Missing classes, linkage errors and constructor failures
            // all surface as one IllegalStateException that carries the cause.
            Class<?> type = Class.forName(className, true, ActiveSlotSources.class.getClassLoader());
            Constructor<?> constructor = type.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException(
                "Baubles is installed, but JAWMS could not initialize its slot adapter.",
                exception);
        }
    }
}
