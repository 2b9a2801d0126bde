/*
 * Routes reports of writes into watched player inventories, and of selected-slot and item-data
 * changes, either to the server player's binding tick or to the proxy. watch registers an
 * inventory under both of its list objects, so a write reported by list identity can be traced
 * back to its inventory. Reports from any thread other than the one that called watch are ignored.
 * The map is guarded by the class lock, but the callbacks run outside it.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public final class WandInventoryMutations {
    /**
     * Keyed by list object identity; each Watch appears twice, once per list.
     */
    private static final Map<Object, Watch> WATCHED = new IdentityHashMap<>();
    private WandInventoryMutations() {}

    /**
     * Watching again replaces the entry and ties it to the calling thread.
     */
    public static synchronized void watch(InventoryPlayer inventory) {
        Watch watch = new Watch(inventory);
        WATCHED.put(inventory.field_70462_a, watch);
        WATCHED.put(inventory.field_184439_c, watch);
    }

    public static synchronized void unwatch(InventoryPlayer inventory) {
        WATCHED.remove(inventory.field_70462_a);
        WATCHED.remove(inventory.field_184439_c);
    }

    /**
     * Ignored unless the list is watched, the call comes on the watching thread, and both values
     * are ItemStacks.
     */
    public static void wrote(Object list, int index, Object previous, Object installed) {
        Watch watch;
        synchronized (WandInventoryMutations.class) {
            watch = WATCHED.get(list);
        }
        if (watch == null || watch.thread != Thread.currentThread()
                || !(previous instanceof ItemStack) || !(installed instanceof ItemStack)) return;
        InventoryPlayer inventory = watch.inventory;
        if (inventory.field_70458_d instanceof EntityPlayerMP) {
            ServerWandBindings owner = ParticipantUseService.wands((EntityPlayerMP) inventory.field_70458_d);
            if (owner != null) owner.tick();
        } else {
            // Off-hand writes are reported as slot 40.
            JustAnotherWizardryManaSystemMod.proxy.wandInventoryWrite(inventory,
                    list == inventory.field_184439_c ? 40 + index : index,
                    (ItemStack) previous, (ItemStack) installed);
        }
    }

    /**
     * The new index is stored even when unchanged; only a real change triggers a tick or a proxy
     * notice.
     */
    public static void select(InventoryPlayer inventory, int selected) {
        int previous = inventory.field_70461_c;
        inventory.field_70461_c = selected;
        if (previous == selected) return;
        if (inventory.field_70458_d instanceof EntityPlayerMP) {
            ServerWandBindings owner = ParticipantUseService.wands((EntityPlayerMP) inventory.field_70458_d);
            if (owner != null) owner.tick();
        } else {
            JustAnotherWizardryManaSystemMod.proxy.wandSelectionChanged(inventory);
        }
    }

    public static void dataChanged(ItemStack stack) {
        List<Watch> watches;
        synchronized (WandInventoryMutations.class) {
            // The HashSet drops the duplicate entry from the second key, so each watched inventory
            // is visited once.
            watches = new ArrayList<>(new HashSet<>(WATCHED.values()));
        }
        for (Watch watch : watches) {
            InventoryPlayer inventory = watch.inventory;
            // Reacts only when stack is, as the same object, the func_70448_g result or the first
            // entry of the second list.
            if (watch.thread != Thread.currentThread()
                    || inventory.func_70448_g() != stack
                            && inventory.field_184439_c.get(0) != stack) continue;
            if (inventory.field_70458_d instanceof EntityPlayerMP) {
                ServerWandBindings owner = ParticipantUseService.wands((EntityPlayerMP) inventory.field_70458_d);
                if (owner != null) owner.tick();
            } else {
                JustAnotherWizardryManaSystemMod.proxy.wandSelectionChanged(inventory);
            }
        }
    }

    private static final class Watch {
        final InventoryPlayer inventory;
        final Thread thread;
        Watch(InventoryPlayer inventory) {
            this.inventory = inventory;
            thread = Thread.currentThread();
        }
    }
}
