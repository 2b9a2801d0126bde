/*
 * Reports a wand stack to WandInventoryMutations after each WandHelper call that changes its
 * selected spell, bound spells or upgrades. Every hook runs at RETURN, after the method has
 * written its data to the stack.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.internal.casting.WandInventoryMutations;

import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.WandHelper;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WandHelper.class, remap = false)
public abstract class WandHelperBindingMutationMixin
{
    /**
     * RETURN hooks fire at every return, so the stack is reported even when selectSpell returns
     * false.
     */
    @Inject(method = "selectSpell", at = @At("RETURN"), require = 1)
    private static void jawms$selected(ItemStack stack, int index,
        CallbackInfoReturnable<Boolean> callback)
    {
        WandInventoryMutations.dataChanged(stack);
    }

    /**
     * One handler serves both cycling methods because they share the same parameters.
     */
    @Inject(method = {"selectNextSpell", "selectPreviousSpell"}, at = @At("RETURN"),
        require = 1)
    private static void jawms$cycled(ItemStack stack, CallbackInfo callback)
    {
        WandInventoryMutations.dataChanged(stack);
    }

    @Inject(method = "setSpells", at = @At("RETURN"), require = 1)
    private static void jawms$boundSpells(ItemStack stack, Spell[] spells, CallbackInfo callback)
    {
        WandInventoryMutations.dataChanged(stack);
    }

    @Inject(method = "applyUpgrade", at = @At("RETURN"), require = 1)
    private static void jawms$upgraded(ItemStack stack, Item upgrade, CallbackInfo callback)
    {
        WandInventoryMutations.dataChanged(stack);
    }
}
