/*
 * Manages each player's current ManaReadiness generation through death, respawn or End return, and
 * dimension transfer. Respawn arms a fresh generation, bindReplacement attaches it to the player's
 * world and finishReplacement marks it complete. transfer wraps a vanilla transfer in a Transfer
 * frame chained through previous and switches readiness to a new destination. On failure it either
 * rolls back to the source or flags the state as recovering, so that recoverTransfer later
 * installs a TRANSFER_RECOVERY generation. publicationWorld, canAccept and suspend decide whether
 * a generation may take contributions, using connection and world-listing checks.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.modifier.ManaProviderRegistry;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;

/** Server replacement and world-installation protocol for mana profiles. */
public final class ManaLifecycle {
    private ManaLifecycle() {}

    /**
     * Runs the Forge callback with checkingDeath set and restores the earlier value, so nested
     * calls keep their own flag. A false result means the death went ahead, so the generation is
     * retired. Unmanaged or already retired states just forward the callback's result.
     */
    public static boolean checkDeath(EntityPlayerMP player, BooleanSupplier forgeDeath) {
        ManaState state = managedState(player);
        if (state == null || state.readiness.isRetired()) {
            return forgeDeath.getAsBoolean();
        }
        boolean previousGuard = state.checkingDeath;
        state.checkingDeath = true;
        boolean cancelled;
        try {
            cancelled = forgeDeath.getAsBoolean();
        } finally {
            state.checkingDeath = previousGuard;
        }
        if (!cancelled) {
            retire(player);
        }
        return cancelled;
    }

    public static void retire(EntityPlayerMP player) {
        ManaState state = managedState(player);
        if (state == null) {
            return;
        }
        // Cleared even when readiness is already retired; contexts are cleared only on the first
        // retirement.
        state.recoveringTransfer = false;
        if (state.readiness.isRetired()) {
            return;
        }
        state.retireReadiness();
        clearContexts(player);
    }

    /**
     * The new RESPAWN generation starts unbound and incomplete, so canAccept rejects it until
     * bindReplacement and finishReplacement have run.
     */
    static void armReplacement(EntityPlayerMP player, ManaState state) {
        state.readiness =
                newGeneration(player, GameplayRulesManager.current(), ManaReadiness.Lifecycle.RESPAWN);
    }

    public static void bindReplacement(EntityPlayerMP player, boolean endReturn) {
        ManaState state = managedState(player);
        if (state == null) {
            return;
        }
        ManaReadiness readiness = state.readiness;
        // No new generation is created here; the label and world binding apply to whatever
        // state.readiness already holds.
        readiness.lifecycle = endReturn
                ? ManaReadiness.Lifecycle.END_RETURN
                : ManaReadiness.Lifecycle.RESPAWN;
        bindWorld(readiness, player.func_71121_q());
    }

    public static void finishReplacement(EntityPlayerMP player) {
        ManaState state = managedState(player);
        if (state != null) {
            state.readiness.complete = true;
        }
    }

    public static void transfer(EntityPlayerMP player, Runnable vanillaTransfer) {
        ManaState state = managedState(player);
        if (state == null) {
            vanillaTransfer.run();
            return;
        }
        // Frames stack through previous, so a nested transfer restores the outer frame in the
        // finally block.
        Transfer frame = new Transfer(player, state);
        state.transfer = frame;
        state.readiness = frame.destination;
        state.recoveringTransfer = false;
        try {
            vanillaTransfer.run();
            // The destination is completed only if readiness still points at it; a generation
            // swapped in during the vanilla transfer is left untouched.
            if (state.readiness == frame.destination) {
                frame.destination.complete = true;
            }
        } catch (RuntimeException | Error failure) {
            try {
                failTransfer(player, state, frame);
            } catch (RuntimeException | Error cleanupFailure) {
                // Cleanup errors are attached to the original failure, which is rethrown
                // unchanged; the identity check matters because addSuppressed rejects a throwable
                // added to itself.
                if (cleanupFailure != failure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        } finally {
            state.transfer = frame.previous;
        }
    }

    /** Call after a vanilla hook begins to reposition or mutate the player. */
    public static void transferMutated(EntityPlayerMP player) {
        ManaState state = managedState(player);
        if (state == null) {
            return;
        }
        Transfer frame = state.transfer;
        // Acts only while this frame's destination is current. Marking the frame mutated rules out
        // a rollback in failTransfer, and the source is retired at once, with its intrinsic mana
        // kept.
        if (frame == null || state.readiness != frame.destination) {
            return;
        }
        frame.mutated = true;
        retireTransferSource(player, state, frame);
    }

    public static void bindTransferDestination(EntityPlayerMP player) {
        ManaState state = managedState(player);
        if (state == null) {
            return;
        }
        Transfer frame = state.transfer;
        // Binding waits until the frame is mutated and the player is fully installed in its
        // current world; until then the destination stays unbound and publicationWorld returns
        // null for it.
        if (frame == null || state.readiness != frame.destination || !frame.mutated
                || !isInstalledInWorld(player, player.func_71121_q())) {
            return;
        }
        bindWorld(frame.destination, player.func_71121_q());
    }

    private static void failTransfer(EntityPlayerMP player, ManaState state, Transfer frame) {
        if (state.readiness != frame.destination || frame.destination.isRetired()) {
            return;
        }
        frame.destination.retire();
        // Rollback needs an unmutated frame and the same dimension, connection instance and world
        // installation as at the start. The source then becomes current again, with its earlier
        // recovering flag.
        if (!frame.mutated && player.field_71093_bK == frame.sourceDimension
                && player.field_71135_a == frame.sourceConnection
                && isInstalledInWorld(player, frame.sourceWorld)) {
            state.readiness = frame.source;
            state.recoveringTransfer = frame.sourceRecovering;
            return;
        }
        // Otherwise the state enters recovery. The source is retired here unless transferMutated
        // already did so, a warning is logged and the client is resynchronized.
        state.recoveringTransfer = true;
        if (!frame.mutated) {
            retireTransferSource(player, state, frame);
        }
        JustAnotherWizardryManaSystemMod.LOGGER.warn(
                "MANA_PROFILE_TRANSFER_UNAVAILABLE player={} generation={} mutated={}",
                player.func_110124_au(), frame.destination.identity, frame.mutated);
        ManaNetwork.synchronize(player, state);
    }

    private static void retireTransferSource(EntityPlayerMP player,
                                             ManaState state,
                                             Transfer frame) {
        state.retainIntrinsicMana(frame.source);
        frame.source.retire();
        state.clearTransientLifecycleState();
        clearContexts(player);
    }

    /** Applies the eligibility policy to the source of every unmutated transfer frame. */
    static void applyTransferSourcePolicy(ManaState state, Set<ResourceLocation> eligible) {
        // Walks from the innermost frame outward and stops at the first mutated frame; older
        // frames past it are not visited.
        for (Transfer frame = state.transfer; frame != null && !frame.mutated; frame = frame.previous) {
            frame.source.applyPolicy(eligible);
        }
    }

    static void recoverTransfer(EntityPlayerMP player, ManaState state, GameplayRules rules) {
        WorldServer world = player.func_71121_q();
        // Leaves recoveringTransfer set and readiness unchanged until the player is installed in
        // its current world.
        if (!isInstalledInWorld(player, world)) {
            return;
        }
        ManaReadiness recovery = newGeneration(
                player, rules, ManaReadiness.Lifecycle.TRANSFER_RECOVERY);
        bindWorld(recovery, world);
        recovery.complete = true;
        state.readiness = recovery;
        state.recoveringTransfer = false;
        ManaNetwork.synchronize(player, state);
    }

    static WorldServer publicationWorld(EntityPlayerMP player, ManaReadiness readiness) {
        // A generation qualifies only when bound, unretired, on an open connection, and bound
        // either to no world or to the player's current one.
        if (!readiness.bound || readiness.isRetired() || !hasOpenConnection(player)) {
            return null;
        }
        WorldServer world = player.func_71121_q();
        if (world == null || readiness.world != null && readiness.world != world) {
            return null;
        }
        // A replacement still reconciling needs only world listing; any other generation must also
        // pass isCurrent.
        if (isReconcilingReplacement(player, readiness)) {
            return world;
        }
        return isCurrent(player, world) ? world : null;
    }

    static ManaContributionPublicationResult suspend(EntityPlayerMP player,
                                                     ManaState state,
                                                     ResourceLocation id,
                                                     ManaProfileGeneration token,
                                                     long expectedRevision) {
        ManaReadiness destination = state.readiness;
        ManaContributionPublicationResult result = destination.suspend(
                id, publicationWorld(player, destination), token, expectedRevision);
        // Any status other than STALE_GENERATION or INAPPLICABLE from the current generation is
        // final.
        if (result.getStatus() != ManaContributionPublicationStatus.STALE_GENERATION
                && result.getStatus() != ManaContributionPublicationStatus.INAPPLICABLE) {
            return result;
        }
        // The destination rejected the publication; walk the unmutated transfer
        // frames for a source whose publication matches this token.
        Transfer frame = state.transfer;
        // The walk continues only while each frame's destination is the generation just examined.
        // It stops at a mutated frame or at any retired generation, and returns the original
        // rejection if no source matches.
        while (frame != null && frame.destination == destination && !frame.mutated
                && !destination.isRetired() && !frame.source.isRetired()) {
            if (frame.source.matchesPublication(id, frame.sourceWorld, token)) {
                return frame.source.suspend(
                        id, frame.sourceWorld, token, expectedRevision);
            }
            destination = frame.source;
            frame = frame.previous;
        }
        return result;
    }

    static boolean isReconcilingReplacement(EntityPlayerMP player, ManaReadiness readiness) {
        // This is the window between bindReplacement and finishReplacement; it lets publication
        // skip the field_147369_b check that isCurrent adds.
        return readiness.bound && !readiness.complete
                && (readiness.lifecycle == ManaReadiness.Lifecycle.RESPAWN
                || readiness.lifecycle == ManaReadiness.Lifecycle.END_RETURN)
                && hasOpenConnection(player) && isListedInWorld(player, readiness.world);
    }

    static boolean isCurrent(EntityPlayerMP player, WorldServer world) {
        return hasOpenConnection(player) && player.field_71135_a.field_147369_b == player
                && isListedInWorld(player, world);
    }

    private static boolean hasOpenConnection(EntityPlayerMP player) {
        NetHandlerPlayServer connection = player.field_71135_a;
        return connection != null && connection.func_147362_b().func_150724_d();
    }

    static boolean canAccept(EntityPlayerMP player, ManaReadiness readiness) {
        // Incomplete generations are never accepted. Transfer and recovery generations need full
        // installation; every other lifecycle uses isCurrent on its bound world.
        if (!readiness.complete) {
            return false;
        }
        return readiness.lifecycle == ManaReadiness.Lifecycle.DIMENSION_TRANSFER
                || readiness.lifecycle == ManaReadiness.Lifecycle.TRANSFER_RECOVERY
                ? isInstalledInWorld(player, readiness.world)
                : isCurrent(player, readiness.world);
    }

    private static boolean isListedInWorld(EntityPlayerMP player, WorldServer world) {
        MinecraftServer server = player.func_184102_h();
        // The player's world, the server's world for its dimension and the given world must all
        // match, and the server's player-list lookup must return this exact instance.
        return world != null && player.field_70170_p == world && server != null
                && server.func_71218_a(player.field_71093_bK) == world
                && server.func_184103_al().func_177451_a(player.func_110124_au()) == player;
    }

    private static boolean isInstalledInWorld(EntityPlayerMP player, WorldServer world) {
        // Stricter than isCurrent: it also checks the dimension, func_70089_S, that field_71134_c
        // points at this world, and that the world's entity lookup by id returns this instance.
        return world != null && world.field_73011_w.getDimension() == player.field_71093_bK
                && player.func_70089_S()
                && player.field_71134_c != null
                && player.field_71134_c.field_73092_a == world
                && world.func_73045_a(player.func_145782_y()) == player
                && isCurrent(player, world);
    }

    private static ManaState managedState(EntityPlayerMP player) {
        ManaState state = player.getCapability(ManaCapability.INSTANCE, null);
        // No capability or no readiness means unmanaged, and every public method then does nothing
        // or just runs the vanilla or Forge callback.
        return state == null || state.readiness == null
                ? null : ManaService.requireServerState(player);
    }

    private static void bindWorld(ManaReadiness readiness, WorldServer world) {
        readiness.world = world;
        readiness.bound = true;
    }

    private static ManaReadiness newGeneration(EntityPlayerMP player,
                                               GameplayRules rules,
                                               ManaReadiness.Lifecycle lifecycle) {
        // The generation starts with the providers eligible under the given rules; callers bind
        // and complete it themselves, as recoverTransfer does.
        ManaReadiness readiness = new ManaReadiness(
                ManaProviderRegistry.instance().eligibleReadinessProviders(rules),
                player.func_184102_h().func_71259_af(), false);
        readiness.lifecycle = lifecycle;
        return readiness;
    }

    private static void clearContexts(EntityPlayerMP player) {
        ManaProviderRegistry.instance().remove(player);
        ManaService.clearLifecycleContexts(player);
        ParticipantUseService.cancelUse(player);
    }

    /**
     * Snapshot of the generation, world, dimension, connection and recovering flag in force before
     * a transfer, which failTransfer uses to judge rollback; only mutated changes afterwards.
     */
    static final class Transfer {
        final Transfer previous;
        final ManaReadiness source;
        final ManaReadiness destination;
        final WorldServer sourceWorld;
        final int sourceDimension;
        final NetHandlerPlayServer sourceConnection;
        final boolean sourceRecovering;
        boolean mutated;

        /**
         * Must be built before state.readiness is switched, because previous and source read the
         * state's current values.
         */
        Transfer(EntityPlayerMP player, ManaState state) {
            previous = state.transfer;
            source = state.readiness;
            destination = newGeneration(
                    player, GameplayRulesManager.current(), ManaReadiness.Lifecycle.DIMENSION_TRANSFER);
            sourceWorld = player.func_71121_q();
            sourceDimension = player.field_71093_bK;
            sourceConnection = player.field_71135_a;
            sourceRecovering = state.recoveringTransfer;
        }
    }
}
