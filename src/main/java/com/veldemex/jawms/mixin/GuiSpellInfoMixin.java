/*
 * Changes the spell-info screen's foreground drawing. It replaces the fourth and fifth I18n.format
 * calls in drawForegroundLayer with JAWMS base-cost text, and passes the first
 * Spell.getDescription result through WizardryIntegrationPresentation. The shown spell comes from
 * the shadowed getSpell, and the cost text comes from ClientSpellCostPresentation's configured
 * base cost.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.client.ClientSpellCostPresentation;
import com.veldemex.jawms.client.WizardryIntegrationPresentation;

import electroblob.wizardry.client.gui.GuiSpellInfo;
import electroblob.wizardry.spell.Spell;

import net.minecraft.client.resources.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = GuiSpellInfo.class, remap = false)
public abstract class GuiSpellInfoMixin {

    private static final String DRAW_FOREGROUND = "drawForegroundLayer(IIII)V";

    @Shadow
    public abstract Spell getSpell();

    /**
     * Targets I18n.format by position: ordinal 3 is the fourth call in the method. If calls are
     * added or removed there, require/expect=1 fails or the redirect lands on a different line.
     * The original key and arguments are discarded.
     */
    @Redirect(method = DRAW_FOREGROUND,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/I18n;format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;",
                    ordinal = 3, remap = true),
            require = 1, expect = 1)
    private String jawms$replaceInstantBaseManaCost(String key, Object[] arguments) {
        return formatBaseManaCost(false);
    }

    /**
     * Same as above for ordinal 4, the fifth format call, and uses the continuous-spell wording.
     */
    @Redirect(method = DRAW_FOREGROUND,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/I18n;format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;",
                    ordinal = 4, remap = true),
            require = 1, expect = 1)
    private String jawms$replaceContinuousBaseManaCost(String key, Object[] arguments) {
        return formatBaseManaCost(true);
    }

    /**
     * Reads the configured base cost for the shown spell, formats it, and inserts it into one of
     * two JAWMS translation keys chosen by the continuous flag.
     */
    private String formatBaseManaCost(boolean continuous) {
        String cost = ClientSpellCostPresentation.formatBaseCost(
                ClientSpellCostPresentation.getConfiguredBaseCost(getSpell()));
        return I18n.func_135052_a(continuous
                ? "gui.jawms.spell_book.base_mana_cost_continuous"
                : "gui.jawms.spell_book.base_mana_cost", cost);
    }

    /**
     * Only the first getDescription call is redirected. It still calls the real method, then lets
     * the presentation helper extend the text.
     */
    @Redirect(method = DRAW_FOREGROUND,
            at = @At(value = "INVOKE",
                    target = "Lelectroblob/wizardry/spell/Spell;getDescription()Ljava/lang/String;",
                    ordinal = 0, remap = false),
            require = 1, expect = 1, remap = false)
    private String jawms$appendIntegrationSpellInformation(Spell spell) {
        return WizardryIntegrationPresentation.appendSpellInformation(spell,
                spell.getDescription());
    }
}
