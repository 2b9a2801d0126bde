// Stand-in for Minecraft's SPacketSetSlot, written from this project's call sites; not the host's code.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

/**
 * Reading, writing and processing this packet throw here, through Packet's defaults, unlike
 * Minecraft's packet, which implements all three.
 */
public class SPacketSetSlot implements Packet<INetHandler> {
    private final int windowId;
    private final int slot;
    private final ItemStack item;

    public SPacketSetSlot(int windowId, int slot, ItemStack item) {
        this.windowId = windowId;
        this.slot = slot;
        this.item = item.func_77946_l();
    }

    public int func_149175_c() {
        return windowId;
    }

    public int func_149173_d() {
        return slot;
    }

    public ItemStack func_149174_e() {
        return item;
    }
}
