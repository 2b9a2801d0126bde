/*
 * Server packet handler hooks. A held-item change from the client is routed through
 * WandInventoryMutations.select. In processCustomPayload, both SPacketSetSlot constructions record
 * a Source from directSource for the player's field_71071_by inventory, the slot index and the
 * live stack. Of the three sendPacket calls, any carrying an SPacketSetSlot go to sendDirect with
 * that Source, while other packets are sent as usual. The @Share local carries the Source from
 * constructor to send within one processCustomPayload call.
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
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NetHandlerPlayServer.class)
public abstract class NetHandlerWandPublicationServerMixin {
    /**
     * Shadowed so the hooks can reach this handler's player; both the player and its inventory are
     * passed to ServerWandBindings.
     */
    @Shadow
    public EntityPlayerMP field_147369_b;

    @Redirect(
        method = "processHeldItemChange",
        at = @At(value = "FIELD", target = "Lnet/minecraft/entity/player/InventoryPlayer;currentItem:I", opcode = Opcodes.PUTFIELD),
        require = 1,
        expect = 1
    )
    private void jawms$selection(InventoryPlayer inventory, int selected) {
        // The PUTFIELD is replaced, so currentItem is set only if select sets it.
        WandInventoryMutations.select(inventory, selected);
    }

    /**
     * require = 2 makes loading fail unless both constructor sites in processCustomPayload are
     * found.
     */
    @WrapOperation(
        method = "processCustomPayload",
        at = @At(value = "NEW", target = "(IILnet/minecraft/item/ItemStack;)Lnet/minecraft/network/play/server/SPacketSetSlot;"),
        require = 2,
        expect = 2
    )
    private SPacketSetSlot jawms$pickSource(
        int window,
        int slot,
        ItemStack live,
        Operation<SPacketSetSlot> original,
        @Share("jawms_source") LocalRef<ServerWandBindings.Source> source
    ) {
        // directSource gets the packet's slot index and live stack, paired with this handler
        // player's inventory rather than any open container.
        source.set(ServerWandBindings.directSource(field_147369_b.field_71071_by, slot, live));
        // The packet is built unchanged; only the Source is recorded alongside it.
        return original.call(window, slot, live);
    }

    @WrapOperation(
        method = "processCustomPayload",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/NetHandlerPlayServer;sendPacket(Lnet/minecraft/network/Packet;)V"
        ),
        require = 3,
        expect = 3
    )
    private void jawms$pickSend(
        NetHandlerPlayServer connection,
        Packet<?> packet,
        Operation<Void> original,
        @Share("jawms_source") LocalRef<ServerWandBindings.Source> source
    ) {
        // The instanceof check splits the three sendPacket sites. Slot packets are routed through
        // sendDirect with the shared Source, while any other packet falls back to the original
        // send.
        if (packet instanceof SPacketSetSlot) {
            ServerWandBindings.sendDirect(field_147369_b, source.get(), packet);
        } else {
            original.call(connection, packet);
        }
    }
}
