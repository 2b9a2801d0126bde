// Stand-in for Minecraft's RegistryNamespaced, written from this project's call sites; not the host's code.
package net.minecraft.util.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegistryNamespaced<K, V> implements Iterable<V> {
    private final Map<K, V> values = new LinkedHashMap<K, V>();

    public void func_82595_a(K key, V value) {
        values.put(key, value);
    }

    public boolean func_148741_d(K key) {
        return values.containsKey(key);
    }

    @Override
    public Iterator<V> iterator() {
        return values.values().iterator();
    }
}
