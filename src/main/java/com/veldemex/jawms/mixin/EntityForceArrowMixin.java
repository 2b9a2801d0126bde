/*
 * Reroutes the Force Arrow projectile's mana returns to ForceArrowRefundTracker. At the head of
 * the living-hit and block-hit handlers, and just before onUpdate calls returnManaToCaster, it
 * reports the arrow to the tracker. It also turns the wand recharge inside returnManaToCaster into
 * a no-op, so the projectile's own code can no longer give mana back to the wand.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.internal.integration.wizardry.projectile.ForceArrowRefundTracker;

import electroblob.wizardry.entity.projectile.EntityForceArrow;
import electroblob.wizardry.item.IManaStoringItem;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityForceArrow.class, remap = false)
public abstract class EntityForceArrowMixin {

    /**
     * At HEAD, the tracker sees the hit before any of the original handler runs. require and
     * expect of 1 make the mod fail to load if this point is not found.
     */
    @Inject(method = "onEntityHit(Lnet/minecraft/entity/EntityLivingBase;)V", at = @At("HEAD"),
            require = 1, expect = 1, remap = false)
    private void jawms$consumeRefundOnLivingHit(EntityLivingBase hit, CallbackInfo callback) {
        ForceArrowRefundTracker.onLivingHit((EntityForceArrow) (Object) this);
    }

    @Inject(method = "onBlockHit(Lnet/minecraft/util/math/RayTraceResult;)V", at = @At("HEAD"),
            require = 1, expect = 1, remap = false)
    private void jawms$refundOnBlockHit(RayTraceResult raytrace,
            CallbackInfo callback) {
        ForceArrowRefundTracker.onBlockHit((EntityForceArrow) (Object) this);
    }

    /**
     * Fires right before returnManaToCaster is invoked from onUpdate. remap is true for the method
     * because onUpdate belongs to the game's entity class, while the target stays unmapped because
     * it is a Wizardry method.
     */
    @Inject(method = "onUpdate()V",
            at = @At(value = "INVOKE",
                    target = "Lelectroblob/wizardry/entity/projectile/EntityForceArrow;returnManaToCaster()V",
                    remap = false),
            require = 1, expect = 1, remap = true)
    private void jawms$refundOnExpiry(CallbackInfo callback) {
        ForceArrowRefundTracker.onExpiry((EntityForceArrow) (Object) this);
    }

    /**
     * Replaces only the rechargeMana call. Everything else in returnManaToCaster still runs, but
     * the wand stack receives no mana from it.
     */
    @Redirect(method = "returnManaToCaster()V",
            at = @At(value = "INVOKE",
                    target = "Lelectroblob/wizardry/item/IManaStoringItem;rechargeMana(Lnet/minecraft/item/ItemStack;I)V",
                    remap = false),
            require = 1, expect = 1, remap = false)
    private void jawms$disableLegacyWandManaRefund(IManaStoringItem item, ItemStack wand, int mana) {
        // Suppressed; refunds go through ForceArrowRefundTracker instead.
    }
}
