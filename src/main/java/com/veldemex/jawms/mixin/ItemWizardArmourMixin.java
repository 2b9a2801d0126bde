/*
 * Cancels the first two SpellModifiers.set calls inside ItemWizardArmour.applySpellModifiers by
 * returning the modifiers object unchanged. Any later set calls in that method still run.
 */
package com.veldemex.jawms.mixin;

import electroblob.wizardry.item.ItemWizardArmour;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;

import net.minecraft.entity.EntityLivingBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ItemWizardArmour.class, remap = false)
public abstract class ItemWizardArmourMixin {

    /**
     * Ordinal 0 is the first set call in applySpellModifiers. The caster, spell and source
     * parameters are captured from the target method's own arguments and are unused here.
     */
    @Redirect(method = "applySpellModifiers",
            at = @At(value = "INVOKE",
                    target = "Lelectroblob/wizardry/util/SpellModifiers;set(Ljava/lang/String;FZ)Lelectroblob/wizardry/util/SpellModifiers;",
                    ordinal = 0, remap = false),
            require = 1, expect = 1, remap = false)
    private SpellModifiers jawms$removeMatchingArmorCost(SpellModifiers modifiers, String key,
            float multiplier, boolean additive, EntityLivingBase caster, Spell spell,
            SpellModifiers source) {
        return modifiers;
    }

    /**
     * Ordinal 1 is the second set call; it is also skipped, so neither of the first two
     * key/multiplier pairs reaches the modifiers.
     */
    @Redirect(method = "applySpellModifiers",
            at = @At(value = "INVOKE",
                    target = "Lelectroblob/wizardry/util/SpellModifiers;set(Ljava/lang/String;FZ)Lelectroblob/wizardry/util/SpellModifiers;",
                    ordinal = 1, remap = false),
            require = 1, expect = 1, remap = false)
    private SpellModifiers jawms$removeSageArmorCost(SpellModifiers modifiers, String key,
            float multiplier, boolean additive, EntityLivingBase caster, Spell spell,
            SpellModifiers source) {
        return modifiers;
    }
}
