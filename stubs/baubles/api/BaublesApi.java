// Stand-in for Baubles' BaublesApi, written from this project's call sites; not the host's code.
package baubles.api;

import java.util.Map;
import java.util.WeakHashMap;

import baubles.api.cap.IBaublesItemHandler;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** Every player has SLOTS bauble slots, empty at first, kept for as long as the player object lives. */
public class BaublesApi {
    public static final int SLOTS = 7;

    private static final Map<EntityPlayer, IBaublesItemHandler> HANDLERS = new WeakHashMap<EntityPlayer, IBaublesItemHandler>();

    public static synchronized IBaublesItemHandler getBaublesHandler(EntityPlayer player) {
        IBaublesItemHandler handler = HANDLERS.get(player);
        if (handler == null) {
            handler = new Slots();
            HANDLERS.put(player, handler);
        }
        return handler;
    }

    private static final class Slots implements IBaublesItemHandler {
        private final ItemStack[] stacks = new ItemStack[SLOTS];

        Slots() {
            java.util.Arrays.fill(stacks, ItemStack.field_190927_a);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack == null ? ItemStack.field_190927_a : stack;
        }
    }
}
