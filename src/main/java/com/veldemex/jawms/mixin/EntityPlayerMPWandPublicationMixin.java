/*
 * Routes the server's slot and window item packets for a player through ServerWandBindings instead
 * of the plain send. For a single slot, the snapshot stack given to sendSlotContents is mapped
 * with copiedSource, and sendSlot receives the player, the container's field_75152_c, the slot and
 * the packet. For a whole window, one Source per item is built with liveSource when the
 * SPacketWindowItems is constructed. That array is kept in a shared local and handed to sendWindow
 * at the first sendPacket call of the same sendAllContents invocation.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.veldemex.jawms.internal.casting.ServerWandBindings;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketWindowItems;
import net.minecraft.util.NonNullList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityPlayerMP.class)
public abstract class EntityPlayerMPWandPublicationMixin {
    @WrapOperation(
        method = "sendSlotContents",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/NetHandlerPlayServer;sendPacket(Lnet/minecraft/network/Packet;)V"
        ),
        require = 1,
        expect = 1
    )
    private void jawms$sendSlot(
        NetHandlerPlayServer connection,
        Packet<?> packet,
        Operation<Void> original,
        @Local(argsOnly = true) Container container,
        @Local(argsOnly = true) int slot,
        @Local(argsOnly = true) ItemStack snapshot
    ) {
        // original is never called here, so whether the packet reaches the connection depends on
        // sendSlot alone.
        ServerWandBindings.sendSlot(
            (EntityPlayerMP) (Object) this, container.field_75152_c, slot,
            ServerWandBindings.copiedSource(snapshot), packet);
    }

    @WrapOperation(
        method = "sendAllContents",
        at = @At(
            value = "NEW",
            target = "(ILnet/minecraft/util/NonNullList;)Lnet/minecraft/network/play/server/SPacketWindowItems;"
        ),
        require = 1,
        expect = 1
    )
    private SPacketWindowItems jawms$bulkSources(
        int window,
        NonNullList<ItemStack> items,
        Operation<SPacketWindowItems> original,
        @Local(argsOnly = true) Container container,
        @Share("jawms_sources") LocalRef<ServerWandBindings.Source[]> shared
    ) {
        // The array has one entry per item, filled by index, so sources[i] describes items.get(i).
        // An empty list yields an empty array.
        ServerWandBindings.Source[] sources = new ServerWandBindings.Source[items.size()];
        for (int slot = 0; slot < sources.length; ++slot) {
            sources[slot] = ServerWandBindings.liveSource(
                (EntityPlayerMP) (Object) this, container, slot, items.get(slot));
        }
        // The array is stored before the packet is built, so the sendPacket hook later in the same
        // sendAllContents call can read it from the shared local.
        shared.set(sources);
        // The packet is still built by the original constructor with the same window id and item
        // list.
        return original.call(window, items);
    }

    @WrapOperation(
        method = "sendAllContents",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/NetHandlerPlayServer;sendPacket(Lnet/minecraft/network/Packet;)V",
            ordinal = 0
        ),
        require = 1,
        expect = 1
    )
    private void jawms$sendWindow(
        NetHandlerPlayServer connection,
        Packet<?> packet,
        Operation<Void> original,
        @Local(argsOnly = true) Container container,
        @Share("jawms_sources") LocalRef<ServerWandBindings.Source[]> shared
    ) {
        // ordinal = 0 limits this to the first sendPacket in sendAllContents. As with single
        // slots, the original send is not called, and the array set by jawms$bulkSources in this
        // invocation is passed along.
        ServerWandBindings.sendWindow(
            (EntityPlayerMP) (Object) this, container.field_75152_c, shared.get(), packet);
    }
}
