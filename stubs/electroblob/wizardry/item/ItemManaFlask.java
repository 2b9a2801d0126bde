// Stand-in for Electroblob's Wizardry's ItemManaFlask, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import net.minecraft.item.Item;

/** A mana flask; its size's capacity is how much mana one holds (JAWMS writes it from its config). */
public class ItemManaFlask extends Item {
    public final Size size;

    public ItemManaFlask(Size size) {
        this.size = size;
    }

    public enum Size {
        SMALL(75),
        MEDIUM(350),
        LARGE(1400);

        /** Mana one flask restores; not final, as the project rewrites it from its own rules. */
        public int capacity;

        Size(int capacity) {
            this.capacity = capacity;
        }
    }
}
