/*
 * Hooks the end of ForceArrow.addArrowExtras, where the spell finishes setting up a newly spawned
 * arrow. It hands the arrow and its caster to WizardryWandBridge.capturePendingForceArrow so later
 * refund handling can tie the arrow to that caster.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.internal.casting.WizardryWandBridge;

import electroblob.wizardry.entity.projectile.EntityForceArrow;
import electroblob.wizardry.spell.ForceArrow;
import electroblob.wizardry.util.SpellModifiers;

import javax.annotation.Nullable;

import net.minecraft.entity.EntityLivingBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ForceArrow.class, remap = false)
public abstract class ForceArrowMixin {

    @Inject(method = "addArrowExtras(Lelectroblob/wizardry/entity/projectile/EntityForceArrow;Lnet/minecraft/entity/EntityLivingBase;Lelectroblob/wizardry/util/SpellModifiers;)V",
            at = @At("TAIL"), require = 1, expect = 1, remap = false)
    private void jawms$capturePendingForceArrow(EntityForceArrow arrow,
            @Nullable EntityLivingBase caster, SpellModifiers modifiers, CallbackInfo callback) {
        // The caster parameter is nullable; with no caster there is nobody to associate, so
        // capture is skipped entirely.
        if (caster != null) WizardryWandBridge.capturePendingForceArrow(arrow, caster);
    }
}
