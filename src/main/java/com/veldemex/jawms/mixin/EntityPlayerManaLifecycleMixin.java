/*
 * Connects ManaLifecycle to two server-side player events. On death, Forge's onLivingDeath call is
 * wrapped in a supplier and given to ManaLifecycle.checkDeath, so checkDeath controls whether and
 * when that hook runs. The boolean that checkDeath returns replaces Forge's result. In
 * changeDimension, ManaLifecycle.retire is called at the World.removeEntity call site, just before
 * that call.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veldemex.jawms.internal.mana.ManaLifecycle;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.util.ITeleporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityPlayerMP.class)
public abstract class EntityPlayerManaLifecycleMixin {
    @WrapOperation(
        method = "onDeath",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDeath("
                + "Lnet/minecraft/entity/EntityLivingBase;"
                + "Lnet/minecraft/util/DamageSource;)Z",
            remap = false),
        require = 1
    )
    private boolean jawms$guardDeath(EntityLivingBase player, DamageSource cause,
                                     Operation<Boolean> forge) {
        // The entity is cast to EntityPlayerMP because this hook applies only to
        // EntityPlayerMP.onDeath. The lambda passes the same player and cause back to Forge
        // unchanged.
        return ManaLifecycle.checkDeath((EntityPlayerMP) player,
            () -> forge.call(player, cause));
    }

    /**
     * remap is off for the method descriptor, which names Forge's ITeleporter overload, and on for
     * the removeEntity target. require = 1 makes loading fail if that call site is not found.
     */
    @Inject(method = "changeDimension(ILnet/minecraftforge/common/util/ITeleporter;)Lnet/"
        + "minecraft/entity/Entity;",
        remap = false,
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/World;removeEntity(Lnet/minecraft/entity/Entity;)V",
            remap = true),
        require = 1)
    private void jawms$retireAtEndExit(int dimension, ITeleporter teleporter,
                                       CallbackInfoReturnable<?> callback) {
        // retire runs before removeEntity executes, so it still sees the player as it is at that
        // point.
        ManaLifecycle.retire((EntityPlayerMP) (Object) this);
    }
}
