/*
 * Client-side counterparts of the wand publication hooks. The server-driven held-item change goes
 * through WandInventoryMutations.select instead of writing currentItem directly. Handling of
 * SPacketSetSlot and SPacketWindowItems is wrapped so that ClientWandPublications.apply receives
 * each packet, the handler and the vanilla handling as a deferred callback.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.veldemex.jawms.client.ClientWandPublications;
import com.veldemex.jawms.internal.casting.WandInventoryMutations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.network.PacketThreadUtil;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.network.play.server.SPacketWindowItems;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NetHandlerPlayClient.class)
public abstract class NetHandlerWandPublicationClientMixin {
    @Redirect(
        method = "handleHeldItemChange",
        at = @At(value = "FIELD", target = "Lnet/minecraft/entity/player/InventoryPlayer;currentItem:I", opcode = Opcodes.PUTFIELD),
        require = 1,
        expect = 1
    )
    private void jawms$serverSelection(InventoryPlayer inventory, int selected) {
        // The field write is replaced, so currentItem changes only if select sets it. expect = 1
        // ties this hook to the single write in handleHeldItemChange.
        WandInventoryMutations.select(inventory, selected);
    }

    @WrapMethod(method = "handleSetSlot", require = 1, expect = 1)
    private void jawms$slotApplication(SPacketSetSlot packet, Operation<Void> original) {
        NetHandlerPlayClient handler = (NetHandlerPlayClient) (Object) this;
        // func_180031_a is invoked ahead of apply with the packet, the handler and
        // Minecraft.func_71410_x(). It therefore runs whether or not apply later runs the original
        // handler.
        PacketThreadUtil.func_180031_a(packet, handler, Minecraft.func_71410_x());
        // original.call is wrapped in a lambda, so apply decides whether and when the vanilla slot
        // update takes place.
        ClientWandPublications.apply(packet, handler, () -> original.call(packet));
    }

    @WrapMethod(method = "handleWindowItems", require = 1, expect = 1)
    private void jawms$windowApplication(SPacketWindowItems packet, Operation<Void> original) {
        NetHandlerPlayClient handler = (NetHandlerPlayClient) (Object) this;
        PacketThreadUtil.func_180031_a(packet, handler, Minecraft.func_71410_x());
        // Same order as the slot handler, applied to a whole window's item list.
        ClientWandPublications.apply(packet, handler, () -> original.call(packet));
    }
}
