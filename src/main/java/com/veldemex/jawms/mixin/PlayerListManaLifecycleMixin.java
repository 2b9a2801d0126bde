/*
 * Connects the server's PlayerList to the mana lifecycle at each point where a player entity
 * starts or stops standing for a connected player: login, logout, respawn and dimension transfer.
 * Login and respawn are bracketed, with a bind step near the start and a finish step at the
 * return. Respawn also retires the old entity first, then binds the replacement just ahead of the
 * Forge respawn event. Dimension transfer runs entirely inside ManaLifecycle.transfer, which is
 * told when the dimension field is written and binds the destination before the dimension-changed
 * event fires.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veldemex.jawms.internal.mana.ManaLifecycle;
import com.veldemex.jawms.internal.mana.ManaService;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.management.PlayerList;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.common.FMLCommonHandler;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wires player identity changes to the mana lifecycle through PlayerList.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListManaLifecycleMixin
{
    /**
     * Descriptor of the Forge transfer overload that takes an ITeleporter, shared by the three
     * transfer injections so all of them select the same method.
     */
    @Unique
    private static final String TRANSFER =
        "transferPlayerToDimension(Lnet/minecraft/entity/player/EntityPlayerMP;"
            + "ILnet/minecraftforge/common/util/ITeleporter;)V";

    /**
     * Runs before any of the method's own work. With require = 1, as on every handler here, the
     * mixin fails to apply if this injection point cannot be found.
     */
    @Inject(method = "initializeConnectionToPlayer", remap = false, at = @At("HEAD"),
        require = 1)
    private void jawms$bindLogin(NetworkManager network, EntityPlayerMP player,
        NetHandlerPlayServer handler, CallbackInfo callback)
    {
        ManaService.bindLogin(player);
    }

    /**
     * RETURN fires at each return of the method, so finishLogin follows bindLogin once the
     * connection setup has run.
     */
    @Inject(method = "initializeConnectionToPlayer", remap = false, at = @At("RETURN"),
        require = 1)
    private void jawms$finishLogin(NetworkManager network, EntityPlayerMP player,
        NetHandlerPlayServer handler, CallbackInfo callback)
    {
        ManaService.finishLogin(player);
    }

    @Inject(method = "playerLoggedOut", at = @At("HEAD"), require = 1)
    private void jawms$retireLogout(EntityPlayerMP player, CallbackInfo callback)
    {
        ManaService.retireLogout(player);
    }

    /**
     * The incoming player is the entity being replaced, retired here before recreatePlayerEntity
     * builds its successor.
     */
    @Inject(method = "recreatePlayerEntity", at = @At("HEAD"), require = 1)
    private void jawms$retireReplacement(EntityPlayerMP player, int dimension,
        boolean endReturn, CallbackInfoReturnable<EntityPlayerMP> callback)
    {
        ManaLifecycle.retire(player);
    }

    /**
     * Wraps only the Forge respawn event call and binds the new entity before original.call lets
     * respawn listeners run.
     */
    @WrapOperation(
        method = "recreatePlayerEntity",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/fml/common/FMLCommonHandler;"
                + "firePlayerRespawnEvent(Lnet/minecraft/entity/player/EntityPlayer;Z)V",
            remap = false),
        require = 1)
    private void jawms$bindReplacement(FMLCommonHandler forge, EntityPlayer player,
        boolean endReturn, Operation<Void> original)
    {
        ManaLifecycle.bindReplacement((EntityPlayerMP) player, endReturn);
        original.call(forge, player, endReturn);
    }

    /**
     * getReturnValue is the replacement entity that recreatePlayerEntity returns, not the retired
     * player parameter.
     */
    @Inject(method = "recreatePlayerEntity", at = @At("RETURN"), require = 1)
    private void jawms$finishReplacement(EntityPlayerMP player, int dimension,
        boolean endReturn, CallbackInfoReturnable<EntityPlayerMP> callback)
    {
        ManaLifecycle.finishReplacement(callback.getReturnValue());
    }

    /**
     * Wraps the whole transfer body, which only runs if and when ManaLifecycle.transfer invokes
     * the supplied Runnable.
     */
    @WrapMethod(method = TRANSFER, remap = false, require = 1)
    private void jawms$holdTransfer(EntityPlayerMP player, int dimension,
        ITeleporter teleporter, Operation<Void> original)
    {
        ManaLifecycle.transfer(player, () -> original.call(player, dimension, teleporter));
    }

    /**
     * Shift AFTER places the call right after the PUTFIELD that assigns the player's dimension
     * field, so transferMutated runs with the new value already stored. The field target is
     * remapped although the method name is not.
     */
    @Inject(method = TRANSFER, remap = false,
        at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lnet/minecraft/entity/player/EntityPlayerMP;dimension:I",
            shift = At.Shift.AFTER, remap = true),
        require = 1)
    private void jawms$markTransferMutation(EntityPlayerMP player, int dimension,
        ITeleporter teleporter, CallbackInfo callback)
    {
        ManaLifecycle.transferMutated(player);
    }

    /**
     * Binds the destination before the original dimension-changed event call, so the binding is in
     * place when that event's listeners run.
     */
    @WrapOperation(
        method = TRANSFER,
        remap = false,
        at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/fml/common/FMLCommonHandler;"
                + "firePlayerChangedDimensionEvent(Lnet/minecraft/entity/player/EntityPlayer;II)V",
            remap = false),
        require = 1)
    private void jawms$bindTransferDestination(FMLCommonHandler forge, EntityPlayer player,
        int from, int to, Operation<Void> original)
    {
        ManaLifecycle.bindTransferDestination((EntityPlayerMP) player);
        original.call(forge, player, from, to);
    }
}
