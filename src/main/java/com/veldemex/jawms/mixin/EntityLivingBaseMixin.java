/*
 * Adds two hooks on living entities. For a player entity whose field_70170_p.field_72995_K flag is
 * false, stopActiveHand runs between ParticipantUseService.beginRelease and endRelease, and
 * endRelease is told whether the original threw. Any other entity, or a set flag, runs the
 * original untouched. In damageEntity, the result of Forge's onLivingDamage is passed through
 * WizardryMeleeManaService.applyFinalDamage, and its return becomes the damage amount.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.integration.wizardry.effect.WizardryMeleeManaService;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EntityLivingBase.class)
public abstract class EntityLivingBaseMixin {
    @WrapMethod(method = "stopActiveHand", require = 1, expect = 1)
    private void jawms$closeReleasedUse(Operation<Void> original) {
        EntityLivingBase entity = (EntityLivingBase) (Object) this;
        // Both the non-player case and the flagged case skip the release frame entirely, so
        // ParticipantUseService sees only non-flagged players.
        if (!(entity instanceof EntityPlayer) || entity.field_70170_p.field_72995_K) {
            original.call();
            return;
        }
        EntityPlayer player = (EntityPlayer) entity;
        ParticipantUseService.ReleaseFrame frame = ParticipantUseService.beginRelease(player);
        // failed starts true and is cleared only after original.call returns, so an exception
        // still reaches endRelease with failed set to true.
        boolean failed = true;
        try {
            original.call();
            failed = false;
        } finally {
            // The frame from beginRelease goes back to endRelease for the same player, pairing the
            // two calls.
            ParticipantUseService.endRelease(player, frame, failed);
        }
    }

    @Redirect(
        method = "damageEntity(Lnet/minecraft/util/DamageSource;F)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage("
                + "Lnet/minecraft/entity/EntityLivingBase;"
                + "Lnet/minecraft/util/DamageSource;F)F",
            remap = false
        ),
        require = 1,
        expect = 1
    )
    private float jawms$applyMeleeAtFinalDamage(
        EntityLivingBase target,
        DamageSource source,
        float amount
    ) {
        // Forge's hook still runs first with the incoming amount, and only its result reaches
        // applyFinalDamage. For example, if Forge returns 6.0, applyFinalDamage receives 6.0, and
        // whatever it returns replaces the value damageEntity would have used.
        float finalDamage = ForgeHooks.onLivingDamage(target, source, amount);
        return WizardryMeleeManaService.applyFinalDamage(target, source, finalDamage);
    }
}
