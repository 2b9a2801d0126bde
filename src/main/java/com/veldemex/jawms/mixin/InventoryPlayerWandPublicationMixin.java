/*
 * Hooks the player inventory for wand publication. Every write to currentItem in any
 * InventoryPlayer method is replaced by a call to WandInventoryMutations.select. In
 * placeItemBackInInventory, a Source is built with directSource from the slot packet's slot index
 * and live stack when the SPacketSetSlot is constructed. It is passed through a shared local and
 * given to sendDirect with the owning player, in place of the plain sendPacket.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.veldemex.jawms.internal.casting.ServerWandBindings;
import com.veldemex.jawms.internal.casting.WandInventoryMutations;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketSetSlot;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(InventoryPlayer.class)
public abstract class InventoryPlayerWandPublicationMixin {
    /**
     * method = "*" matches every method of InventoryPlayer, and require = 1 only demands at least
     * one match. Because the PUTFIELD itself is replaced, currentItem changes only if select
     * writes it.
     */
    @Redirect(
        method = "*",
        at = @At(value = "FIELD", target = "Lnet/minecraft/entity/player/InventoryPlayer;currentItem:I", opcode = Opcodes.PUTFIELD),
        require = 1
    )
    private void jawms$selection(InventoryPlayer inventory, int selected) {
        WandInventoryMutations.select(inventory, selected);
    }

    @WrapOperation(
        method = "placeItemBackInInventory",
        at = @At(value = "NEW", target = "(IILnet/minecraft/item/ItemStack;)Lnet/minecraft/network/play/server/SPacketSetSlot;"),
        require = 1,
        expect = 1
    )
    private SPacketSetSlot jawms$directSource(
        int window,
        int slot,
        ItemStack live,
        Operation<SPacketSetSlot> original,
        @Share("jawms_source") LocalRef<ServerWandBindings.Source> source
    ) {
        // directSource sees the live stack before the packet exists. The packet is then built
        // unchanged with the same window, slot and stack.
        source.set(ServerWandBindings.directSource((InventoryPlayer) (Object) this, slot, live));
        return original.call(window, slot, live);
    }

    @WrapOperation(
        method = "placeItemBackInInventory",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/NetHandlerPlayServer;sendPacket(Lnet/minecraft/network/Packet;)V"
        ),
        require = 1,
        expect = 1
    )
    private void jawms$directSend(
        NetHandlerPlayServer connection,
        Packet<?> packet,
        Operation<Void> original,
        @Share("jawms_source") LocalRef<ServerWandBindings.Source> source
    ) {
        // field_70458_d is cast to EntityPlayerMP, so this path expects a server player as the
        // owner. The original sendPacket is not called, and the packet is handed to sendDirect
        // with the Source recorded by the constructor hook.
        ServerWandBindings.sendDirect(
            (EntityPlayerMP) ((InventoryPlayer) (Object) this).field_70458_d,
            source.get(), packet);
    }
}
