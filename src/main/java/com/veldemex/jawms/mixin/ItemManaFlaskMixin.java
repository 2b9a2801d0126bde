/*
 * Replaces the Mana Flask's right-click check and its charge step with JAWMS mana logic.
 * Right-click asks WizardryFlaskBridge.canRestore with the flask's capacity and returns FAIL
 * without touching the item when that is refused. Otherwise it either charges at once through the
 * shadowed findAndChargeItem or hands the hand to the player, and returns SUCCESS.
 * findAndChargeItem itself is cancelled at HEAD and rebuilt around WizardryFlaskBridge.restore, so
 * the original charging body never runs.
 */
package com.veldemex.jawms.mixin;

import com.veldemex.jawms.internal.integration.wizardry.WizardryFlaskBridge;

import electroblob.wizardry.item.ItemManaFlask;
import electroblob.wizardry.registry.WizardrySounds;
import electroblob.wizardry.util.EntityUtils;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemManaFlask.class, remap = false)
public abstract class ItemManaFlaskMixin {

    private static final String RIGHT_CLICK =
            "onItemRightClick(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/EnumHand;)Lnet/minecraft/util/ActionResult;";
    private static final String RESTORE =
            "findAndChargeItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/player/EntityPlayer;)V";

    /**
     * The flask size; only its capacity is read, and it is passed to both bridge calls.
     */
    @Shadow @Final public ItemManaFlask.Size size;

    /**
     * Shadow stub; at runtime this calls the real private findAndChargeItem, which the injection
     * below intercepts in turn. The body is never executed.
     */
    @Shadow
    private void findAndChargeItem(ItemStack stack, EntityPlayer player) {
        throw new AssertionError();
    }

    @Inject(method = RIGHT_CLICK, at = @At("HEAD"), cancellable = true,
            require = 1, expect = 1, remap = true)
    private void jawms$replaceEligibility(World world, EntityPlayer player, EnumHand hand,
            CallbackInfoReturnable<ActionResult<ItemStack>> callback) {
        ItemStack stack = player.func_184586_b(hand);
        // Refusal leaves the stack as is and returns FAIL; setReturnValue also cancels the rest of
        // the original method.
        if (!WizardryFlaskBridge.canRestore(player, size.capacity)) {
            callback.setReturnValue(new ActionResult<ItemStack>(EnumActionResult.FAIL, stack));
            return;
        }
        // One branch charges immediately through findAndChargeItem, which is the injected version
        // below; the other only calls into the player with the hand. Both branches end in SUCCESS.
        if (player.field_71075_bZ.field_75098_d) findAndChargeItem(stack, player);
        else player.func_184598_c(hand);
        callback.setReturnValue(new ActionResult<ItemStack>(EnumActionResult.SUCCESS, stack));
    }

    @Inject(method = RESTORE, at = @At("HEAD"), cancellable = true,
            require = 1, expect = 1, remap = false)
    private void jawms$replaceRestoration(ItemStack stack, EntityPlayer player, CallbackInfo callback) {
        // restore is attempted only when the world flag read here is false, and the restore result
        // gates every effect below.
        if (!player.field_70170_p.field_72995_K && WizardryFlaskBridge.restore(player, size.capacity)) {
            EntityUtils.playSoundAtPlayer(player, WizardrySounds.ITEM_MANA_FLASK_USE, 1, 1);
            EntityUtils.playSoundAtPlayer(player, WizardrySounds.ITEM_MANA_FLASK_RECHARGE, 0.7f, 1.1f);
            // The stack is shrunk by one unless the player check here returns true. After that,
            // this flask item and 20 are passed to the player's cooldown tracker.
            if (!player.func_184812_l_()) stack.func_190918_g(1);
            player.func_184811_cZ().func_185145_a((ItemManaFlask) (Object) this, 20);
        }
        // Cancelled whether or not restore succeeded, so a failed restore produces no sounds, no
        // item use and no fallback to the original charging.
        callback.cancel();
    }
}
