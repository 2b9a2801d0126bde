// Stand-in for Forge's ForgeRegistry, written from this project's call sites; not the host's code.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.util.ResourceLocation;

/** Values by registry name, in registration order; each value also gets a numeric id (its position). */
public class ForgeRegistry<V> {
    private final Function<? super V, ResourceLocation> namer;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<ResourceLocation, V>();
    private final List<V> byId = new ArrayList<V>();

    /** The function gives a value's registry name, used by register(V). */
    public ForgeRegistry(Function<? super V, ResourceLocation> namer) {
        this.namer = namer;
    }

    public void register(V value) {
        register(namer.apply(value), value);
    }

    /** Each name may be registered once. */
    public synchronized void register(ResourceLocation name, V value) {
        if (name == null || value == null) {
            throw new NullPointerException("A registry entry needs a name and a value");
        }
        if (values.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate registry name " + name);
        }
        values.put(name, value);
        byId.add(value);
    }

    /** Returns null for a name that was never registered. */
    public synchronized V getValue(ResourceLocation name) {
        return values.get(name);
    }

    public synchronized V getValue(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    /** Returns -1 for a value that is not registered (compared by identity). */
    public synchronized int getID(V value) {
        for (int i = 0; i < byId.size(); i++) {
            if (byId.get(i) == value) {
                return i;
            }
        }
        return -1;
    }

    public synchronized Collection<V> getValuesCollection() {
        return Collections.unmodifiableList(new ArrayList<V>(byId));
    }
}
