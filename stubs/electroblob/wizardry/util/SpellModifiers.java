// Stand-in for Electroblob's Wizardry's SpellModifiers, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.Item;

/**
 * Multipliers that shape one cast: named ones ("cost", "potency", ...) and one per wand upgrade
 * item (e.g. the cooldown upgrade's cooldown multiplier). Anything unset reads as 1.
 */
public class SpellModifiers {
    public static final String COST = "cost";

    private final Map<String, Float> multipliers = new HashMap<String, Float>();
    private final Map<Item, Float> upgrades = new HashMap<Item, Float>();

    public float get(String key) {
        Float value = multipliers.get(key);
        return value == null ? 1.0f : value;
    }

    public float get(Item upgrade) {
        Float value = upgrades.get(upgrade);
        return value == null ? 1.0f : value;
    }

    /** Replaces the multiplier. The flag (whether the value is sent to clients) is not used here. */
    public SpellModifiers set(String key, float value, boolean sync) {
        multipliers.put(key, value);
        return this;
    }

    public SpellModifiers set(Item upgrade, float value, boolean sync) {
        upgrades.put(upgrade, value);
        return this;
    }

    public SpellModifiers copy() {
        SpellModifiers copy = new SpellModifiers();
        copy.multipliers.putAll(multipliers);
        copy.upgrades.putAll(upgrades);
        return copy;
    }

    @Override
    public String toString() {
        return multipliers + " " + upgrades;
    }
}
