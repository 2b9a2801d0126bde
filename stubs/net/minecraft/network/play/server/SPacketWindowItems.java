// Stand-in for Minecraft's SPacketWindowItems, written from this project's call sites; not the host's code.
package net.minecraft.network.play.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

/**
 * Reading, writing and processing this packet throw here, through Packet's defaults, unlike
 * Minecraft's packet, which implements all three.
 */
public class SPacketWindowItems implements Packet<INetHandler> {
    private final int windowId;
    private final List<ItemStack> itemStacks = new ArrayList<ItemStack>();

    public SPacketWindowItems(int windowId, List<ItemStack> stacks) {
        this.windowId = windowId;
        for (ItemStack stack : stacks) {
            itemStacks.add(stack.func_77946_l());
        }
    }

    public int func_148911_c() {
        return windowId;
    }

    public List<ItemStack> func_148910_d() {
        return itemStacks;
    }
}
