/*
 * Server-side mana service. Nearly every entry point first resolves the player's ManaState through
 * requireServerState, which demands an EntityPlayerMP on the server thread that carries the mana
 * capability, and most then check whether the profile is held. While the profile is held, reads
 * return a fixed compatibility view and mutations report PROFILE_NOT_READY or do nothing.
 * Otherwise, changes run inside a ManaMutationCoordinator scope that snapshots public state before
 * and after. That scope resynchronizes the client when displayed values change and posts a
 * ManaStateChangeEvent when there is a meaningful change. Readiness methods collect provider
 * contributions, then verify and accept the first profile (or time out) on the held player tick,
 * while ManaEvaluationGuard keeps mutation and publication out of evaluation and verification.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaFirstAcceptanceVerifier;
import com.veldemex.jawms.api.ManaMutationFailure;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.api.ManaProfileExplanation;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawms.api.ManaPublicState;
import com.veldemex.jawms.api.ManaStateChangeEvent;
import com.veldemex.jawms.internal.casting.CastCostContextManager;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentService;
import com.veldemex.jawms.internal.modifier.ManaProfileEvaluation;
import com.veldemex.jawms.internal.modifier.ManaProfileEvaluator;
import com.veldemex.jawms.internal.modifier.ManaProviderRegistry;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import electroblob.wizardry.spell.Spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;

/**
 * The instance methods implement IManaService and everything else is static; the class has no
 * fields, so all per-player data lives in the ManaState capability.
 */
public final class ManaService implements IManaService {
    @Override
    public ManaPublicState getState(EntityPlayer player) {
        // A held profile hides the stored values: callers get compatibilityView, which has zero
        // mana and the rules' base maximum.
        ManaState state = requireState(player);
        return state.profileHeld() ? compatibilityView() : snapshot(state);
    }

    @Override
    public int getCurrentMana(EntityPlayer player) {
        // Each single-value getter below reads through getState, so while the profile is held it
        // reports the compatibility values: 0 mana, 0 regeneration, 0 lockout ticks and false for
        // every flag.
        return getState(player).getCurrentMana();
    }

    @Override
    public int getMaximumMana(EntityPlayer player) {
        return getState(player).getMaximumMana();
    }

    @Override
    public double getEffectiveRegeneration(EntityPlayer player) {
        return getState(player).getEffectiveRegeneration();
    }

    @Override
    public long getEffectiveRegenerationLockoutTicks(EntityPlayer player) {
        return getState(player).getEffectiveLockoutTicks();
    }

    @Override
    public long getRemainingRegenerationLockoutTicks(EntityPlayer player) {
        return getState(player).getRemainingLockoutTicks();
    }

    @Override
    public boolean isRegenerationEligible(EntityPlayer player) {
        return getState(player).isRegenerationEligible();
    }

    @Override
    public boolean canRegenerateDuringPostCastLockout(EntityPlayer player) {
        return getState(player).canRegenerateDuringPostCastLockout();
    }

    @Override
    public boolean canRegenerateDuringContinuousCasting(EntityPlayer player) {
        return getState(player).canRegenerateDuringContinuousCasting();
    }

    @Override
    public double getApplicableSpellEfficiency(EntityPlayer player, Spell spell) {
        ManaState state = requireState(player);
        // The player is resolved before the spell is checked, so a client-side player fails with
        // IllegalStateException even when the spell is also invalid.
        requireRegisteredSpell(spell);
        // A held profile yields a neutral 0 efficiency, while the cost multiplier below yields 1,
        // which leaves spell cost unchanged.
        return state.profileHeld() ? 0D : state.getSpellEfficiency(spell.getElement());
    }

    @Override
    public double getApplicableSpellCostMultiplier(EntityPlayer player, Spell spell) {
        ManaState state = requireState(player);
        requireRegisteredSpell(spell);
        return state.profileHeld() ? 1D : state.getSpellCostMultiplier(spell.getElement());
    }


    private static void requireRegisteredSpell(Spell spell) {
        // The comparison is by reference, so the spell must be the exact instance registered under
        // its name; a separate Spell object with the same registry name is rejected.
        if (spell == null || spell.getRegistryName() == null || Spell.registry == null
                || Spell.registry.getValue(spell.getRegistryName()) != spell) {
            throw new IllegalArgumentException("A registered Wizardry spell is required.");
        }
    }

    @Override
    public ManaMutationResult setCurrentMana(EntityPlayer player, int target, ResourceLocation cause) {
        // Arguments are validated before mutate runs, so a negative amount or a null cause throws
        // even for a held profile or a client-side player.
        requireNonNegative(target);
        // The reported delta comes from snapshots; setting 25 when the current mana is 40 returns
        // a delta of -15.
        return mutate(player, target, requireCause(cause), state -> {
            state.setCurrentMana(target);
            return ManaMutationFailure.NONE;
        });
    }

    @Override
    public ManaMutationResult restoreMana(EntityPlayer player, int amount, ResourceLocation cause) {
        requireNonNegative(amount);
        return mutate(player, amount, requireCause(cause), state -> {
            state.restore(amount);
            return ManaMutationFailure.NONE;
        });
    }

    @Override
    public ManaMutationResult consumeMana(EntityPlayer player, int amount, ResourceLocation cause) {
        requireNonNegative(amount);
        // A false result from tryConsume becomes INSUFFICIENT_MANA; the event is still posted only
        // if the snapshots differ.
        return mutate(player, amount, requireCause(cause), state ->
            state.tryConsume(amount)
                ? ManaMutationFailure.NONE
                : ManaMutationFailure.INSUFFICIENT_MANA
        );
    }

    @Override
    public ManaMutationResult drainMana(EntityPlayer player, int maximumAmount, ResourceLocation cause) {
        requireNonNegative(maximumAmount);
        return mutate(player, maximumAmount, requireCause(cause), state -> {
            // Any clamping happens inside drainUpTo, so the result's delta, not maximumAmount,
            // shows how much was actually removed.
            state.drainUpTo(maximumAmount);
            return ManaMutationFailure.NONE;
        });
    }

    @Override
    public long startRegenerationLockout(EntityPlayer player, ResourceLocation cause) {
        // The cause is checked before the player, so a null cause throws NullPointerException
        // first.
        ResourceLocation checkedCause = requireCause(cause);
        ManaState state = requireServerState(player);
        if (state.profileHeld()) {
            // A held profile starts nothing and reports a zero-tick duration.
            return 0L;
        }
        requireMutationAllowed(player);
        long duration = state.getEffectiveLockoutTicks();
        boolean wasActive = state.getRemainingLockoutTicks() > 0L;
        // The event is forced when a positive duration is applied or a lockout was already
        // running, so restarting or clearing a lockout is reported even if the public snapshots
        // match.
        transition(player, state, checkedCause, duration > 0L || wasActive,
                () -> state.startRegenerationLockout(duration));
        // Returns the configured duration rather than the remaining ticks afterwards.
        return duration;
    }

    /**
     * Shared body of the four public mana mutations: the StateMutation supplies the failure code,
     * and the delta is derived from before and after snapshots.
     */
    private static ManaMutationResult mutate(EntityPlayer player, int requestedAmount, ResourceLocation cause,
            StateMutation mutation) {
        ManaState state = requireState(player);
        if (state.profileHeld()) {
            ManaPublicState held = compatibilityView();
            // A held result carries a zero delta and the same compatibility view as both before
            // and after, and the stored state is not touched.
            return new ManaMutationResult(ManaMutationFailure.PROFILE_NOT_READY, requestedAmount, 0,
                    cause, held, held);
        }
        requireMutationAllowed(player);
        // The scope spans snapshot, mutation, sync and listeners; publishReadiness sees the open
        // depth and answers BUSY instead of interleaving.
        try (ManaMutationCoordinator.Scope ignored = ManaMutationCoordinator.enter(player.func_110124_au())) {
            ManaPublicState before = snapshot(state);
            ManaMutationFailure failure = mutation.apply(state);
            ManaPublicState after = snapshot(state);
            // An unchanged snapshot means no network sync and no event, because emitIfUnchanged is
            // false here.
            if (!before.equals(after)) {
                synchronizeDisplayChange(player, before, after, state);
                publishTransition(player, before, after, cause, false);
            }
            // requestedAmount is echoed unchanged; for example, draining up to 50 from 30 mana
            // could report requested 50 and a delta of -30.
            return new ManaMutationResult(failure, requestedAmount, after.getCurrentMana() - before.getCurrentMana(),
                    cause, before, after);
        }
    }

    /**
     * Applies pending loaded mana lazily on first access, but not while this player's evaluation
     * is already running, so provider code calling back in does not recurse into evaluation; a
     * discarded (null) evaluation leaves the pending state in place.
     */
    public static ManaState requireState(EntityPlayer player) {
        ManaState state = requireServerState(player);
        if (!state.profileHeld() && state.hasPendingLoadedMana()
                && !ManaEvaluationGuard.isEvaluating(player.func_110124_au())) {
            ManaProfileEvaluation evaluation = evaluateCurrentProfile(player, state,
                    GameplayRulesManager.current());
            if (evaluation != null) {
                state.applyProfileEvaluation(evaluation);
            }
        }
        return state;
    }

    /** Validates a refresh initiation without forcing an unrelated mana-state evaluation. */
    public static void requireModifierRefreshContext(EntityPlayer player) {
        requireServerState(player);
    }

    /** Returns the accepted authoritative profile, rejecting the compatibility hold state. */
    public static ManaProfileExplanation explainAcceptedProfile(EntityPlayer player) {
        // Uses requireServerState rather than requireState, so no pending loaded mana is evaluated
        // before the explanation is produced.
        ManaState state = requireServerState(player);
        if (state.profileHeld()) {
            throw new IllegalStateException(
                    "No authoritative JAWMS mana-profile evaluation has been accepted yet.");
        }
        return state.explainAcceptedProfile();
    }

    /**
     * The checks run in a fixed order: a null player gives NullPointerException; a
     * non-EntityPlayerMP, a non-WorldServer world or a set field_72995_K flag gives
     * IllegalStateException; then the server-thread check; then the capability lookup.
     */
    static ManaState requireServerState(EntityPlayer player) {
        if (player == null) {
            throw new NullPointerException("Player must not be null.");
        }
        if (!(player instanceof EntityPlayerMP) || !(player.field_70170_p instanceof WorldServer)
                || player.field_70170_p.field_72995_K) {
            throw new IllegalStateException("JAWMS mana API operations require a logical-server player.");
        }
        if (!((WorldServer) player.field_70170_p).func_152345_ab()) {
            throw new IllegalStateException("JAWMS mana API operations must run on the Minecraft server thread.");
        }
        ManaState state = player.getCapability(ManaCapability.INSTANCE, null);
        if (state == null) {
            throw new IllegalStateException("The player does not have the JAWMS mana capability.");
        }
        return state;
    }

    /**
     * requireState runs first, so pending loaded mana may be applied before the evaluation guard
     * rejects a mutation.
     */
    private static ManaState requireMutableState(EntityPlayer player) {
        ManaState state = requireState(player);
        requireMutationAllowed(player);
        return state;
    }

    /**
     * Built fresh on each call from the current rules, so a rules reload changes the maximum that
     * held players report.
     */
    private static ManaPublicState compatibilityView() {
        return new ManaPublicState(0, GameplayRulesManager.current().getBaseMaximum(), 0D,
                0L, 0L, false, false, false, false);
    }

    public static ManaProfileReadiness getProfileReadiness(EntityPlayer player) {
        ManaState state = requireServerState(player);
        // A death check in progress reports PENDING regardless of readiness.
        if (state.checkingDeath) {
            return ManaProfileReadiness.PENDING;
        }
        ManaReadiness readiness = state.readiness;
        // With no readiness, or with one that is neither held nor has an eligible provider, the
        // player reports LEGACY; any other readiness reports its own phase.
        return readiness == null || (!readiness.held() && !readiness.hasEligibleProvider())
                ? ManaProfileReadiness.LEGACY
                : readiness.phase();
    }

    public static boolean canUseManaProfile(EntityPlayer player) {
        return !requireServerState(player).profileHeld();
    }

    /**
     * Players that are not EntityPlayerMP in a WorldServer, and fake players, are left untouched.
     */
    static void configureReadiness(EntityPlayer player, ManaState state, GameplayRules rules) {
        if (!(player instanceof EntityPlayerMP) || !(player.field_70170_p instanceof WorldServer)
                || player instanceof FakePlayer) {
            return;
        }
        Set<ResourceLocation> active = ManaProviderRegistry.instance()
                .eligibleReadinessProviders(rules);
        // The transfer policy sees the new provider set before the readiness does.
        ManaLifecycle.applyTransferSourcePolicy(state, active);
        if (state.readiness != null) {
            state.readiness.applyPolicy(active);
        } else if (!active.isEmpty()) {
            state.readiness = new ManaReadiness(active, player.field_70170_p.func_73046_m().func_71259_af(),
                    state.hasAcceptedProfile());
        }
    }

    /**
     * Marks the readiness as bound for this login; finishLogin later records the player's world
     * and sets complete.
     */
    public static void bindLogin(EntityPlayerMP player) {
        ManaState state = requireServerState(player);
        configureReadiness(player, state, GameplayRulesManager.current());
        if (state.readiness != null) {
            state.readiness.bound = true;
        }
    }

    public static void finishLogin(EntityPlayerMP player) {
        ManaReadiness readiness = requireServerState(player).readiness;
        if (readiness != null) {
            readiness.world = player.func_71121_q();
            readiness.complete = true;
        }
    }

    public static void retireLogout(EntityPlayerMP player) {
        ManaLifecycle.retire(player);
    }

    private static Object publicationContext(EntityPlayer player, ManaState state) {
        // The cast holds because every caller has already passed requireServerState, which demands
        // an EntityPlayerMP.
        return ManaLifecycle.publicationWorld((EntityPlayerMP) player, state.readiness);
    }

    /**
     * Returns the provider's readiness generation, or empty when no readiness applies.
     */
    public static Optional<ManaProfileGeneration> getReadinessGeneration(EntityPlayer player,
            ResourceLocation id, Supplier<ManaProfileGeneration> create) {
        ManaState state = requireServerState(player);
        ManaEvaluationGuard.requireNotVerifying();
        // Legacy players and players under a death check get an empty result instead of a
        // generation.
        return state.readiness == null || state.checkingDeath
                ? Optional.empty()
                : state.readiness.generation(id, publicationContext(player, state), create);
    }

    public static ManaContribution readinessContribution(EntityPlayer player, ResourceLocation id) {
        ManaState state = requireServerState(player);
        return state.readiness == null ? null : state.readiness.contribution(id);
    }

    public static ManaContributionPublicationResult suspendReadiness(EntityPlayer player,
            ResourceLocation id, ManaProfileGeneration generation, long expectedRevision) {
        // Arguments are validated before the player, and revisions start at 1, so 0 or a negative
        // value throws.
        Objects.requireNonNull(generation, "generation");
        if (expectedRevision < 1L) {
            throw new IllegalArgumentException("Expected a positive revision.");
        }
        ManaState state = requireServerState(player);
        // During verification this returns a BUSY result rather than throwing.
        if (ManaEvaluationGuard.isVerifying()) {
            return ManaReadiness.rejection(ManaContributionPublicationStatus.BUSY);
        }
        if (state.readiness == null) {
            return ManaReadiness.rejection(ManaContributionPublicationStatus.INAPPLICABLE);
        }
        return ManaLifecycle.suspend((EntityPlayerMP) player, state, id, generation, expectedRevision);
    }

    /**
     * Records a provider contribution and, when the profile is not held, re-evaluates it at once.
     */
    public static ManaContributionPublicationResult publishReadiness(EntityPlayer player,
            ResourceLocation id, ManaProfileGeneration generation, ManaContribution contribution,
            boolean initial, long revision) {
        Objects.requireNonNull(generation, "generation");
        Objects.requireNonNull(contribution, "contribution");
        // An initial publication may carry any revision, while later ones must be at least 1.
        if (!initial && revision < 1L) {
            throw new IllegalArgumentException("Expected a positive revision.");
        }
        ManaState state = requireServerState(player);
        if (ManaEvaluationGuard.isVerifying()) {
            return ManaReadiness.rejection(ManaContributionPublicationStatus.BUSY);
        }
        if (state.readiness == null) {
            return ManaReadiness.rejection(ManaContributionPublicationStatus.INAPPLICABLE);
        }
        // The publication is also refused as BUSY during a death check, a running evaluation or an
        // open mutation scope for this player, so it never lands halfway through one of those.
        if (state.checkingDeath || ManaEvaluationGuard.isEvaluating(player.func_110124_au())
                || ManaMutationCoordinator.currentDepth(player.func_110124_au()) > 0) {
            return ManaReadiness.rejection(ManaContributionPublicationStatus.BUSY);
        }
        ManaContributionPublicationResult result =
                state.readiness.publish(id, publicationContext(player, state), generation,
                        contribution, initial, revision);
        // Re-evaluation happens only when the publish assigned a revision and the profile is not
        // held; a held profile waits for tickHeldProfile to accept it.
        if (result.getRevision().isPresent() && !state.profileHeld()) {
            try (ManaMutationCoordinator.Scope ignored =
                    ManaMutationCoordinator.enter(player.func_110124_au())) {
                ManaPublicState before = snapshot(state);
                ManaProfileEvaluation evaluation =
                        evaluateCurrentProfile(player, state, GameplayRulesManager.current());
                if (evaluation == null) {
                    // The discarded evaluation leaves the publication itself recorded; only the
                    // profile update is skipped.
                    return result;
                }
                boolean profileApplied = state.applyProfileEvaluation(evaluation);
                ManaPublicState after = snapshot(state);
                if (!before.equals(after)) {
                    synchronizeDisplayChange(player, before, after, state);
                    // Clamping or recomputing stats after a new contribution is reported under
                    // STAT_CLAMP.
                    publishTransition(player, before, after, ManaCauses.STAT_CLAMP, false);
                } else if (profileApplied) {
                    // The profile changed without a visible public-state delta; resynchronize anyway.
                    ManaNetwork.synchronize(player, state);
                }
            }
        }
        return result;
    }

    /**
     * Runs each tick while the profile is held. Acceptance needs no missing providers, a lifecycle
     * that can accept, a non-null evaluation and a candidate that is still current, followed by
     * verification with no blockers; if any step fails, the deadline may mark the profile
     * unavailable.
     */
    private static void tickHeldProfile(EntityPlayerMP player, ManaState state, GameplayRules rules) {
        if (state.checkingDeath) {
            return;
        }
        // Transfer recovery runs before the retirement check.
        if (state.recoveringTransfer) {
            ManaLifecycle.recoverTransfer(player, state, rules);
        }
        ManaReadiness readiness = state.readiness;
        if (readiness.isRetired()) {
            return;
        }
        int tick = player.func_184102_h().func_71259_af();
        List<ResourceLocation> missing = readiness.missing();
        List<String> verificationBlockers = Collections.emptyList();
        if (missing.isEmpty() && ManaLifecycle.canAccept(player, readiness)) {
            WorldServer world = readiness.world;
            // The revision is captured before evaluation, so matchesCandidate can later detect a
            // publication or rules swap that happened during evaluation or verification.
            long revision = readiness.publicationVersion();
            ManaProfileEvaluation evaluation = evaluateCurrentProfile(player, state, rules);
            // Evaluation can run provider code that retires or replaces this hold; in that case
            // the tick stops without checking the deadline.
            if (!isCurrentHold(player, state, readiness, world)) {
                return;
            }
            if (evaluation != null && matchesCandidate(readiness, rules, revision)) {
                verificationBlockers = verifyHeldContributions(player, state, readiness, world,
                        rules, revision);
                if (!isCurrentHold(player, state, readiness, world)) {
                    return;
                }
                if (!matchesCandidate(readiness, rules, revision)) {
                    // The candidate was superseded during verification, so its blockers concern
                    // older publications and are dropped; the deadline check below then uses a
                    // fresh missing list.
                    verificationBlockers = Collections.emptyList();
                } else if (verificationBlockers.isEmpty()) {
                    acceptHeldProfile(player, state, readiness, evaluation, rules.getRevision());
                    return;
                }
            }
            missing = readiness.missing();
            // Nothing is missing or blocked but nothing was accepted (a null evaluation or a stale
            // candidate), so the hold waits for the next tick without checking the deadline.
            if (missing.isEmpty() && verificationBlockers.isEmpty()) {
                return;
            }
        }
        // This is reached only when providers are missing, the lifecycle cannot accept yet, or
        // verification produced blockers; for example, a declining provider "x" logs
        // verificationBlockers=[x=DECLINED].
        if (readiness.deadlineElapsed(tick)) {
            readiness.unavailable();
            if (verificationBlockers.isEmpty()) {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "MANA_PROFILE_UNAVAILABLE player={} generation={} lifecycle={} missingProviders={}",
                        player.func_110124_au(), readiness.identity, readiness.lifecycle, missing);
            } else {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "MANA_PROFILE_UNAVAILABLE player={} generation={} lifecycle={} missingProviders={} verificationBlockers={}",
                        player.func_110124_au(), readiness.identity, readiness.lifecycle, missing,
                        verificationBlockers);
            }
            // Boolean.getBoolean reads a system property and is true only when the value is
            // "true", ignoring case.
            if (Boolean.getBoolean("jawms.debugManaReadiness")) {
                JustAnotherWizardryManaSystemMod.LOGGER.info(
                        "MANA_PROFILE_TIMEOUT_CLOCK player={} generation={} tick={} elapsedTicks={}",
                        player.func_110124_au(), readiness.identity, tick,
                        readiness.elapsedTicks(tick));
            }
            ManaNetwork.synchronize(player, state);
        }
    }

    /**
     * Asks each eligible provider that has a verifier to confirm its recorded publication. A
     * decline adds "id=DECLINED" and a RuntimeException adds "id=EXCEPTION" without propagating.
     * The loop stops early once the hold or the candidate changes and returns the blockers found
     * so far.
     */
    private static List<String> verifyHeldContributions(EntityPlayerMP player, ManaState state,
            ManaReadiness readiness, WorldServer world, GameplayRules rules, long expectedRevision) {
        List<String> blockers = new ArrayList<>();
        for (ResourceLocation id : readiness.eligibleProviders()) {
            ManaFirstAcceptanceVerifier verifier =
                    ManaProviderRegistry.instance().readinessVerifier(id);
            if (verifier == null) {
                continue;
            }
            ManaReadiness.Publication publication = readiness.recordedPublication(id);
            // While the verification scope is open, publishReadiness and suspendReadiness answer
            // BUSY, so a verifier cannot change the contributions it is checking.
            try (ManaEvaluationGuard.VerificationScope ignored =
                    ManaEvaluationGuard.beginVerification()) {
                if (!verifier.verify(player, publication.token, publication.revision,
                        publication.contribution)) {
                    blockers.add(id + "=DECLINED");
                }
            } catch (RuntimeException exception) {
                blockers.add(id + "=EXCEPTION");
            }
            if (!isCurrentHold(player, state, readiness, world)
                    || !matchesCandidate(readiness, rules, expectedRevision)) {
                break;
            }
        }
        return blockers;
    }

    /**
     * The readiness and the world are compared by identity, so a replaced readiness or a move to
     * another world object ends the hold as far as this tick is concerned.
     */
    private static boolean isCurrentHold(EntityPlayerMP player, ManaState state,
            ManaReadiness readiness, WorldServer world) {
        return state.readiness == readiness
                && readiness.held()
                && !readiness.isRetired()
                && !state.checkingDeath
                && readiness.world == world
                && ManaLifecycle.canAccept(player, readiness);
    }

    /**
     * The rules must be the same object as the active ones; a version captured as 7 no longer
     * matches once another publication moves it to 8.
     */
    private static boolean matchesCandidate(ManaReadiness readiness, GameplayRules rules, long revision) {
        return rules == GameplayRulesManager.current()
                && revision == readiness.publicationVersion();
    }

    private static void acceptHeldProfile(EntityPlayerMP player, ManaState state,
            ManaReadiness readiness, ManaProfileEvaluation evaluation, long rulesRevision) {
        // The phase is read before acceptance so that a profile accepted after a timeout is logged
        // as a recovery.
        boolean recovered = readiness.phase() == ManaProfileReadiness.UNAVAILABLE;
        // The returned input value is used only for the debug log.
        Integer input = state.acceptFirstProfile(evaluation);
        if (Boolean.getBoolean("jawms.debugManaReadiness")) {
            JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "MANA_PROFILE_ACCEPTED player={} generation={} lifecycle={} path=PLAYER_END_TICK input={} current={} maximum={} rulesRevision={} recovery={}",
                    player.func_110124_au(), readiness.identity, readiness.lifecycle, input,
                    state.getCurrentMana(), state.getMaximumMana(), rulesRevision, recovered);
        }
        if (recovered) {
            JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "MANA_PROFILE_RECOVERED player={} generation={}",
                    player.func_110124_au(), readiness.identity);
        }
        ManaNetwork.synchronize(player, state);
    }

    private static void requireMutationAllowed(EntityPlayer player) {
        // The guard is keyed by player, so evaluation for one player does not block mutation of
        // another.
        if (ManaEvaluationGuard.isEvaluating(player.func_110124_au())) {
            throw new IllegalStateException("JAWMS mana cannot be mutated during modifier-provider evaluation.");
        }
    }

    public static int getAvailableMana(EntityPlayer player) {
        ManaState state = requireState(player);
        // A held profile offers no mana, so every cost appears unaffordable.
        return state.profileHeld() ? 0 : state.getAvailableMana();
    }

    public static ManaReservation reserveMana(EntityPlayer player, int required) {
        ManaState state = requireMutableState(player);
        // Returns null while the profile is held; callers must handle a missing reservation.
        return state.profileHeld() ? null : state.reserve(required);
    }

    public static void releaseReservation(ManaReservation reservation) {
        // A null or already-inactive reservation is ignored, so a repeated release does nothing;
        // no player or thread check is made here.
        if (reservation != null && reservation.isActive()) {
            reservation.ownerRelease();
        }
    }

    public static void completeSuccessfulWandCast(EntityPlayer player, ManaReservation reservation) {
        ManaState state = requireMutableState(player);
        if (state.profileHeld() || reservation == null || !reservation.belongsTo(state)) {
            throw new IllegalStateException("Successful wand cast has no matching mana reservation.");
        }
        // The commit emits SPELL_COST only if public state changed; the lockout then follows as a
        // separate LOCKOUT_START or LOCKOUT_RESTART event, in that order.
        transition(player, state, ManaCauses.SPELL_COST, false, () -> state.commit(reservation));
        startRegenerationLockout(player, state);
    }

    public static void completeSuccessfulContinuousPortion(EntityPlayer player, ManaReservation reservation,
            EnumHand hand, ResourceLocation spellId) {
        ManaState state = requireMutableState(player);
        if (state.profileHeld() || reservation == null || !reservation.belongsTo(state)) {
            throw new IllegalStateException("Successful continuous cast has no matching mana reservation.");
        }
        transition(player, state, ManaCauses.SPELL_COST, false, () -> state.commit(reservation));
        // No lockout starts here; marking the portion successful leaves the lockout to
        // finishContinuousCast.
        state.markContinuousCastSuccessful(hand, spellId);
    }

    public static void completeSuccessfulCastPayment(EntityPlayer player, ManaReservation manaReservation,
            int hungerCost, int minimumHunger, boolean continuous, EnumHand hand, ResourceLocation spellId) {
        requireNonNegative(hungerCost);
        requireNonNegative(minimumHunger);
        // A floor above 20 is rejected.
        if (minimumHunger > 20) {
            throw new IllegalArgumentException("Minimum hunger must not exceed 20.");
        }
        ManaState state = requireMutableState(player);
        if (state.profileHeld() || manaReservation == null || !manaReservation.belongsTo(state)
                || !manaReservation.isActive()) {
            throw new IllegalStateException("Successful cast has no matching active mana reservation.");
        }
        int currentHunger = player.func_71024_bL().func_75116_a();
        // If current hunger is 8, the cost is 3 and the floor is 6, the result is 5, which is
        // below 6, so this throws before any mana is committed.
        if (currentHunger - hungerCost < minimumHunger) {
            throw new IllegalStateException("Successful cast payment would cross its captured hunger floor.");
        }
        // Hunger is deducted inside the same scope as the commit, although the event snapshots
        // only cover mana values.
        transition(player, state, ManaCauses.SPELL_COST, false, () -> {
            state.commit(manaReservation);
            if (hungerCost > 0) {
                player.func_71024_bL().func_75122_a(-hungerCost, 0.0F);
            }
        });
        // A continuous cast defers its lockout to finishContinuousCast, while a single cast starts
        // one now.
        if (continuous) {
            state.markContinuousCastSuccessful(hand, spellId);
        } else {
            startRegenerationLockout(player, state);
        }
    }

    /**
     * Commits the mana reservation and hunger cost, then runs the receipt finalizer. Listener
     * failures during this transition propagate to the caller.
     */
    public static void commitParticipatingCastPayment(EntityPlayer player, ManaReservation reservation,
            int hungerCost, int minimumHunger, Runnable finalizeSuccess) {
        requireNonNegative(hungerCost);
        requireNonNegative(minimumHunger);
        ManaState state = requireMutableState(player);
        // Unlike completeSuccessfulCastPayment, there is no upper bound on the floor here, and
        // hunger is checked only when the cost is positive.
        if (!isReservationValid(player, reservation) || (hungerCost > 0
                && player.func_71024_bL().func_75116_a() - hungerCost < minimumHunger)) {
            throw new IllegalStateException("Participating payment is no longer valid.");
        }
        // Listener failures are rethrown. Because finalizeSuccess runs inside the mutation, an
        // exception from it escapes before the after snapshot, so no event is posted, although the
        // commit and hunger change have already happened.
        transition(player, state, ManaCauses.SPELL_COST, false, true, () -> {
            state.commit(reservation);
            if (hungerCost > 0) {
                player.func_71024_bL().func_75122_a(-hungerCost, 0.0F);
            }
            finalizeSuccess.run();
        });
    }

    public static boolean isReservationValid(EntityPlayer player, ManaReservation reservation) {
        // Uses requireServerState, so checking validity never triggers a pending profile
        // evaluation.
        ManaState state = requireServerState(player);
        return !state.profileHeld() && reservation != null && reservation.belongsTo(state)
                && reservation.isActive() && state.hasPayableReservation(reservation);
    }
    public static void completeParticipatingCast(EntityPlayer player, boolean continuous, EnumHand hand,
            ResourceLocation spellId) {
        ManaState state = requireMutableState(player);
        if (state.profileHeld()) {
            return;
        }
        // When the player's func_184812_l_ check is true, nothing is marked and no lockout starts.
        if (continuous && !player.func_184812_l_()) {
            state.markContinuousCastSuccessful(hand, spellId);
        } else if (!player.func_184812_l_()) {
            // The lockout here rethrows listener failures to the caller.
            startRegenerationLockout(player, state, true);
        }
    }

    public static void beginContinuousCast(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        ManaState state = requireMutableState(player);
        // There is no held-profile check; an event is posted only if the public snapshot changes,
        // such as the continuous-cast flag turning on.
        transition(player, state, ManaCauses.CONTINUOUS_START, false,
                () -> state.beginContinuousCast(hand, spellId));
    }

    public static void interruptContinuousCast(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        // This and the retry methods below delegate straight to the state without a transition, so
        // they post no events and do no sync.
        requireMutableState(player).interruptContinuousCast(hand, spellId);
    }

    public static void exhaustContinuousCastMana(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        requireMutableState(player).exhaustContinuousCastMana(hand, spellId);
    }

    public static void blockContinuousCastRetry(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        requireMutableState(player).blockContinuousCastRetry(hand, spellId);
    }

    public static boolean isContinuousCastRetryBlocked(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        return requireState(player).isContinuousCastRetryBlocked(hand, spellId);
    }

    public static void releaseContinuousCastRetryBlock(EntityPlayer player, EnumHand hand, ResourceLocation spellId) {
        requireMutableState(player).releaseContinuousCastRetryBlock(hand, spellId);
    }

    public static boolean finishContinuousCast(EntityPlayer player) {
        ManaState state = requireMutableState(player);
        boolean active = state.isContinuousCastActive();
        // A one-element array carries the lambda's result out, since a lambda cannot assign a
        // local variable.
        boolean[] lockoutStarted = new boolean[1];
        // The event is forced when a cast was active, so a real end is always reported as
        // CONTINUOUS_END even when no other value changed.
        transition(player, state, ManaCauses.CONTINUOUS_END, active,
                () -> lockoutStarted[0] = state.finishContinuousCast());
        // Any lockout is started after the end event, as its own transition.
        if (lockoutStarted[0]) {
            startRegenerationLockout(player, state);
        }
        return lockoutStarted[0];
    }

    public static void clearTransientLifecycleState(EntityPlayer player) {
        ManaState state = requireMutableState(player);
        // The force flag is computed before clearing, so an active cast or lockout being wiped is
        // always reported.
        boolean force = state.isContinuousCastActive() || state.getRemainingLockoutTicks() > 0L;
        try {
            if (state.profileHeld()) {
                // A held profile is cleared silently, with no snapshots or events.
                state.clearTransientLifecycleState();
            } else {
                transition(player, state, ManaCauses.LIFECYCLE, force, state::clearTransientLifecycleState);
            }
        } finally {
            // The contexts are cleared even when the transition throws, for example from the
            // mutation itself.
            clearLifecycleContexts(player);
        }
    }

    /**
     * Drops this player's coordinator depth and every cast cost and payment context, so no scope
     * or payment survives a lifecycle reset.
     */
    static void clearLifecycleContexts(EntityPlayer player) {
        ManaMutationCoordinator.clear(player.func_110124_au());
        CastCostContextManager.clearAll(player);
        CastPaymentContextManager.clearAll(player);
        CastPaymentService.clear(player);
    }

    public static void copyForClone(EntityPlayer newPlayer, ManaState originalState) {
        if (originalState == null) {
            throw new NullPointerException("Original mana state must not be null.");
        }
        ManaState target = requireServerState(newPlayer);
        // When either side has readiness, only intrinsic mana is copied, with no event and no
        // sync; if the new player lacks a readiness, a replacement is armed first.
        if (target.readiness != null || originalState.readiness != null) {
            if (target.readiness == null) {
                ManaLifecycle.armReplacement((EntityPlayerMP) newPlayer, target);
            }
            target.copyIntrinsicMana(originalState);
            return;
        }
        // Re-resolved through requireMutableState so that the evaluation guard applies before the
        // full copy.
        target = requireMutableState(newPlayer);
        try (ManaMutationCoordinator.Scope ignored =
                ManaMutationCoordinator.enter(newPlayer.func_110124_au())) {
            // The before snapshot comes from the original player's state, so the event compares
            // the old player with the new one rather than the new player's previous values.
            ManaPublicState before = snapshot(originalState);
            target.copyFrom(originalState);
            ManaPublicState after = snapshot(target);
            if (!before.equals(after)) {
                // An original with a running lockout or continuous cast forces the event even if
                // the copied values match.
                boolean activeState = before.getRemainingLockoutTicks() > 0L
                        || before.isContinuousCastActive();
                synchronizeDisplayChange(newPlayer, before, after, target);
                publishTransition(newPlayer, before, after, ManaCauses.LIFECYCLE, activeState);
            }
        }
    }

    public static void flushPendingProfileEvaluation(EntityPlayer player, ManaReservation reservation) {
        ManaState state;
        // An invalid lifecycle, such as a client-side player or a missing capability, makes this a
        // silent no-op, but a null player still throws NullPointerException.
        try {
            state = requireServerState(player);
        } catch (IllegalStateException invalidLifecycle) {
            return;
        }
        // The pending evaluation is applied only when the reservation belongs to the current
        // generation of this state.
        if (!state.profileHeld() && reservation.matchesGeneration(state)
                && state.hasPendingProfileEvaluation()) {
            transition(player, state, ManaCauses.STAT_CLAMP, false, state::applyPendingProfileEvaluation);
        }
    }

    public static void tickPlayer(EntityPlayer player, GameplayRules rules) {
        ManaState state = requireMutableState(player);
        // A held profile skips regeneration entirely and runs the readiness checks instead.
        if (state.profileHeld()) {
            tickHeldProfile((EntityPlayerMP) player, state, rules);
            return;
        }
        // The before snapshot is taken outside the scope, before evaluation, so a profile change
        // and regeneration on the same tick are reported as one transition.
        ManaPublicState before = snapshot(state);
        try (ManaMutationCoordinator.Scope ignored =
                ManaMutationCoordinator.enter(player.func_110124_au())) {
            ManaProfileEvaluation evaluation = evaluateCurrentProfile(player, state, rules);
            if (evaluation == null) {
                // A discarded evaluation means no regeneration and no lockout countdown on this
                // tick.
                return;
            }
            boolean profileApplied = state.applyProfileEvaluation(evaluation);
            boolean wasLocked = state.getRemainingLockoutTicks() > 0L;
            boolean canRegenerate = state.advanceRegenerationGate();
            // A lockout that moved from positive to zero on this advance counts as ending this
            // tick; with 1 tick remaining, the gate advance brings it to 0.
            boolean endedThisTick = wasLocked && state.getRemainingLockoutTicks() == 0L;
            int gained = canRegenerate ? state.regenerateTick(state.getEffectiveRegeneration()) : 0;
            ManaPublicState after = snapshot(state);
            if (!before.equals(after)) {
                synchronizeDisplayChange(player, before, after, state);
                // Regeneration takes priority for the cause: if 2 mana are gained on the tick the
                // lockout ends, the cause is REGENERATION, but the event is still forced by
                // endedThisTick.
                ResourceLocation cause = gained > 0
                        ? ManaCauses.REGENERATION
                        : endedThisTick ? ManaCauses.LOCKOUT_END : ManaCauses.STAT_CLAMP;
                publishTransition(player, before, after, cause, endedThisTick);
            } else if (profileApplied) {
                // The profile changed without a visible public-state delta; resynchronize anyway.
                ManaNetwork.synchronize(player, state);
            }
        }
    }

    public static void applyRulesReload(EntityPlayer player, GameplayRules previousRules,
            GameplayRules replacementRules) {
        ManaState state = requireServerState(player);
        boolean wasLegacy = state.readiness == null;
        // Readiness is reconfigured for the replacement rules before any deferral, so the provider
        // set is always current.
        configureReadiness(player, state, replacementRules);
        // A death check, or a transfer that has not yet mutated, defers the reload instead of
        // evaluating now.
        if (state.checkingDeath
                || (state.transfer != null && !state.transfer.mutated)) {
            state.deferProfileReload();
            return;
        }
        // A legacy player who gains readiness mid-session gets bound, complete and world set here,
        // because no login will set them.
        if (wasLegacy && state.readiness != null && ManaLifecycle.isCurrent((EntityPlayerMP) player,
                (WorldServer) player.field_70170_p)) {
            state.readiness.bound = true;
            state.readiness.complete = true;
            state.readiness.world = (WorldServer) player.field_70170_p;
        }
        // A held profile only resynchronizes, since there is no accepted profile to re-evaluate.
        if (state.profileHeld()) {
            ManaNetwork.synchronize(player, state);
            return;
        }
        ManaState stableState = requireMutableState(player);
        try (ManaMutationCoordinator.Scope ignored =
                ManaMutationCoordinator.enter(player.func_110124_au())) {
            ManaPublicState before = snapshot(stableState);
            boolean wasLocked = stableState.getRemainingLockoutTicks() > 0L;
            ManaProfileEvaluation evaluation = evaluateCurrentProfile(player, stableState, replacementRules);
            if (evaluation == null) {
                return;
            }
            // Uses the reload-specific apply on ManaState, distinct from the per-tick
            // applyProfileEvaluation.
            boolean profileApplied = stableState.applyReloadProfileEvaluation(evaluation);
            ManaPublicState after = snapshot(stableState);
            // The lockout is compared from the after snapshot; a reload that shortens a lockout to
            // zero forces the RULES_UPDATE event.
            boolean endedThisReload = wasLocked && after.getRemainingLockoutTicks() == 0L;
            if (!before.equals(after)) {
                synchronizeDisplayChange(player, before, after, stableState);
                publishTransition(player, before, after, ManaCauses.RULES_UPDATE,
                        endedThisReload);
            } else if (profileApplied) {
                // The profile changed without a visible public-state delta; resynchronize anyway.
                ManaNetwork.synchronize(player, stableState);
            }
        }
    }

    public static boolean shouldNotifyInsufficient(EntityPlayer player, long currentTick,
            int requiredAmount, int availableAmount) {
        // The throttling decision lives in ManaState; this only resolves the player, including any
        // pending evaluation.
        return requireState(player).shouldNotifyInsufficient(currentTick, requiredAmount, availableAmount);
    }

    /**
     * The snapshot covers nine values, including remaining lockout ticks, so a ticking lockout
     * makes before and after differ even when hasMeaningfulChange and the display sync ignore it.
     */
    static ManaPublicState snapshot(ManaState state) {
        return new ManaPublicState(state.getCurrentMana(), state.getMaximumMana(),
                state.getEffectiveRegeneration(), state.getEffectiveLockoutTicks(),
                state.getRemainingLockoutTicks(), state.canRegenerateDuringPostCastLockout(),
                state.canRegenerateDuringContinuousCasting(), state.isContinuousCastActive(),
                state.isRegenerationEligible());
    }

    private static void startRegenerationLockout(EntityPlayer player, ManaState state) {
        startRegenerationLockout(player, state, false);
    }

    private static void startRegenerationLockout(EntityPlayer player, ManaState state,
            boolean propagateSynchronousListenerFailures) {
        long duration = state.getEffectiveLockoutTicks();
        boolean replacingActiveLockout = state.getRemainingLockoutTicks() > 0L;
        // An active lockout being replaced is reported as LOCKOUT_RESTART; with 3 ticks left and a
        // 20-tick duration, the event is forced because the duration is positive.
        transition(player, state, replacingActiveLockout ? ManaCauses.LOCKOUT_RESTART
                : ManaCauses.LOCKOUT_START, duration > 0L, propagateSynchronousListenerFailures,
                () -> state.startRegenerationLockout(duration));
    }

    private static void transition(EntityPlayer player, ManaState state, ResourceLocation cause,
            boolean emitIfUnchanged, Runnable mutation) {
        transition(player, state, cause, emitIfUnchanged, false, mutation);
    }

    private static void transition(EntityPlayer player, ManaState state, ResourceLocation cause,
            boolean emitIfUnchanged, boolean propagateSynchronousListenerFailures,
            Runnable mutation) {
        // An exception from the mutation skips publication, but try-with-resources still closes
        // the scope.
        try (ManaMutationCoordinator.Scope ignored =
                ManaMutationCoordinator.enter(player.func_110124_au())) {
            ManaPublicState before = snapshot(state);
            mutation.run();
            ManaPublicState after = snapshot(state);
            // A forced emission is also passed to publishTransition, so it bypasses the
            // meaningful-change filter there.
            if (!before.equals(after) || emitIfUnchanged) {
                synchronizeDisplayChange(player, before, after, state);
                publishTransition(player, before, after, cause, emitIfUnchanged,
                        propagateSynchronousListenerFailures);
            }
        }
    }

    private static void publishTransition(EntityPlayer player, ManaPublicState before,
            ManaPublicState after, ResourceLocation cause, boolean emitIfUnchanged) {
        publishTransition(player, before, after, cause, emitIfUnchanged, false);
    }

    private static void publishTransition(EntityPlayer player, ManaPublicState before,
            ManaPublicState after, ResourceLocation cause, boolean emitIfUnchanged,
            boolean propagateSynchronousListenerFailures) {
        // Events are posted after the state is committed; a listener exception is logged without
        // rolling anything back and is rethrown only when requested.
        if (emitIfUnchanged || hasMeaningfulChange(before, after)) {
            try {
                MinecraftForge.EVENT_BUS.post(new ManaStateChangeEvent(player, before, after, cause));
            } catch (RuntimeException exception) {
                JustAnotherWizardryManaSystemMod.LOGGER.error(
                        "A JAWMS mana-state listener failed after committed transition: player={}, cause={}, old={}, new={}.",
                        player.func_110124_au(), cause, before, after, exception);
                if (propagateSynchronousListenerFailures) {
                    throw exception;
                }
            }
        }
    }

    /**
     * Remaining lockout ticks are left out, so a lockout counting down on its own never posts an
     * event.
     */
    private static boolean hasMeaningfulChange(ManaPublicState before, ManaPublicState after) {
        return before.getCurrentMana() != after.getCurrentMana()
                || before.getMaximumMana() != after.getMaximumMana()
                || Double.compare(before.getEffectiveRegeneration(), after.getEffectiveRegeneration()) != 0
                || before.getEffectiveLockoutTicks() != after.getEffectiveLockoutTicks()
                || before.canRegenerateDuringPostCastLockout() != after.canRegenerateDuringPostCastLockout()
                || before.canRegenerateDuringContinuousCasting() != after.canRegenerateDuringContinuousCasting()
                || before.isContinuousCastActive() != after.isContinuousCastActive()
                || before.isRegenerationEligible() != after.isRegenerationEligible();
    }

    private static void synchronizeDisplayChange(EntityPlayer player, ManaPublicState before,
            ManaPublicState after, ManaState state) {
        // Only current mana, maximum and regeneration reach the client, so changes to lockout or
        // flags alone do not trigger a network sync.
        if (before.getCurrentMana() != after.getCurrentMana()
                || before.getMaximumMana() != after.getMaximumMana()
                || Double.compare(before.getEffectiveRegeneration(), after.getEffectiveRegeneration()) != 0) {
            ManaNetwork.synchronize(player, state);
        }
    }

    private static ResourceLocation requireCause(ResourceLocation cause) {
        if (cause == null) {
            throw new NullPointerException("Operation cause must not be null.");
        }
        return cause;
    }

    private static void requireNonNegative(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Mana amount must not be negative.");
        }
    }

    /**
     * Captures the readiness and the active rules, then evaluates with the passed rules, which may
     * be a reload's replacement. The result is null if the readiness object was swapped or a death
     * check began during evaluation. When readiness exists, the result is also null if it retired,
     * the active rules changed, or the lifecycle no longer matches its world.
     */
    private static ManaProfileEvaluation evaluateCurrentProfile(EntityPlayer player,
            ManaState state, GameplayRules rules) {
        ManaReadiness generation = state.readiness;
        GameplayRules activeRules = GameplayRulesManager.current();
        ManaProfileEvaluation evaluation = ManaProfileEvaluator.evaluate(player, rules);
        if (state.readiness != generation || state.checkingDeath) {
            return null;
        }
        /*
         * Discard the result if the readiness retired, the active rules were replaced during
         * evaluation, or the player's lifecycle no longer matches the readiness world.
         */
        if (generation != null && (generation.isRetired() || activeRules
                != GameplayRulesManager.current() || !ManaLifecycle.isCurrent((EntityPlayerMP) player,
                generation.world))) {
            return null;
        }
        return evaluation;
    }

    /**
     * Lets mutate's callers report a failure code while the shared scope, snapshots and events
     * stay in mutate.
     */
    private interface StateMutation {
        ManaMutationFailure apply(ManaState state);
    }
}
