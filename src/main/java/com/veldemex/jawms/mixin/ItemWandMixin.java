/*
 * Patches the wizardry wand item so that its own stored mana never limits or drains casting, and
 * routes cost, affordability, spending and cleanup through WizardryWandBridge and
 * ParticipantUseService. getMana always reports capacity, setMana is ignored, the cost locals and
 * the affordability read in canCast and cast are replaced, and consumeMana becomes a bridge
 * commit. Several melee paths are neutralised, and creative block breaking is allowed.
 * Right-click, using-tick and stopped-using are wrapped so that origin scopes are entered and
 * exited around the original. When field_72995_K is set, the finish body, the event post and the
 * cooldown write of onPlayerStoppedUsing may be handed to the proxy to run later instead of
 * inline.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.casting.CastCostRegistry;
import com.veldemex.jawms.internal.casting.FinishContinuation;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;

import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The mixin targets ItemWand with remap = false, so target names are used as written unless an
 * injector sets remap = true itself.
 */
@Mixin(value = ItemWand.class, remap = false)
public abstract class ItemWandMixin {
    /**
     * These JVM method descriptors are shared by the injectors below; each one must match its
     * target exactly, or the require = 1 checks fail when the mixin is applied.
     */
    private static final String CAN_CAST = "canCast(Lnet/minecraft/item/ItemStack;Lelectroblob/wizardry/spell/Spell;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/EnumHand;ILelectroblob/wizardry/util/SpellModifiers;)Z";
    private static final String CAST = "cast(Lnet/minecraft/item/ItemStack;Lelectroblob/wizardry/spell/Spell;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/EnumHand;ILelectroblob/wizardry/util/SpellModifiers;)Z";
    private static final String RIGHT_CLICK = "onItemRightClick(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/EnumHand;)Lnet/minecraft/util/ActionResult;";
    private static final String USING_TICK = "onUsingTick(Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/EntityLivingBase;I)V";
    private static final String STOPPED_USING = "onPlayerStoppedUsing(Lnet/minecraft/item/ItemStack;Lnet/minecraft/world/World;Lnet/minecraft/entity/EntityLivingBase;I)V";
    private static final String GET_MANA = "getMana(Lnet/minecraft/item/ItemStack;)I";
    private static final String SET_MANA = "setMana(Lnet/minecraft/item/ItemStack;I)V";
    private static final String ATTRIBUTE_MODIFIERS = "getAttributeModifiers(Lnet/minecraft/inventory/EntityEquipmentSlot;Lnet/minecraft/item/ItemStack;)Lcom/google/common/collect/Multimap;";
    private static final String HIT_ENTITY = "hitEntity(Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/EntityLivingBase;Lnet/minecraft/entity/EntityLivingBase;)Z";
    private static final String CREATIVE_BLOCK_BREAKING =
        "canDestroyBlockInCreative(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/player/EntityPlayer;)Z";
    private static final String ATTACK_EVENT =
        "onAttackEntityEvent(Lnet/minecraftforge/event/entity/player/AttackEntityEvent;)V";

    /**
     * The mixin adds this to ItemWand; it answers false for every stack.
     */
    public boolean showDurabilityBar(ItemStack stack) {
        return false;
    }

    /**
     * Like showDurabilityBar, this answers false for every player and stack.
     */
    public boolean showManaInWorkbench(EntityPlayer player, ItemStack stack) {
        return false;
    }

    @Inject(method = GET_MANA, at = @At("HEAD"), cancellable = true, require = 1, expect = 1, remap = false)
    private void jawms$reportWandManaFull(ItemStack stack, CallbackInfoReturnable<Integer> callback) {
        // The result is returned at the head, so every getMana caller sees the capacity; the
        // canCast redirect further down then turns this full value into the figure the bridge
        // allows.
        callback.setReturnValue(((ItemWand) (Object) this).getManaCapacity(stack));
    }

    @Inject(method = SET_MANA, at = @At("HEAD"), cancellable = true, require = 1, expect = 1, remap = false)
    private void jawms$preserveHistoricalWandMana(ItemStack stack, int mana, CallbackInfo callback) {
        // Cancelling at the head leaves whatever mana was already stored on the stack unchanged;
        // the wand's own spending in cast is redirected separately.
        callback.cancel();
    }

    @Redirect(
        method = ATTRIBUTE_MODIFIERS,
        at = @At(
            value = "INVOKE",
            target = "Lelectroblob/wizardry/util/WandHelper;getUpgradeLevel(Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/Item;)I",
            ordinal = 0,
            remap = false),
        require = 1,
        expect = 1,
        remap = false)
    private int jawms$disableMeleeAttributes(ItemStack stack, Item upgrade) {
        // Only the first getUpgradeLevel call in getAttributeModifiers (ordinal 0) is replaced; it
        // reports level 0 whatever upgrade item is queried, so the method computes its modifiers
        // as if that upgrade were absent.
        return 0;
    }

    @Inject(method = HIT_ENTITY, at = @At("HEAD"), cancellable = true, require = 1, expect = 1, remap = true)
    private void jawms$disableMeleeManaConsumption(
        ItemStack stack,
        EntityLivingBase target,
        EntityLivingBase wielder,
        CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value at the head means no part of the original hitEntity body runs;
        // it always reports true.
        callback.setReturnValue(true);
    }

    @Inject(
        method = CREATIVE_BLOCK_BREAKING,
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        expect = 1,
        remap = false)
    private void jawms$allowOrdinaryCreativeBlockBreaking(
        World world,
        BlockPos position,
        ItemStack stack,
        EntityPlayer player,
        CallbackInfoReturnable<Boolean> callback) {
        // The original check is skipped entirely, and the wand never stops creative block
        // breaking.
        callback.setReturnValue(true);
    }

    @Inject(method = ATTACK_EVENT, at = @At("HEAD"), cancellable = true,
        require = 1, expect = 1, remap = false)
    private static void jawms$disableMeleeFeedback(AttackEntityEvent event,
        CallbackInfo callback) {
        // This cancels the static attack-event handler at its head, so none of its body runs for
        // any attack event.
        callback.cancel();
    }

    /**
     * Slot 7 is the first local after the six parameters of canCast (this takes slot 0, and the
     * parameters take slots 1 to 6), and ordinal 0 picks its first store, which is the cost
     * wizardry has just computed.
     */
    @ModifyVariable(
        method = CAN_CAST, at = @At(value = "STORE", ordinal = 0), index = 7, require = 1, expect = 1, remap = false)
    private int jawms$replaceCanCastCost(
        int wizardryCost,
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers) {
        // Whatever replaceCalculatedCost returns overwrites that local, so every later read in
        // canCast uses the bridge's cost instead of wizardry's.
        return WizardryWandBridge.replaceCalculatedCost(wizardryCost, spell, caster, hand, modifiers);
    }

    @Redirect(
        method = CAN_CAST,
        at =
            @At(
                value = "INVOKE",
                target = "Lelectroblob/wizardry/item/ItemWand;getMana(Lnet/minecraft/item/ItemStack;)I",
                ordinal = 0,
                remap = false),
        require = 1,
        expect = 1,
        remap = false)
    private int jawms$replaceWandAffordability(
        ItemWand wand,
        ItemStack queriedStack,
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers) {
        // wand.getMana returns capacity because of the head inject above; the bridge receives that
        // value with the full cast context and returns the mana figure canCast compares against
        // the cost.
        return WizardryWandBridge.getAvailableManaForPrecheck(
            wand.getMana(queriedStack), spell, caster, hand, castingTick, modifiers);
    }

    /**
     * Slot 8 is the second local after the parameters of cast, so the cost here is replaced at its
     * first store, as in canCast.
     */
    @ModifyVariable(
        method = CAST, at = @At(value = "STORE", ordinal = 0), index = 8, require = 1, expect = 1, remap = false)
    private int jawms$replaceSuccessfulCastCost(
        int wizardryCost,
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers) {
        return WizardryWandBridge.replaceCalculatedCost(wizardryCost, spell, caster, hand, modifiers);
    }

    @Redirect(
        method = CAST,
        at =
            @At(
                value = "INVOKE",
                target =
                    "Lelectroblob/wizardry/spell/Spell;cast(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/util/EnumHand;ILelectroblob/wizardry/util/SpellModifiers;)Z",
                ordinal = 0,
                remap = false),
        require = 1,
        expect = 1,
        remap = false)
    private boolean jawms$castWithReservation(
        Spell spell,
        World world,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers,
        ItemStack owningStack,
        Spell owningSpell,
        EntityPlayer owningCaster,
        EnumHand owningHand,
        int owningCastingTick,
        SpellModifiers owningModifiers) {
        // Only the first Spell.cast call inside ItemWand.cast is replaced. owningStack is the
        // stack passed to ItemWand.cast, and it goes to the bridge with the call's own arguments;
        // the other owning parameters are captured only because a redirect must accept the target
        // method's arguments.
        return WizardryWandBridge.castWithReservation(
            owningStack, spell, world, caster, hand, castingTick, modifiers);
    }

    @Redirect(
        method = CAST,
        at =
            @At(
                value = "INVOKE",
                target = "Lelectroblob/wizardry/item/ItemWand;consumeMana(Lnet/minecraft/item/ItemStack;ILnet/minecraft/entity/EntityLivingBase;)V",
                ordinal = 0,
                remap = false),
        require = 1,
        expect = 1,
        remap = false)
    private void jawms$commitSuccessfulDeduction(
        ItemWand wand,
        ItemStack consumedStack,
        int wizardryCost,
        EntityLivingBase wielder,
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers) {
        // The wand's own mana deduction is replaced by a bridge commit; wizardryCost is whatever
        // amount the original passes to consumeMana.
        WizardryWandBridge.commitFromSuccessfulDeduction(
            wand, consumedStack, wizardryCost, wielder, spell);
    }

    /**
     * Ordinal 3 places this before the fourth read of Spell.isContinuous in cast, where a pending
     * zero-cost cast is committed.
     */
    @Inject(
        method = CAST,
        at = @At(value = "FIELD", target = "Lelectroblob/wizardry/spell/Spell;isContinuous:Z", ordinal = 3, remap = false),
        require = 1,
        expect = 1,
        remap = false)
    private void jawms$commitZeroCostSuccess(
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers,
        CallbackInfoReturnable<Boolean> callback) {
        WizardryWandBridge.commitZeroCostIfPending(caster, spell);
    }

    @WrapMethod(method = CAST, require = 1, expect = 1, remap = false)
    private boolean jawms$cleanupReservation(
        ItemStack stack,
        Spell spell,
        EntityPlayer caster,
        EnumHand hand,
        int castingTick,
        SpellModifiers modifiers,
        Operation<Boolean> original) {
        // The depth is taken before anything else, so the finally block can unwind every
        // reservation opened during this call, including nested casts, and no more.
        int initialDepth = WizardryWandBridge.captureAttemptDepth();
        // This refusal is returned before the try, so none of the exit, cleanup or endDiscreteCast
        // steps below run for it.
        if (!caster.field_70170_p.field_72995_K && !WizardryWandBridge.isCastAllowed()) return false;
        // A participant scope is opened only when field_72995_K is unset and the cost registry has
        // entries; otherwise it stays null, and exitCast is skipped.
        ParticipantUseService.Scope scope = !caster.field_70170_p.field_72995_K && !CastCostRegistry.instance().isEmpty()
            ? ParticipantUseService.enterCast(caster, stack, spell, hand) : null;
        Throwable primary = null;
        try {
            // This refusal sits inside the try, so an opened scope is still exited and
            // reservations are still cleaned up.
            if (scope != null && !ParticipantUseService.supportedDepth()) return false;
            return original.call(stack, spell, caster, hand, castingTick, modifiers);
        } catch (RuntimeException | Error fault) {
            // The fault is remembered so that a failure in the cleanup below cannot replace it.
            primary = fault;
            throw fault;
        } finally {
            // The nested finally blocks fix the order as exitCast, then cleanupToDepth, then
            // endDiscreteCast, and each step runs even if an earlier one throws.
            try {
                try {
                    if (scope != null) ParticipantUseService.exitCast(scope);
                } finally {
                    try {
                        WizardryWandBridge.cleanupToDepth(caster, initialDepth);
                    } finally {
                        WizardryWandBridge.endDiscreteCast(caster, hand, spell);
                    }
                }
            } catch (RuntimeException | Error fault) {
                // With no primary fault, a cleanup failure propagates; otherwise it is attached as
                // suppressed, so the caller sees the cast's own exception. The identity check
                // avoids suppressing an exception into itself.
                if (primary == null) throw fault;
                if (primary != fault) primary.addSuppressed(fault);
            }
        }
    }

    @Inject(method = CAN_CAST, at = @At("HEAD"), cancellable = true,
        require = 1, expect = 1, remap = false)
    private void jawms$guardParticipantRetry(ItemStack stack, Spell spell,
        EntityPlayer player, EnumHand hand, int tick, SpellModifiers modifiers,
        CallbackInfoReturnable<Boolean> callback) {
        // canCast reports false early when field_72995_K is set and the proxy blocks participant
        // input, or when it is unset and the service blocks a retry for this player; otherwise the
        // original check runs.
        if ((player.field_70170_p.field_72995_K && JustAnotherWizardryManaSystemMod.proxy.isParticipantInputBlocked())
            || (!player.field_70170_p.field_72995_K && ParticipantUseService.retryBlocked(player))) {
            callback.setReturnValue(false);
        }
    }

    @WrapMethod(method = RIGHT_CLICK, require = 1, expect = 1, remap = true)
    private ActionResult<ItemStack> jawms$physicalOrigin(World world,
        EntityPlayer player, EnumHand hand,
        Operation<ActionResult<ItemStack>> original) {
        // A blocked retry fails at once with the held stack, without calling the original or
        // entering an origin.
        if (!world.field_72995_K && ParticipantUseService.retryBlocked(player)) {
            return new ActionResult(EnumActionResult.FAIL, player.func_184586_b(hand));
        }
        // When field_72995_K is set, no origin scope is opened; the proxy is told that input
        // started only when the original returns SUCCESS.
        if (world.field_72995_K) {
            ActionResult<ItemStack> result = original.call(world, player, hand);
            if (result.func_188397_a() == EnumActionResult.SUCCESS) {
                JustAnotherWizardryManaSystemMod.proxy.participantInputStarted(player, hand);
            }
            return result;
        }
        // The origin is entered with true for this path, while the using-tick path passes false,
        // and exitOrigin in the finally closes it even if the original throws.
        ParticipantUseService.enterOrigin(player, player.func_184586_b(hand), hand, true);
        try {
            ActionResult<ItemStack> result = original.call(world, player, hand);
            if (result.func_188397_a() == EnumActionResult.SUCCESS) {
                // The start is bound only when the original succeeds, so FAIL or PASS results
                // leave nothing bound.
                ParticipantUseService.bindStarted(player, hand);
            }
            return result;
        } finally {
            ParticipantUseService.exitOrigin();
        }
    }

    @WrapMethod(method = USING_TICK, require = 1, expect = 1, remap = false)
    private void jawms$usingOrigin(ItemStack stack,
        EntityLivingBase user, int count, Operation<Void> original) {
        // For any player user while field_72995_K is set, the proxy sees the stack argument before
        // the original tick runs.
        if (user instanceof EntityPlayer && user.field_70170_p.field_72995_K) {
            JustAnotherWizardryManaSystemMod.proxy.observeParticipantUseArgument(
                (EntityPlayer) user, stack);
        }
        // Non-player users, and players while field_72995_K is set, run the original tick with no
        // origin scope.
        if (!(user instanceof EntityPlayer) || user.field_70170_p.field_72995_K) {
            original.call(stack, user, count);
            return;
        }
        EntityPlayer player = (EntityPlayer) user;
        // When a retry is blocked, the player's func_184602_cy is called, and the original tick is
        // skipped.
        if (ParticipantUseService.retryBlocked(player)) {
            player.func_184602_cy();
            return;
        }
        // The hand comes from func_184600_cs, and the scope is closed in the finally, as on the
        // right-click path.
        ParticipantUseService.enterOrigin(player, stack, player.func_184600_cs(), false);
        try {
            original.call(stack, user, count);
        } finally {
            ParticipantUseService.exitOrigin();
        }
    }

    @Inject(method = RIGHT_CLICK, at = @At("HEAD"), require = 1, expect = 1, remap = true)
    private void jawms$beginPhysicalCast(World world, EntityPlayer player, EnumHand hand,
        CallbackInfoReturnable<ActionResult<ItemStack>> callback) {
        WizardryWandBridge.beginPhysicalCast(player, hand);
    }

    /**
     * expect = 4 requires exactly four return points in onItemRightClick, so the bridge sees the
     * returned result and the current held stack on every exit.
     */
    @Inject(method = RIGHT_CLICK, at = @At("RETURN"), require = 4, expect = 4, remap = true)
    private void jawms$beginContinuousCast(World world, EntityPlayer player, EnumHand hand,
        CallbackInfoReturnable<ActionResult<ItemStack>> callback) {
        WizardryWandBridge.beginContinuousCast(
            player, hand, player.func_184586_b(hand), callback.getReturnValue());
    }

    @Redirect(
        method = USING_TICK,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/EntityPlayer;stopActiveHand()V", ordinal = 0, remap = true),
        require = 1,
        expect = 1,
        remap = false)
    private void jawms$interruptContinuousCast(EntityPlayer player, ItemStack stack, EntityLivingBase user, int count) {
        // This replaces the first stopActiveHand call in onUsingTick: the bridge is told the
        // current spell and hand are interrupted, and then func_184597_cx is called instead.
        Spell spell = WandHelper.getCurrentSpell(stack);
        WizardryWandBridge.interruptContinuousCast(player, spell, player.func_184600_cs());
        player.func_184597_cx();
    }

    @Redirect(
        method = STOPPED_USING,
        at = @At(value = "INVOKE", target = "Lelectroblob/wizardry/item/ItemWand;getMana(Lnet/minecraft/item/ItemStack;)I", ordinal = 0, remap = false),
        require = 1,
        expect = 1,
        remap = true)
    private int jawms$replaceContinuousFinishAffordability(
        ItemWand wand, ItemStack queriedStack, ItemStack stack, World world, EntityLivingBase user, int timeLeft) {
        // Non-player users keep the wand's own reading; for players, the full value from getMana
        // is handed to the bridge to decide what the finish check compares against.
        if (!(user instanceof EntityPlayer)) return wand.getMana(queriedStack);
        Spell spell = WandHelper.getCurrentSpell(stack);
        return WizardryWandBridge.getManaForContinuousFinish(
            wand.getMana(queriedStack), (EntityPlayer) user, spell, user.func_184600_cs());
    }

    @WrapMethod(method = STOPPED_USING, require = 1, expect = 1, remap = true)
    private void jawms$finishContinuousCast(ItemStack stack,
        World world, EntityLivingBase user, int timeLeft,
        Operation<Void> original) {
        if (!(user instanceof EntityPlayer)) {
            original.call(stack, world, user, timeLeft);
            return;
        }
        EntityPlayer player = (EntityPlayer) user;
        // Players without a usable mana profile get no finish at all: the original is never
        // called, and none of the finally work runs.
        if (!WizardryWandBridge.hasUsableManaProfile(player)) return;
        Spell spell = WandHelper.getCurrentSpell(stack);
        EnumHand hand = player.func_184600_cs();
        // When field_72995_K is unset, the service can suppress or refuse the finish before the
        // original runs.
        if (!world.field_72995_K && (ParticipantUseService.suppressesFinish(player, hand, spell)
            || !ParticipantUseService.permitsFinish(player, stack, hand, spell))) return;
        // When field_72995_K is set, the proxy decides how the finish is captured; otherwise
        // LEGACY is used and no proxy finish is ended.
        FinishContinuation.Capture capture = world.field_72995_K
            ? JustAnotherWizardryManaSystemMod.proxy.beginParticipantFinish(
                player, stack, hand, spell) : FinishContinuation.Capture.LEGACY;
        // A SUPPRESSED capture returns before the try, so endFinish, finishContinuousCast and
        // endParticipantFinish are all skipped.
        if (capture == FinishContinuation.Capture.SUPPRESSED) return;
        // The flag stays false if the original throws, and endParticipantFinish receives it to
        // tell a normal return from an exception.
        boolean completed = false;
        try {
            original.call(stack, world, user, timeLeft);
            completed = true;
        } finally {
            // endParticipantFinish runs even if endFinish or finishContinuousCast throws.
            try {
                if (!world.field_72995_K) ParticipantUseService.endFinish(player);
                WizardryWandBridge.finishContinuousCast(player, spell, hand);
            } finally {
                if (capture == FinishContinuation.Capture.CAPTURED) {
                    JustAnotherWizardryManaSystemMod.proxy
                        .endParticipantFinish(completed);
                }
            }
        }
    }

    /**
     * require = 2 means two stores to slot 7 in onPlayerStoppedUsing; while a proxy finish capture
     * is active, each store is replaced with modifiers.copy().
     */
    @ModifyVariable(method = STOPPED_USING, at = @At("STORE"), index = 7,
        require = 2, expect = 2, remap = true)
    private SpellModifiers jawms$copyReleaseModifiers(
        SpellModifiers modifiers) {
        return JustAnotherWizardryManaSystemMod.proxy
            .isParticipantFinishCaptureActive() ? modifiers.copy() : modifiers;
    }

    @WrapOperation(
        method = STOPPED_USING,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/fml/common/eventhandler/EventBus;post(Lnet/minecraftforge/fml/common/eventhandler/Event;)Z",
            remap = false),
        require = 1,
        expect = 1,
        remap = true)
    private boolean jawms$deferFinishEvent(EventBus bus, Event event,
        Operation<Boolean> original) {
        // If the proxy takes the post for later, false is returned now, which EventBus.post uses
        // to mean not cancelled, so the original carries on; otherwise the event is posted at
        // once.
        if (JustAnotherWizardryManaSystemMod.proxy.deferParticipantFinishAction(
            () -> original.call(bus, event))) return false;
        return original.call(bus, event);
    }

    @WrapOperation(
        method = STOPPED_USING,
        at = @At(
            value = "INVOKE",
            target = "Lelectroblob/wizardry/spell/Spell;finishCasting(Lnet/minecraft/world/World;Lnet/minecraft/entity/EntityLivingBase;DDDLnet/minecraft/util/EnumFacing;ILelectroblob/wizardry/util/SpellModifiers;)V",
            remap = false),
        require = 1,
        expect = 1,
        remap = true)
    private void jawms$deferFinishBody(Spell spell, World world,
        EntityLivingBase user, double x, double y, double z,
        EnumFacing facing, int tick,
        SpellModifiers modifiers, Operation<Void> original,
        @Local(argsOnly = true) ItemStack stack) {
        Runnable action = () -> original.call(spell, world, user, x, y, z,
            facing, tick, modifiers);
        // Deferral is offered only when field_72995_K is set; a deferred body returns here without
        // reporting finishedBody.
        if (world.field_72995_K && JustAnotherWizardryManaSystemMod.proxy
            .deferParticipantFinishAction(action)) return;
        action.run();
        // When field_72995_K is unset, the body always runs inline, and player users are then
        // reported to the service with the stack argument of onPlayerStoppedUsing.
        if (!world.field_72995_K && user instanceof EntityPlayer) {
            ParticipantUseService.finishedBody(
                (EntityPlayer) user, stack, spell);
        }
    }

    @WrapOperation(
        method = STOPPED_USING,
        at = @At(
            value = "INVOKE",
            target = "Lelectroblob/wizardry/spell/Spell;getCooldown()I",
            remap = false),
        require = 1,
        expect = 1,
        remap = true)
    private int jawms$captureBaseCooldown(Spell spell,
        Operation<Integer> original) {
        // The cooldown is passed through unchanged; the proxy only records the base value.
        int value = original.call(spell);
        JustAnotherWizardryManaSystemMod.proxy.captureParticipantBaseCooldown(value);
        return value;
    }

    @WrapOperation(
        method = STOPPED_USING,
        at = @At(
            value = "INVOKE",
            target = "Lelectroblob/wizardry/util/WandHelper;setCurrentCooldown(Lnet/minecraft/item/ItemStack;I)V",
            remap = false),
        require = 1,
        expect = 1,
        remap = true)
    private void jawms$deferFinishCooldown(ItemStack stack, int value,
        Operation<Void> original, @Local SpellModifiers modifiers) {
        // The proxy gets the cooldown, the modifiers local and a callback that writes a cooldown
        // onto a stack it chooses; if it defers, nothing is written now, and otherwise the
        // original stack is set immediately.
        if (JustAnotherWizardryManaSystemMod.proxy.deferParticipantCooldown(
            value, modifiers, (representative, cooldown) ->
                original.call(representative, cooldown))) return;
        original.call(stack, value);
    }
}
