/*
 * Adds two hooks to NetworkManager. An outgoing WandPublicationPair is intercepted at
 * dispatchPacket and written as two packets: the pair's marker first, with no listeners, then its
 * original packet with the caller's listeners. Both writes happen in a single run on the channel's
 * event loop. An incoming packet at channelRead0 is dropped when the mod's proxy is set and its
 * allowWandPacket rejects the packet for this manager and its current field_150744_m handler.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.casting.WandPublicationPair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NetworkManager.class)
public abstract class NetworkManagerWandPublicationMixin {
    @Shadow
    private Channel field_150746_k;

    @Shadow
    private INetHandler field_150744_m;

    /**
     * Shadow stub bound to NetworkManager's own method; the body never runs, and the
     * AssertionError only marks that.
     */
    @Shadow
    private void func_150732_b(Packet<?> packet, GenericFutureListener<? extends Future<? super Void>>[] futureListeners) {
        throw new AssertionError();
    }

    @Inject(
        method = "dispatchPacket",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        expect = 1
    )
    private void jawms$dispatchPair(
        Packet<?> packet,
        GenericFutureListener<? extends Future<? super Void>>[] listeners,
        CallbackInfo callback
    ) {
        // Any other packet returns here and is dispatched as usual.
        if (!(packet instanceof WandPublicationPair)) {
            return;
        }

        // Cancelling stops the vanilla dispatch, so the pair object itself is never written, only
        // its two parts.
        callback.cancel();
        WandPublicationPair pair = (WandPublicationPair) packet;
        Runnable write = () -> {
            // The marker gets null listeners, so the caller's listeners fire only for the original
            // packet.
            this.func_150732_b(pair.marker, null);
            this.func_150732_b(pair.original, listeners);
        };
        // Writing inline when already on the event loop keeps the order. Otherwise both writes are
        // queued as one task, so nothing else on that loop runs between the marker and the
        // original.
        if (this.field_150746_k.eventLoop().inEventLoop()) {
            write.run();
        } else {
            this.field_150746_k.eventLoop().execute(write);
        }
    }

    @Inject(
        method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/Packet;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        expect = 1
    )
    private void jawms$associateDecodedPacket(
        ChannelHandlerContext context,
        Packet<?> packet,
        CallbackInfo callback
    ) {
        // A null proxy lets every packet through. Cancelling at HEAD skips the vanilla handling of
        // a rejected packet.
        if (JustAnotherWizardryManaSystemMod.proxy != null
            && !JustAnotherWizardryManaSystemMod.proxy.allowWandPacket(
                (NetworkManager) (Object) this, this.field_150744_m, packet)) {
            callback.cancel();
        }
    }
}
