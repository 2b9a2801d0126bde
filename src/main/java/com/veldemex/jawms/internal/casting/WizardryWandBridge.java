/*
 * Routes Wizardry wand casting through JAWMS mana. It replaces the wand's cost and mana checks
 * with per-use captured JAWMS costs and payment plans, reserves payment before a spell runs, and
 * commits or releases that reservation depending on how the cast ends. Each reservation is a
 * CastAttempt pushed on the per-thread ATTEMPTS stack, and CAST_DEPTHS records the stack size each
 * wand cast entered at, so nested casts commit only their own attempt and cleanupToDepth can
 * unwind to a captured depth. When cost participants are registered, castWithReservation hands the
 * cast to CastCostCoordinator with a LocalPayment bound to the reservation; otherwise, or on a
 * LEGACY outcome, the reservation is committed later by commitFromSuccessfulDeduction or
 * commitZeroCostIfPending. Continuous spells also drive ManaService begin, interrupt, finish and
 * reconcile hooks, and Force Arrow refunds follow their attempt.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.CastAttemptContext;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentPlan;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentReservation;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentService;
import com.veldemex.jawms.internal.integration.wizardry.payment.DemonicSealPolicy;
import com.veldemex.jawms.internal.integration.wizardry.projectile.ForceArrowRefundTracker;
import com.veldemex.jawms.internal.integration.wizardry.projectile.PerfectionistPolicy;
import com.veldemex.jawms.internal.mana.ManaNetwork;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.mana.ManaState;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.entity.projectile.EntityForceArrow;
import electroblob.wizardry.item.ItemArtefact;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

/** Bridges JAWMS mana into Wizardry wands. */
public final class WizardryWandBridge
{
    /**
     * Cap on the ATTEMPTS stack: with participants registered, isCastAllowed refuses a new server
     * cast once 16 attempts are open, and LocalPayment.isValid turns false if the stack grows past
     * 16.
     */
    private static final int MAX_ACCEPTED_ATTEMPT_DEPTH = 16;
    /**
     * Random prefix for cast identity strings; beginServerRun replaces it when it resets
     * attemptSequence, so identities from different runs differ in this part even though the
     * counter restarts.
     */
    private static UUID runEpoch = UUID.randomUUID();
    /**
     * Incremented before use, so the first coordinated attempt of a run is numbered 1;
     * castWithReservation throws rather than increment past Long.MAX_VALUE.
     */
    private static long attemptSequence;

    /**
     * Resets run-scoped state: a new epoch, the sequence back to zero, the calling thread's
     * attempt stack removed, and ParticipantUseService cleared.
     */
    public static void beginServerRun()
    {
        runEpoch = UUID.randomUUID();
        attemptSequence = 0L;
        ATTEMPTS.remove();
        ParticipantUseService.clear();
    }

    /**
     * Refuses while CastCostCoordinator.isCallbackActive() is true. Otherwise any depth is allowed
     * when no participants are registered; with participants, fewer than 16 open attempts are
     * required, e.g. 16 open attempts refuse the next nested cast.
     */
    public static boolean isCastAllowed()
    {
        return !CastCostCoordinator.isCallbackActive() && (CastCostRegistry.instance().isEmpty() || ATTEMPTS.get().size() < MAX_ACCEPTED_ATTEMPT_DEPTH);
    }

    /**
     * Per-thread stack of open reservations, innermost cast on top. Entries are popped by
     * commitTopAttempt, releaseTopAttempt, the LEGACY branch of castWithReservation or
     * cleanupToDepth, each of which removes the thread-local once the stack is empty.
     */
    private static final ThreadLocal<Deque<CastAttempt>> ATTEMPTS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * The attempt depth each wand cast on this thread entered castWithReservation at, innermost
     * first: the depth its wrapper captured, since nothing is pushed in between.
     */
    private static final ThreadLocal<Deque<Integer>> CAST_DEPTHS = ThreadLocal.withInitial(ArrayDeque::new);

    private WizardryWandBridge() {}

    /**
     * The existing contexts are kept only when func_184587_cr() is true, func_184600_cs() equals
     * this hand and a payment context already exists for it; any other start clears both so the
     * new use captures afresh.
     */
    public static void beginPhysicalCast(final EntityPlayer caster, final EnumHand hand)
    {
        final boolean continuingSameUse = caster.func_184587_cr() && caster.func_184600_cs() == hand && CastPaymentContextManager.has(caster, hand);
        if(!continuingSameUse)
        {
            CastCostContextManager.clear(caster, hand);
            CastPaymentContextManager.clear(caster, hand);
        }
        // On a continuing use the policy captured earlier stays in force; otherwise the current
        // integration rules are captured.
        CastPaymentContextManager.captureIfAbsent(caster, hand, integrationRules(caster));
    }

    /**
     * Discrete spells end with the cast, so their per-hand contexts are dropped here; continuous
     * spells keep them until the interrupt, finish, reconcile or failed-start hooks clear them.
     */
    public static void endDiscreteCast(final EntityPlayer caster, final EnumHand hand, final Spell spell)
    {
        if(!spell.isContinuous)
        {
            CastCostContextManager.clear(caster, hand);
            CastPaymentContextManager.clear(caster, hand);
        }
    }

    /**
     * Replaces Wizardry's calculated cost with the JAWMS cost captured for this use of the hand.
     */
    public static int replaceCalculatedCost(final int wizardryCost, final Spell spell,
                                            final EntityPlayer caster, final EnumHand hand,
                                            final SpellModifiers modifiers)
    {
        // On the field_72995_K side the proxy supplies the cost, given Wizardry's own cost as its
        // third argument; captureOrGet keeps the first value captured in this use, so later calls
        // in the same use return the same number.
        if(caster.field_70170_p.field_72995_K)
        {
            final int calculated = JustAnotherWizardryManaSystemMod.proxy
                    .getClientFinalSpellCost(spell, modifiers, wizardryCost);
            return CastCostContextManager.captureOrGet(caster, hand, spell, calculated);
        }
        final GameplayRules rules = GameplayRulesManager.current();
        final ManaService mana = new ManaService();
        final double points = mana.getApplicableSpellEfficiency(caster, spell);
        final double profileMultiplier = mana.getApplicableSpellCostMultiplier(caster, spell);
        // The server captures the final cost together with the inputs it was derived from:
        // configured base cost, the retained "cost" modifier factor, profile multiplier,
        // efficiency points and the rules' efficiency scale.
        return CastCostContextManager.captureOrGet(caster, hand, spell,
                SpellCostService.getFinalCost(caster, spell, modifiers),
                SpellCostService.getConfiguredBaseCost(rules, spell),
                SpellCostService.retainedContextualFactor(modifiers.get("cost")),
                profileMultiplier, points, rules.getEfficiencyScale());
    }

    /**
     * Supplies the mana value Wizardry compares against the cost before casting. Creative
     * players report unlimited mana; an affordable payment reports at least the required
     * amount, and -1 marks a cast that must not proceed.
     */
    public static int getAvailableManaForPrecheck(final int wizardryWandMana,
                                                  final Spell spell,
                                                  final EntityPlayer caster,
                                                  final EnumHand hand,
                                                  final int castingTick,
                                                  final SpellModifiers modifiers)
    {
        // Returns -1 when the mana profile is unusable, or on the field_72995_K side when the
        // proxy has already blocked this continuous spell for the hand.
        if(!hasUsableManaProfile(caster) || (caster.field_70170_p.field_72995_K
                && JustAnotherWizardryManaSystemMod.proxy
                .isClientContinuousCastBlocked(spell, hand)))
        {
            return -1;
        }
        // Checked after the profile test, so a func_184812_l_ caster without a usable profile
        // still gets -1.
        if(caster.func_184812_l_())
            return Integer.MAX_VALUE;
        if(caster.field_70170_p.field_72995_K)
        {
            final int available = JustAnotherWizardryManaSystemMod.proxy
                    .getClientAvailableMana(wizardryWandMana);
            // The client derives the cost the same way as costForAttempt: SpellCostService
            // fallback, proxy override, per-use capture, then for continuous spells only the
            // portion due at castingTick.
            final int fallbackCost = SpellCostService.getFinalCost(spell, modifiers);
            final int synchronizedCost = JustAnotherWizardryManaSystemMod.proxy
                    .getClientFinalSpellCost(spell, modifiers, fallbackCost);
            final int capturedCost = CastCostContextManager.captureOrGet(
                    caster, hand, spell, synchronizedCost);
            final int required = spell.isContinuous
                    ? ContinuousSpellCost.portionAtTick(capturedCost, castingTick) : capturedCost;
            // Plans payment against the proxy's mana with the use's Demonic Seal policy, the same
            // function the server preview relies on for affordability.
            final CastPaymentPlan plan = CastPaymentPlan.calculate(required, available,
                    caster.func_71024_bL().func_75116_a(), 0, paymentPolicy(caster, hand),
                    spell.isContinuous);
            // Marking the continuous spell blocked makes later ticks of this use return -1 from
            // the first check without building another plan.
            if(spell.isContinuous && !plan.isAffordable())
            {
                JustAnotherWizardryManaSystemMod.proxy
                        .blockClientContinuousCast(spell, hand, true);
            }
            // An affordable plan reports at least the cost even when mana alone is short, e.g.
            // available 30 with an affordable plan for cost 50 returns 50; an unaffordable plan
            // returns the raw mana.
            return plan.isAffordable() ? Math.max(available, required) : available;
        }
        // A continuous spell whose retry is blocked for this hand and spell is refused on the
        // server before any cost is computed.
        if(spell.isContinuous && ManaService.isContinuousCastRetryBlocked(
                caster, hand, spell.getRegistryName()))
        {
            return -1;
        }
        final int required = costForAttempt(caster, hand, spell, modifiers, castingTick);
        final CastPaymentPlan plan = CastPaymentService.preview(caster, required,
                paymentPolicy(caster, hand), spell.isContinuous, hand, spell.getRegistryName());
        final int available = ManaService.getAvailableMana(caster);
        // On a refused plan a continuous spell has its mana marked exhausted, then the player may
        // be notified and the rejection is traced with the required and available amounts.
        if(!plan.isAffordable())
        {
            if(spell.isContinuous)
                ManaService.exhaustContinuousCastMana(caster, hand, spell.getRegistryName());
            notifyInsufficient(caster, spell, hand, plan);
            CastingDiagnostics.trace("precheck_rejected", caster, spell.getRegistryName(),
                    hand, required, available);
        }
        return plan.isAffordable() ? Math.max(available, required) : available;
    }

    /**
     * Reserves the cast's payment before the spell runs, coordinating with registered cost
     * participants when any exist.
     */
    public static boolean castWithReservation(final ItemStack owningStack,
                                              final Spell spell, final World world,
                                              final EntityPlayer caster, final EnumHand hand,
                                              final int castingTick,
                                              final SpellModifiers modifiers)
    {
        // Pushed before any early return, so every entry leaves a depth record that cleanupToDepth
        // later pops. The value is the attempt count before this cast adds its own, which
        // commitZeroCostIfPending compares against.
        CAST_DEPTHS.get().push(ATTEMPTS.get().size());
        // The server also refuses while a coordinator callback is active or the attempt stack is
        // full; the client checks only the profile.
        if(!hasUsableManaProfile(caster) || (!world.field_72995_K && !isCastAllowed()))
            return false;
        // The client, and a server with no registered participants, take the legacy path, whose
        // reservation stays on the stack until Wizardry's deduction hook commits it.
        if(world.field_72995_K || CastCostRegistry.instance().isEmpty())
            return castLegacyWithReservation(spell, world, caster, hand, castingTick, modifiers);

        // Kept so LocalPayment.isValid can detect the caster's mana state object being replaced
        // during the cast.
        final ManaState originalState = ManaService.requireState(caster);
        final int cost = costForAttempt(caster, hand, spell, modifiers, castingTick);
        final boolean continuous = spell.isContinuous;
        // A func_184812_l_ caster reserves zero with an inactive seal policy, so the coordinated
        // path still runs without charging mana.
        final CastPaymentReservation reservation = CastPaymentService.reserve(caster,
                caster.func_184812_l_() ? 0 : cost, caster.func_184812_l_()
                        ? DemonicSealPolicy.inactive()
                        : paymentPolicy(caster, hand), continuous, hand, spell.getRegistryName());
        // A null reservation means payment cannot be made. A continuous cast claimed by a
        // synthetic cast or a participant interrupt ends with false; otherwise the legacy path
        // repeats the reservation and handles notification and stopping.
        if(reservation == null)
        {
            if(continuous && ParticipantUseService.syntheticCast())
                return false;
            if(continuous && ParticipantUseService.interrupt(caster))
                return false;
            return castLegacyWithReservation(spell, world, caster, hand, castingTick, modifiers);
        }

        // Traced, and flagged coordinated so commitTopAttempt leaves it alone; its payment goes
        // through localPayment instead.
        final CastAttempt attempt = new CastAttempt(reservation, spell.getRegistryName(),
                hand, true, caster, perfectionistPolicy(caster, spell));
        attempt.coordinated = true;
        ATTEMPTS.get().push(attempt);
        // Checked before incrementing so the counter cannot overflow into negative numbers.
        if(attemptSequence == Long.MAX_VALUE)
            throw new IllegalStateException("Cast identity sequence exhausted.");
        // e.g. the third coordinated attempt of a run yields "<epoch>/3", giving attempt id
        // "<epoch>/3/attempt" and, when no participant use scope is open, use id "<epoch>/3/use".
        final String sequence = runEpoch + "/" + (++attemptSequence);
        final ParticipantUseService.Scope use = ParticipantUseService.current();
        // An open participant use scope is told the attempt is being prepared and supplies its own
        // id in place of the per-attempt use id.
        if(use != null)
            use.preparing();
        // Carries both the cost accepted earlier for this use and this attempt's cost, which for
        // continuous spells is only the tick portion, plus what the reservation paid in mana and
        // hunger.
        final CastAttemptContext context = new CastAttemptContext(caster, spell,
                spell.getRegistryName(), owningStack, hand, continuous,
                caster.func_184812_l_(), castingTick, use == null ? sequence + "/use" : use.id(),
                sequence + "/attempt", CastCostContextManager.acceptedCost(caster, hand, spell),
                cost, reservation.getPaidMana(), reservation.getPaidHunger());

        // The value of func_71259_af() at entry; isValid fails once it changes, so the local
        // payment can only be judged valid within the same tick.
        final int initialTick = world.func_73046_m().func_71259_af();
        // Whether the hand held this exact stack instance at entry; only then does isValid require
        // it to still be there.
        final boolean physicalBinding = caster.func_184586_b(hand) == owningStack;
        // acceptedStack comes from the stack at entry and is compared with the live owningStack by
        // WandBinding.semanticEquals and, for discrete spells, areCapsCompatible, so changes to
        // the wand during the cast invalidate the payment.
        final ItemStack acceptedStack = owningStack.func_77946_l();
        // Binds the coordinator to this attempt's reservation: validity, commit, completion,
        // release and paid amounts all route to CastPaymentService, ManaService or the
        // reservation.
        final CastCostCoordinator.LocalPayment localPayment = new CastCostCoordinator.LocalPayment() {
            @Override
            public boolean isValid()
            {
                try
                {
                    // All must hold: stack within the cap, any open continuous use scope still
                    // valid, the caster in the same world with func_70089_S() true, the same tick,
                    // the wand unchanged and still in a bound hand, the same mana state object,
                    // and the reservation in its current generation and either committed or still
                    // payable.
                    return ATTEMPTS.get().size() <= MAX_ACCEPTED_ATTEMPT_DEPTH
                            && (!continuous || use == null || use.valid())
                            && caster.field_70170_p == world && caster.func_70089_S()
                            && world.func_73046_m().func_71259_af() == initialTick
                            && WandBinding.semanticEquals(acceptedStack, owningStack)
                            && (continuous || acceptedStack.areCapsCompatible(owningStack))
                            && (!physicalBinding || caster.func_184586_b(hand) == owningStack)
                            && ManaService.requireState(caster) == originalState
                            && reservation.isCurrentGeneration()
                            && (reservation.isCommitted()
                                || CastPaymentService.isValid(caster, reservation));
                }
                catch(final RuntimeException invalid)
                {
                    // Any runtime exception from these checks counts as invalid rather than
                    // escaping into the coordinator.
                    return false;
                }
            }

            @Override
            public void commit()
            {
                CastPaymentService.commitParticipating(caster, reservation);
            }

            @Override
            public void completeAccepted()
            {
                ManaService.completeParticipatingCast(caster, continuous, hand, spell.getRegistryName());
            }

            @Override
            public void release()
            {
                CastPaymentService.release(caster, reservation);
            }

            @Override
            public boolean isCommitted()
            {
                return reservation.isCommitted();
            }

            @Override
            public int paidMana()
            {
                // Reports actualPaidMana, not the getPaidMana value placed in the context when it
                // was built; paidHunger below does the same for hunger.
                return reservation.actualPaidMana();
            }

            @Override
            public int paidHunger()
            {
                return reservation.actualPaidHunger();
            }

            @Override
            public boolean isAmountKnown()
            {
                return reservation.isLocalAmountKnown();
            }
        };
        // The coordinator runs the spell through the lambda, sends thrown effects and participant
        // notification faults to CastingDiagnostics, and returns an outcome whose status decides
        // the path below.
        final CastAttemptOutcome outcome = CastCostCoordinator.execute(CastCostRegistry.instance(),
                context, localPayment, () -> {
                    // The hand's cost and payment contexts are suspended during spell.cast and
                    // restored afterwards only if the local payment is still valid; an invalid
                    // payment skips both restore runnables.
                    final Runnable restoreCost = CastCostContextManager.suspend(caster, hand);
                    final Runnable restorePayment = CastPaymentContextManager.suspend(caster, hand);
                    Throwable primary = null;
                    try {
                        return spell.cast(world, caster, hand, castingTick, modifiers);
                    } catch(final RuntimeException | Error fault) {
                        primary = fault;
                        throw fault;
                    } finally {
                        try {
                            if(localPayment.isValid()) {
                                restoreCost.run();
                                restorePayment.run();
                            }
                        } catch(final RuntimeException | Error fault) {
                            // With no primary fault the restore failure itself propagates.
                            if(primary == null) {
                                throw fault;
                            }
                            if(primary != fault) {
                                primary.addSuppressed(fault);
                            }
                        }
                    }
                }, thrown -> CastingDiagnostics.thrownEffect(thrown, initialTick,
                        context.getManaPortion(), use == null ? null : use.diagnostics()),
                (receipt, participant) -> CastingDiagnostics.notificationFault(
                        receipt, participant, initialTick));
        // Participation is recorded for every outcome, before the status is examined.
        CastingDiagnostics.participation(outcome, initialTick, context.getManaPortion(),
                use == null ? null : use.diagnostics());

        // LEGACY means the coordinator did not take the cast: the scope is told, the coordinated
        // attempt is popped, and the cast goes through castLegacyWithReservation unless an open
        // continuous use scope forbids legacy, which returns false.
        if(outcome.getStatus() == CastAttemptOutcome.Status.LEGACY)
        {
            if(use != null)
                use.outcome(outcome);
            ATTEMPTS.get().pop();
            if(continuous && use != null && !use.permitsLegacy())
                return false;
            return castLegacyWithReservation(spell, world, caster, hand, castingTick, modifiers);
        }
        // Accepted attempts promote captured Force Arrows against this reservation's paid mana;
        // the attempt stays on the stack until cleanupToDepth releases it.
        if(outcome.isAccepted())
            promotePendingForceArrows(caster, attempt);
        if(use != null)
            use.outcome(outcome);
        return outcome.isAccepted();
    }

    /**
     * Reserves, casts and, on failure or a throw, releases; a successful cast leaves the attempt
     * on top for commitFromSuccessfulDeduction or commitZeroCostIfPending.
     */
    private static boolean castLegacyWithReservation(final Spell spell, final World world,
                                                     final EntityPlayer caster,
                                                     final EnumHand hand, final int castingTick,
                                                     final SpellModifiers modifiers)
    {
        // The client only casts; payment is handled on the server.
        if(world.field_72995_K)
            return spell.cast(world, caster, hand, castingTick, modifiers);

        final int cost = costForAttempt(caster, hand, spell, modifiers, castingTick);
        // A func_184812_l_ caster casts without a reservation, and the cost is recorded afterwards
        // together with the spell's result.
        if(caster.func_184812_l_())
        {
            final boolean success = spell.cast(world, caster, hand, castingTick, modifiers);
            CastPaymentService.recordCreative(
                    caster, cost, paymentPolicy(caster, hand), spell.isContinuous, hand,
                    spell.getRegistryName(), success);
            return success;
        }
        final CastPaymentReservation reservation = CastPaymentService.reserve(caster, cost,
                paymentPolicy(caster, hand), spell.isContinuous, hand, spell.getRegistryName());
        // On refusal the player may be notified and the failure is traced. A continuous spell then
        // ends with false if a synthetic cast or participant interrupt claims it; otherwise its
        // mana is marked exhausted, its visual stopped as exhausted and func_184597_cx() called on
        // the caster.
        if(reservation == null)
        {
            final CastPaymentPlan plan = CastPaymentService.preview(caster, cost,
                    paymentPolicy(caster, hand), spell.isContinuous, hand, spell.getRegistryName());
            final int available = ManaService.getAvailableMana(caster);
            notifyInsufficient(caster, spell, hand, plan);
            CastingDiagnostics.trace("reservation_rejected", caster, spell.getRegistryName(), hand,
                    cost, available);
            if(spell.isContinuous)
            {
                if(ParticipantUseService.syntheticCast()
                        || ParticipantUseService.interrupt(caster))
                {
                    return false;
                }
                ManaService.exhaustContinuousCastMana(caster, hand, spell.getRegistryName());
                ManaNetwork.stopContinuousCastVisual(caster, hand, spell.getRegistryName(), true);
                caster.func_184597_cx();
            }
            return false;
        }

        // A continuous tick whose cost portion is 0 pushes an untraced attempt, keeping zero-cost
        // ticks out of the diagnostics; discrete attempts are always traced.
        final CastAttempt attempt = new CastAttempt(reservation, spell.getRegistryName(), hand,
                !spell.isContinuous || cost > 0, caster, perfectionistPolicy(caster, spell));
        ATTEMPTS.get().push(attempt);
        traceAttempt("reservation_created", caster, attempt);
        try
        {
            final boolean success = spell.cast(world, caster, hand, castingTick, modifiers);
            // A failed spell releases at once; releaseTopAttempt throws if another attempt was
            // left on top of this one.
            if(!success)
            {
                releaseTopAttempt(caster, attempt, "spell_failed");
            }
            return success;
        }
        catch(final RuntimeException | Error throwable)
        {
            // Released before the throwable is rethrown, so the reservation does not stay open
            // after a throwing spell.
            releaseTopAttempt(caster, attempt, "spell_threw");
            throw throwable;
        }
    }

    /** Called after Wizardry's wand deduction has succeeded; commits the pending reservation. */
    public static void commitFromSuccessfulDeduction(final ItemWand wand,
                                                     final ItemStack stack,
                                                     final int wizardryCost,
                                                     final EntityLivingBase wielder,
                                                     final Spell spell)
    {
        // A non-player wielder cannot own a reservation, so its deduction is treated as a broken
        // invariant.
        if(!(wielder instanceof EntityPlayer))
        {
            throw new IllegalStateException("Wizardry wand deduction did not have a player caster.");
        }
        final EntityPlayer player = (EntityPlayer)wielder;
        // Neither the field_72995_K side nor a func_184812_l_ caster pushes a legacy attempt, so
        // there is nothing to commit.
        if(player.field_70170_p.field_72995_K || player.func_184812_l_())
            return;

        // With required set, a missing attempt is an error here, unlike the zero-cost path.
        commitTopAttempt(player, spell, true);
    }

    /**
     * Commits a pending reservation when no deduction was reported; does nothing when
     * no reservation is pending.
     */
    public static void commitZeroCostIfPending(final EntityPlayer caster, final Spell spell)
    {
        if(caster.field_70170_p.field_72995_K || caster.func_184812_l_())
            return;
        // Only an attempt above the depth this cast entered at is its own. At that depth or below
        // lies an enclosing cast's attempt, or this cast's deduction has already committed it.
        final Integer depth = CAST_DEPTHS.get().peek();
        // e.g. a cast that entered at depth 2 commits only when 3 or more attempts are open. An
        // empty depth stack falls back to committing whatever is on top.
        if(depth == null || ATTEMPTS.get().size() > depth)
            commitTopAttempt(caster, spell, false);
    }

    public static void beginContinuousCast(final EntityPlayer caster,
                                           final EnumHand hand,
                                           final ItemStack stack,
                                           final ActionResult<ItemStack> result)
    {
        final Spell spell = WandHelper.getCurrentSpell(stack);
        // Any non-success clears the hand's contexts first, on both sides and for every spell
        // type.
        if(result.func_188397_a() != EnumActionResult.SUCCESS)
        {
            CastCostContextManager.clear(caster, hand);
            CastPaymentContextManager.clear(caster, hand);
        }
        if(caster.field_70170_p.field_72995_K || !ManaService.canUseManaProfile(caster))
            return;
        if(!spell.isContinuous)
            return;
        // A refused start blocks retries for this hand and spell; only the first refusal goes on,
        // letting a participant claim it or else stopping the visual and tracing.
        if(result.func_188397_a() != EnumActionResult.SUCCESS)
        {
            final boolean alreadyBlocked = ManaService.isContinuousCastRetryBlocked(
                    caster, hand, spell.getRegistryName());
            ManaService.blockContinuousCastRetry(caster, hand, spell.getRegistryName());
            if(alreadyBlocked)
                return;
            if(ParticipantUseService.rejectStart(caster, hand, stack, spell))
                return;
            ManaNetwork.stopContinuousCastVisual(caster, hand, spell.getRegistryName(), true);
            CastingDiagnostics.trace("continuous_start_rejected", caster, spell.getRegistryName(), hand,
                    0, ManaService.getAvailableMana(caster));
            return;
        }
        // A successful start begins the ManaService cast only when func_184587_cr() is true and
        // func_184600_cs() is this hand.
        if(!caster.func_184587_cr() || caster.func_184600_cs() != hand)
            return;
        ManaService.beginContinuousCast(caster, hand, spell.getRegistryName());
        CastingDiagnostics.trace("continuous_started", caster, spell.getRegistryName(), hand,
                0, ManaService.getAvailableMana(caster));
    }

    /**
     * Records the interruption of a continuous cast and stops its visual unless a
     * participant owns the physical stop.
     */
    public static void interruptContinuousCast(final EntityPlayer caster,
                                               final Spell spell,
                                               final EnumHand hand)
    {
        // Computed before the contexts are cleared, and only on the server; when a participant
        // owns the physical stop, the visual stop below is skipped.
        final boolean correlatedStop = !caster.field_70170_p.field_72995_K
                && ParticipantUseService.ownsPhysicalStop(caster);
        CastCostContextManager.clear(caster, hand);
        CastPaymentContextManager.clear(caster, hand);
        if(caster.field_70170_p.field_72995_K || !spell.isContinuous || !ManaService.canUseManaProfile(caster))
            return;
        // Read before interruptContinuousCast runs, so the visual stop uses the exhaustion flag as
        // it stood when the cast was interrupted.
        final boolean manaExhausted = ManaService.requireState(caster)
                .wasContinuousCastManaExhausted();
        ManaService.interruptContinuousCast(caster, hand, spell.getRegistryName());
        if(!correlatedStop)
            ManaNetwork.stopContinuousCastVisual(caster, hand, spell.getRegistryName(), manaExhausted);
        CastingDiagnostics.trace("continuous_interrupted", caster, spell.getRegistryName(), hand,
                0, ManaService.getAvailableMana(caster));
    }

    /**
     * On the field_72995_K side usability means the proxy does not hold the client mana profile;
     * otherwise ManaService decides.
     */
    public static boolean hasUsableManaProfile(final EntityPlayer caster)
    {
        return caster.field_70170_p.field_72995_K
                ? !JustAnotherWizardryManaSystemMod.proxy.isClientManaProfileHeld()
                : ManaService.canUseManaProfile(caster);
    }

    /**
     * Supplies the affordability value Wizardry checks when a continuous cast finishes.
     * Discrete spells keep the wand's own value.
     */
    public static int getManaForContinuousFinish(final int wizardryWandMana,
                                                final EntityPlayer caster,
                                                final Spell spell,
                                                final EnumHand hand)
    {
        if(!spell.isContinuous)
            return wizardryWandMana;
        // On the server, non-func_184812_l_ casters report from the recorded success and
        // exhaustion flags; other cases pass success as true, with exhaustion taken from the
        // proxy's suppression flag only on the field_72995_K side.
        if(!caster.field_70170_p.field_72995_K && !caster.func_184812_l_())
        {
            final ManaState state = ManaService.requireState(caster);
            return ContinuousFinishPolicy.affordability(false,
                    state.wasContinuousCastSuccessful(), state.wasContinuousCastManaExhausted());
        }
        final boolean manaExhausted = caster.field_70170_p.field_72995_K
                && JustAnotherWizardryManaSystemMod.proxy
                .isClientContinuousFinishSuppressed(spell, hand);
        return ContinuousFinishPolicy.affordability(caster.func_184812_l_(), true, manaExhausted);
    }

    /**
     * Clears the use's cost context and finishes the continuous cast, tracing whether
     * the lockout started.
     */
    public static void finishContinuousCast(final EntityPlayer caster,
                                           final Spell spell,
                                           final EnumHand hand)
    {
        // Contexts are cleared on both sides before the server-only finish.
        CastCostContextManager.clear(caster, hand);
        CastPaymentContextManager.clear(caster, hand);
        if(caster.field_70170_p.field_72995_K || !spell.isContinuous || !ManaService.canUseManaProfile(caster))
            return;
        // The return value tells whether the lockout started and picks which event is traced.
        final boolean lockoutStarted = ManaService.finishContinuousCast(caster);
        CastingDiagnostics.trace(lockoutStarted ? "continuous_finished" : "continuous_failed_start",
                caster, spell.getRegistryName(), hand, 0, ManaService.getAvailableMana(caster));
    }

    /**
     * Finishes an active continuous cast whose hand, wand or spell no longer matches
     * what the player is using.
     */
    public static void reconcileContinuousCast(final EntityPlayer caster)
    {
        if(caster.field_70170_p.field_72995_K)
            return;

        // Three mismatches finish the cast and clear every hand's contexts: func_184587_cr()
        // false, a non-wand item in the active hand, or a wand whose current spell is discrete or
        // differs from the recorded hand and spell.
        final ManaState state = ManaService.requireState(caster);
        if(!state.isContinuousCastActive())
            return;

        if(!caster.func_184587_cr())
        {
            ManaService.finishContinuousCast(caster);
            CastCostContextManager.clearAll(caster);
            CastPaymentContextManager.clearAll(caster);
            return;
        }

        final EnumHand hand = caster.func_184600_cs();
        final ItemStack stack = caster.func_184586_b(hand);
        if(!(stack.func_77973_b() instanceof ItemWand))
        {
            ManaService.finishContinuousCast(caster);
            CastCostContextManager.clearAll(caster);
            CastPaymentContextManager.clearAll(caster);
            return;
        }

        final Spell spell = WandHelper.getCurrentSpell(stack);
        if(!spell.isContinuous || !state.matchesContinuousCast(hand, spell.getRegistryName()))
        {
            ManaService.finishContinuousCast(caster);
            CastCostContextManager.clearAll(caster);
            CastPaymentContextManager.clearAll(caster);
        }
    }

    /**
     * Passing this value to cleanupToDepth later releases every attempt opened after it was taken.
     */
    public static int captureAttemptDepth()
    {
        return ATTEMPTS.get().size();
    }

    /**
     * Records a Force Arrow spawned by the current Force Arrow attempt so its refund
     * can be promoted or discarded with that attempt.
     */
    public static void capturePendingForceArrow(final EntityForceArrow arrow,
                                                final EntityLivingBase caster)
    {
        // Only EntityPlayerMP casters named by the arrow are tracked, and only while the top
        // attempt belongs to this player and is a Force Arrow attempt; arrows from other casts are
        // ignored.
        if(!(caster instanceof EntityPlayerMP) || caster.field_70170_p.field_72995_K
                || arrow.getCaster() != caster)
            return;
        final CastAttempt attempt = ATTEMPTS.get().peek();
        final EntityPlayerMP player = (EntityPlayerMP)caster;
        if(attempt == null || attempt.owner != player
                || !equals(attempt.spellId, Spells.force_arrow.getRegistryName()))
            return;
        // The refund stays pending under the attempt's Perfectionist policy until the attempt is
        // committed, accepted or released.
        final UUID projectileId = ForceArrowRefundTracker.capturePending(
                arrow, player, attempt.perfectionistPolicy);
        attempt.pendingForceArrows.add(projectileId);
    }

    /**
     * Releases every attempt above the supplied depth, then rethrows the first fault
     * with later ones suppressed.
     */
    public static void cleanupToDepth(final EntityPlayer caster, final int depth)
    {
        final Deque<Integer> castDepths = CAST_DEPTHS.get();
        // Depth records at or above the target are popped, e.g. cleanup to depth 1 drops records
        // 1, 2 and 3 but keeps 0.
        while(!castDepths.isEmpty() && castDepths.peek() >= depth)
            castDepths.pop();
        final Deque<CastAttempt> attempts = ATTEMPTS.get();
        Throwable failure = null;
        try
        {
            // Each attempt is popped before its cleanup runs, so one faulting attempt does not
            // stop the rest from being released; faults are collected and rethrown after the loop.
            while(attempts.size() > depth)
            {
                final CastAttempt attempt = attempts.pop();
                try
                {
                    try
                    {
                        discardPendingForceArrows(attempt);
                    }
                    finally
                    {
                        // Release runs in finally so a failure while discarding arrows cannot skip
                        // it.
                        CastPaymentService.release(attempt.owner, attempt.reservation);
                    }
                    // A coordinated attempt still in its current generation flushes its pending
                    // profile evaluation, but only when no remaining outer attempt of the same
                    // owner shares its generation.
                    if(attempt.coordinated && attempt.reservation.isCurrentGeneration()
                            && attempts.stream().noneMatch(parent -> parent.owner == attempt.owner
                                    && parent.reservation.sharesGeneration(attempt.reservation)))
                        CastCostCoordinator.runGuarded(() -> CastPaymentService
                                .flushPendingProfileEvaluation(attempt.owner, attempt.reservation));
                    traceAttempt("reservation_cleanup", attempt.owner, attempt);
                }
                catch(final RuntimeException | Error fault)
                {
                    if(failure == null)
                        failure = fault;
                    else if(fault != failure)
                        failure.addSuppressed(fault);
                }
            }
        }
        finally
        {
            // Runs even when cleanup faults, removing the thread-local once the stack is empty.
            if(attempts.isEmpty())
                ATTEMPTS.remove();
        }
        // failure only ever holds a RuntimeException or an Error, so one of these two casts
        // applies.
        if(failure instanceof Error)
            throw (Error)failure;
        if(failure != null)
            throw (RuntimeException)failure;
    }

    private static void commitTopAttempt(final EntityPlayer caster, final Spell spell,
                                         final boolean required)
    {
        final Deque<CastAttempt> attempts = ATTEMPTS.get();
        final CastAttempt attempt = attempts.peek();
        // Coordinated attempts pay through their LocalPayment, so they are skipped here before any
        // other check.
        if(attempt != null && attempt.coordinated)
            return;
        if(attempt == null)
        {
            if(required)
                throw new IllegalStateException("Successful Wizardry wand deduction had no JAWMS reservation.");
            return;
        }
        final ResourceLocation spellId = spell.getRegistryName();
        // Owner and spell id must match the attempt on top; a mismatch means another cast's
        // reservation is on top and is fatal.
        if(attempt.owner != caster || !equals(attempt.spellId, spellId))
        {
            throw new IllegalStateException("JAWMS reservation spell mismatch: expected "
                    + attempt.spellId + " but received " + spellId + ".");
        }
        // Both branches call commit, differing only in the continuous flag.
        if(spell.isContinuous)
        {
            CastPaymentService.commit(caster, attempt.reservation, true,
                    attempt.hand, attempt.spellId);
        }
        else
        {
            CastPaymentService.commit(caster, attempt.reservation, false,
                    attempt.hand, attempt.spellId);
        }
        // Force Arrows are promoted against the reservation's paid mana before the attempt is
        // popped.
        promotePendingForceArrows(caster, attempt);
        attempts.pop();
        traceAttempt("reservation_committed", caster, attempt);
        if(attempts.isEmpty())
            ATTEMPTS.remove();
    }

    private static void promotePendingForceArrows(final EntityPlayer caster,
                                                  final CastAttempt attempt)
    {
        // Only EntityPlayerMP casters can be paid a refund, so other casters' pending arrows are
        // discarded; clearing the list afterwards stops a later cleanupToDepth from discarding
        // promoted arrows.
        if(caster instanceof EntityPlayerMP)
        {
            for(final UUID projectileId : attempt.pendingForceArrows)
                ForceArrowRefundTracker.promote(projectileId,
                        (EntityPlayerMP)caster,
                        attempt.reservation.getPaidMana());
        }
        else
        {
            discardPendingForceArrows(attempt);
        }
        attempt.pendingForceArrows.clear();
    }

    private static void releaseTopAttempt(final EntityPlayer caster,
                                          final CastAttempt expected,
                                          final String event)
    {
        final Deque<CastAttempt> attempts = ATTEMPTS.get();
        // The expected attempt must be on top; anything else means a nested cast left its attempt
        // behind.
        if(attempts.peek() != expected)
            throw new IllegalStateException("JAWMS wand reservation stack was corrupted.");
        attempts.pop();
        discardPendingForceArrows(expected);
        CastPaymentService.release(caster, expected.reservation);
        traceAttempt(event, caster, expected);
        if(attempts.isEmpty())
            ATTEMPTS.remove();
    }

    private static void notifyInsufficient(final EntityPlayer caster, final Spell spell,
                                           final EnumHand hand, final CastPaymentPlan plan)
    {
        final int required = plan.getCost();
        final int available = ManaService.getAvailableMana(caster);
        // The message is shown only when ManaService allows it for this world's func_82737_E() and
        // the amounts; when the seal was considered it also reports usable hunger.
        if(ManaService.shouldNotifyInsufficient(caster, caster.field_70170_p.func_82737_E(),
                required, available))
        {
            final TextComponentTranslation message = plan.wasSealConsidered()
                    ? new TextComponentTranslation(
                            "message.jawms.insufficient_seal_payment",
                            required, available, plan.getUsableHunger())
                    : new TextComponentTranslation(
                            "message.jawms.insufficient_mana", required, available);
            caster.func_146105_b(message, true);
        }
    }

    private static DemonicSealPolicy paymentPolicy(final EntityPlayer caster, final EnumHand hand)
    {
        // Returns the policy captured for this use and captures from current rules only when none
        // exists, so every check in one use sees the same policy.
        return CastPaymentContextManager.captureIfAbsent(caster, hand, integrationRules(caster));
    }

    private static PerfectionistPolicy perfectionistPolicy(final EntityPlayer caster, final Spell spell)
    {
        final WizardryIntegrationRules rules = integrationRules(caster);
        // Only a Force Arrow cast by an EntityPlayerMP captures a live policy, active when
        // ring_mana_return is an ItemArtefact that is active on the caster; everything else gets
        // an inactive policy tagged with the rules' revision.
        if(spell == Spells.force_arrow && caster instanceof EntityPlayerMP)
        {
            final boolean active = WizardryItems.ring_mana_return instanceof ItemArtefact
                    && ItemArtefact.isArtefactActive(caster, WizardryItems.ring_mana_return);
            return PerfectionistPolicy.capture(rules, active);
        }
        return PerfectionistPolicy.inactive(rules.getRevision());
    }

    private static void discardPendingForceArrows(final CastAttempt attempt)
    {
        for(final UUID projectileId : attempt.pendingForceArrows)
            ForceArrowRefundTracker.discardPending(projectileId,
                    ForceArrowRefundTracker.Terminal.FAILED_CAST);
    }

    private static WizardryIntegrationRules integrationRules(final EntityPlayer caster)
    {
        // The server uses GameplayRulesManager; the client uses the proxy's rules, or defaults(0L)
        // when the proxy returns null.
        if(!caster.field_70170_p.field_72995_K)
            return GameplayRulesManager.current().getWizardryIntegrationRules();
        final WizardryIntegrationRules rules = JustAnotherWizardryManaSystemMod.proxy
                .getClientWizardryIntegrationRules();
        return rules == null ? WizardryIntegrationRules.defaults(0L) : rules;
    }

    private static boolean equals(final Object first, final Object second)
    {
        // Null-safe equality for registry names.
        return first == null ? second == null : first.equals(second);
    }

    private static int costForAttempt(final EntityPlayer caster, final EnumHand hand,
                                      final Spell spell,
                                      final SpellModifiers modifiers,
                                      final int castingTick)
    {
        // Uses the same per-use capture as replaceCalculatedCost, so precheck, reservation and
        // Wizardry see one cost per use; continuous spells are then reduced to the portion due at
        // castingTick.
        final int calculated = caster.field_70170_p.field_72995_K
                ? JustAnotherWizardryManaSystemMod.proxy
                .getClientFinalSpellCost(spell, modifiers, SpellCostService.getFinalCost(spell, modifiers))
                : SpellCostService.getFinalCost(caster, spell, modifiers);
        final int cost = CastCostContextManager.captureOrGet(caster, hand, spell, calculated);
        return spell.isContinuous
                ? ContinuousSpellCost.portionAtTick(cost, castingTick) : cost;
    }

    private static void traceAttempt(final String event, final EntityPlayer caster,
                                     final CastAttempt attempt)
    {
        // Attempts created with trace false produce no events at any stage.
        if(attempt.trace)
            CastingDiagnostics.trace(event, caster, attempt.spellId, attempt.hand,
                    attempt.reservation.getPlan().getCost(), ManaService.getAvailableMana(caster));
    }

    /**
     * One reservation on the ATTEMPTS stack, with the owner, spell id and hand checked at commit,
     * the Force Arrow ids still to settle, and a coordinated flag set only by castWithReservation.
     */
    private static final class CastAttempt
    {
        private final CastPaymentReservation reservation;
        private final ResourceLocation spellId;
        private final EnumHand hand;
        private final boolean trace;
        private final EntityPlayer owner;
        private final PerfectionistPolicy perfectionistPolicy;
        private final List<UUID> pendingForceArrows = new ArrayList<>();
        private boolean coordinated;

        private CastAttempt(final CastPaymentReservation reservation,
                            final ResourceLocation spellId,
                            final EnumHand hand, final boolean trace,
                            final EntityPlayer owner,
                            final PerfectionistPolicy perfectionistPolicy)
        {
            this.reservation = reservation;
            this.spellId = spellId;
            this.hand = hand;
            this.trace = trace;
            this.owner = owner;
            this.perfectionistPolicy = perfectionistPolicy;
        }
    }
}
