/*
 * Client controller hooks for wand use. A right-click holding an ItemWand in the chosen hand is
 * ended with FAIL before the vanilla logic runs whenever ClientParticipantUseGuard.input refuses
 * it. Right-clicks with other items are untouched. Every call to onStoppedUsingItem reports a
 * release to the guard at its start.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.client.ClientParticipantUseGuard;

import electroblob.wizardry.item.ItemWand;

import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerControllerMP.class)
public abstract class PlayerControllerParticipantUseMixin {
    @Inject(method = "processRightClick", at = @At("HEAD"), cancellable = true,
        require = 1, expect = 1)
    private void jawms$announceUse(EntityPlayer player, World world, EnumHand hand,
                                   CallbackInfoReturnable<EnumActionResult> callback) {
        // The item check comes first, so input is called only for wands. setReturnValue cancels
        // the rest of processRightClick and returns FAIL.
        if (player.func_184586_b(hand).func_77973_b() instanceof ItemWand
            && !ClientParticipantUseGuard.input(player, hand)) {
            callback.setReturnValue(EnumActionResult.FAIL);
        }
    }

    @Inject(method = "onStoppedUsingItem", at = @At("HEAD"), require = 1, expect = 1)
    private void jawms$announceRelease(EntityPlayer player, CallbackInfo callback) {
        // There is no item check here, so release is reported for whatever item the player stops
        // using.
        ClientParticipantUseGuard.release();
    }
}
