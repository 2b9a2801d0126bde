/*
 * Replays a wand's server-side flow of right-click, per-tick continuous casting and release, with
 * the ParticipantUseService and WizardryWandBridge hooks placed around each step, so tests can
 * drive the whole sequence directly. rightClick and usingTick each open an origin with enterOrigin
 * and close it in a finally block. Both go through canCast and then cast. cast opens a participant
 * scope only when CastCostRegistry has entries, charges the cost the bridge reports, and unwinds
 * in nested finally blocks. When usingTick's precheck fails, it ends the use through
 * stopActiveHand, which lets stoppedUsing run the finish gate before the hand is reset.
 */
package com.veldemex.jawms;

import com.veldemex.jawms.internal.casting.CastCostRegistry;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;

import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;

/**
 * The stand-in ItemWand's server-side calls as ItemWandMixin (and EntityLivingBaseMixin for
 * stopActiveHand) weave them: each is the stand-in's body with the mixin's hooks where they sit.
 * Wand cooldowns are left out; the stand-in's own cost is passed as 0, which the server replaces
 * without reading. The modifiers are ItemWand.calculateModifiers as woven: ItemWizardArmourMixin
 * drops both SpellModifiers.set calls of ItemWizardArmour.applySpellModifiers, which are all the
 * worn armour does, and the cooldown upgrade only shapes the cooldowns left out here.
 */
final class WovenWand {
    private WovenWand() {
    }

    /** Puts a wand bound to the spell in the player's first hotbar slot, the selected one. */
    static ItemStack hold(EntityPlayer player, Spell spell) {
        ItemStack wand = new ItemStack(WizardryItems.magic_wand);
        WandHelper.setSpells(wand, new Spell[] {spell});
        // Writes into main-inventory index 0 without any other bookkeeping, so the wand counts as
        // held only while slot 0 is the selected slot.
        player.field_71071_by.field_70462_a.set(0, wand);
        return wand;
    }

    static ActionResult<ItemStack> rightClick(EntityPlayer player, EnumHand hand) {
        // A blocked retry returns FAIL with the held stack before any origin is opened, so the
        // finally block below has nothing to close on this path.
        if (ParticipantUseService.retryBlocked(player)) {
            return new ActionResult<ItemStack>(EnumActionResult.FAIL, player.func_184586_b(hand));
        }
        // This call sits before the try so that exitOrigin only ever pairs with an origin that was
        // actually entered. The last argument is true here and false in usingTick.
        ParticipantUseService.enterOrigin(player, player.func_184586_b(hand), hand, true);
        try {
            WizardryWandBridge.beginPhysicalCast(player, hand);
            // The held stack is read again after beginPhysicalCast rather than reusing the stack
            // passed to enterOrigin.
            ItemStack stack = player.func_184586_b(hand);
            Spell spell = WandHelper.getCurrentSpell(stack);
            SpellModifiers modifiers = new SpellModifiers();
            EnumActionResult result = EnumActionResult.FAIL;
            // A right-click runs at castingTick 0, where distributedCost(15, 0) = 15/2 + 15%2 = 8,
            // so a continuous spell's precheck asks for the larger half.
            if (canCast(stack, spell, player, hand, 0, modifiers)) {
                if (spell.isContinuous) {
                    // A continuous spell only starts the hand's use here; its per-tick casts then
                    // run through usingTick.
                    player.func_184598_c(hand);
                    result = EnumActionResult.SUCCESS;
                } else if (cast(stack, spell, player, hand, 0, modifiers)) {
                    result = EnumActionResult.SUCCESS;
                }
            }
            ActionResult<ItemStack> returned = new ActionResult<ItemStack>(result, stack);
            // This call runs for every outcome, FAIL included, and receives the stack held at this
            // point together with the result being returned.
            WizardryWandBridge.beginContinuousCast(player, hand, player.func_184586_b(hand), returned);
            if (result == EnumActionResult.SUCCESS) {
                // Only a successful start is bound.
                ParticipantUseService.bindStarted(player, hand);
            }
            return returned;
        } finally {
            ParticipantUseService.exitOrigin();
        }
    }

    static boolean canCast(ItemStack stack, Spell spell, EntityPlayer caster, EnumHand hand, int castingTick,
            SpellModifiers modifiers) {
        if (ParticipantUseService.retryBlocked(caster)) {
            return false;
        }
        // The 0 passed in is never read, because the bridge supplies the actual cost.
        int cost = WizardryWandBridge.replaceCalculatedCost(0, spell, caster, hand, modifiers);
        if (spell.isContinuous) {
            // Example with a cost of 15: tick 10 asks for 7, tick 20 asks for 8, and tick 5 asks
            // for 0, so ticks that fall between payments always pass the check.
            cost = ItemWand.distributedCost(cost, castingTick);
        }
        // Creative players pass without any mana check. Everyone else is compared against what the
        // bridge reports as available from the wand's capacity.
        return caster.func_184812_l_() || cost <= WizardryWandBridge.getAvailableManaForPrecheck(
                wand(stack).getManaCapacity(stack), spell, caster, hand, castingTick, modifiers);
    }

    static boolean cast(ItemStack stack, Spell spell, EntityPlayer caster, EnumHand hand, int castingTick,
            SpellModifiers modifiers) {
        // The depth is captured before anything else so that cleanupToDepth can unwind back to it.
        // The early return below comes before the try, so none of the finally steps run on that
        // path.
        int initialDepth = WizardryWandBridge.captureAttemptDepth();
        if (!WizardryWandBridge.isCastAllowed()) {
            return false;
        }
        // When the registry is empty the scope is null, which skips both the supportedDepth check
        // and exitCast.
        ParticipantUseService.Scope scope = CastCostRegistry.instance().isEmpty()
                ? null : ParticipantUseService.enterCast(caster, stack, spell, hand);
        try {
            // This return sits inside the try, so scope exit, depth cleanup and endDiscreteCast
            // all still run.
            if (scope != null && !ParticipantUseService.supportedDepth()) {
                return false;
            }
            if (!WizardryWandBridge.castWithReservation(stack, spell, caster.field_70170_p, caster, hand,
                    castingTick, modifiers)) {
                return false;
            }
            // The cost is computed again after the cast, the same way canCast computes it.
            int cost = WizardryWandBridge.replaceCalculatedCost(0, spell, caster, hand, modifiers);
            if (spell.isContinuous) {
                cost = ItemWand.distributedCost(cost, castingTick);
            }
            // A zero share, such as a continuous tick between payments, commits no deduction.
            if (cost > 0) {
                WizardryWandBridge.commitFromSuccessfulDeduction(wand(stack), stack, cost, caster, spell);
            }
            // jawms$commitZeroCostSuccess: at the cooldown check's spell.isContinuous read, after every successful cast.
            WizardryWandBridge.commitZeroCostIfPending(caster, spell);
            return true;
        } finally {
            // Each cleanup is nested in the previous one's finally, so the scope is closed, the
            // depth unwound and the discrete cast ended even if an earlier step throws.
            try {
                if (scope != null) {
                    ParticipantUseService.exitCast(scope);
                }
            } finally {
                try {
                    WizardryWandBridge.cleanupToDepth(caster, initialDepth);
                } finally {
                    WizardryWandBridge.endDiscreteCast(caster, hand, spell);
                }
            }
        }
    }

    /** One tick of holding the use key; count is the use time left. */
    static void usingTick(EntityPlayer player, int count) {
        // The active stack is read before the retry check and is used for the origin.
        ItemStack stack = player.func_184607_cu();
        if (ParticipantUseService.retryBlocked(player)) {
            // A blocked retry resets the hand directly, so stoppedUsing and the release frame do
            // not run.
            player.func_184602_cy();
            return;
        }
        ParticipantUseService.enterOrigin(player, stack, player.func_184600_cs(), false);
        try {
            Spell spell = WandHelper.getCurrentSpell(stack);
            SpellModifiers modifiers = new SpellModifiers();
            EnumHand hand = player.func_184600_cs();
            // castingTick counts up as count falls. For example, count 71990 gives tick 10, which
            // is the second half-payment of the first second.
            if (canCast(stack, spell, player, hand, ItemWand.MAX_USE_DURATION - count, modifiers)) {
                cast(stack, spell, player, hand, ItemWand.MAX_USE_DURATION - count, modifiers);
            } else {
                // The bridge hears about the interruption before the release runs.
                WizardryWandBridge.interruptContinuousCast(player, spell, player.func_184600_cs());
                stopActiveHand(player);
            }
        } finally {
            ParticipantUseService.exitOrigin();
        }
    }

    /** EntityLivingBase.stopActiveHand: the wand is told it was released, then the hand is reset. */
    static void stopActiveHand(EntityPlayer player) {
        ParticipantUseService.ReleaseFrame frame = ParticipantUseService.beginRelease(player);
        // The flag stays true if anything throws before the reset completes, and endRelease
        // receives it.
        boolean failed = true;
        try {
            ItemStack stack = player.func_184607_cu();
            // An empty active stack skips the finish but still resets the hand.
            if (!stack.func_190926_b()) {
                stoppedUsing(stack, player);
            }
            player.func_184602_cy();
            failed = false;
        } finally {
            ParticipantUseService.endRelease(player, frame, failed);
        }
    }

    private static void stoppedUsing(ItemStack stack, EntityPlayer player) {
        if (!WizardryWandBridge.hasUsableManaProfile(player)) {
            // This return and the one below come before the try, so endFinish and
            // finishContinuousCast run only once the gate itself is reached.
            return;
        }
        Spell spell = WandHelper.getCurrentSpell(stack);
        EnumHand hand = player.func_184600_cs();
        if (ParticipantUseService.suppressesFinish(player, hand, spell)
                || !ParticipantUseService.permitsFinish(player, stack, hand, spell)) {
            return;
        }
        try {
            // Wizardry's finish gate, its getMana redirected to getManaForContinuousFinish with the
            // capacity that the woven getMana reports. The woven modifiers leave Wizardry's cost as
            // the spell's, and the stand-in's stopActiveHand leaves no time.
            SpellModifiers modifiers = new SpellModifiers();
            // Because 72000 % 20 == 0, this takes the larger half. For example, a cost of 15 gives
            // 8.
            int cost = ItemWand.distributedCost(spell.getCost(), ItemWand.MAX_USE_DURATION);
            // The spell's tier ordinal must not exceed the wand's. For example, a MASTER spell on
            // an APPRENTICE wand fails the gate.
            if (spell.isContinuous && spell.getTier().ordinal() <= wand(stack).tier.ordinal()
                    && cost <= WizardryWandBridge.getManaForContinuousFinish(wand(stack).getManaCapacity(stack),
                            player, spell, hand)) {
                spell.finishCasting(player.field_70170_p, player, Double.NaN, Double.NaN, Double.NaN, null,
                        ItemWand.MAX_USE_DURATION, modifiers);
                // This is reported only after finishCasting returns normally.
                ParticipantUseService.finishedBody(player, stack, spell);
            }
        } finally {
            // These run whether or not the gate passed, endFinish first.
            ParticipantUseService.endFinish(player);
            WizardryWandBridge.finishContinuousCast(player, spell, hand);
        }
    }

    private static ItemWand wand(ItemStack stack) {
        // A stack whose item is not an ItemWand throws ClassCastException.
        return (ItemWand) stack.func_77973_b();
    }
}
