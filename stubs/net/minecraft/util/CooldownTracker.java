// Stand-in for Minecraft's CooldownTracker, written from this project's call sites; not the host's code.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.Item;

public class CooldownTracker {
    private final Map<Item, Integer> cooldowns = new HashMap<Item, Integer>();

    public void func_185145_a(Item item, int ticks) {
        cooldowns.put(item, ticks);
    }

    public void tick() {
        for (Map.Entry<Item, Integer> entry : cooldowns.entrySet()) {
            entry.setValue(Math.max(0, entry.getValue() - 1));
        }
    }
}
