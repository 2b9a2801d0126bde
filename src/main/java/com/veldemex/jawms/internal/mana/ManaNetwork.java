package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.casting.ContinuousCastReleaseMessage;
import com.veldemex.jawms.internal.casting.ContinuousCastStopMessage;
import com.veldemex.jawms.internal.casting.ParticipantUseMessages;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesMessage;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Defines the JAWMS network channel and its messages.
 *
 * <p>All messages are registered explicitly with fixed discriminators. Common code exposes only
 * the send operations.</p>
 */
public final class ManaNetwork {
    /**
     * All messages of this mod share this one channel, and each is told apart on it by the
     * discriminator given at registration.
     */
    private static final SimpleNetworkWrapper CHANNEL =
            NetworkRegistry.INSTANCE.newSimpleChannel("jawms");
    /**
     * Keyed weakly by recipient.field_71135_a, so an entry goes once its key is no longer held
     * elsewhere. A new key starts again at sequence 1. Having an entry also stops plain
     * ManaStateMessage sends on that key.
     */
    private static final Map<NetHandlerPlayServer, Long> MANAGED_SEQUENCES =
            new WeakHashMap<NetHandlerPlayServer, Long>();

    private ManaNetwork() {
    }

    /**
     * Discriminators 0 to 8 are each used once, and each side must pair the same number with the
     * same class. Renumbering or reusing one breaks decoding between builds that differ. The Side
     * is where the handler runs.
     */
    public static void register() {
        CHANNEL.registerMessage(ParticipantUseMessages.CapabilityHandler.class,
                ParticipantUseMessages.Capability.class, 4, Side.CLIENT);
        CHANNEL.registerMessage(ParticipantUseMessages.IntentHandler.class,
                ParticipantUseMessages.Intent.class, 5, Side.SERVER);
        CHANNEL.registerMessage(ParticipantUseMessages.ReleaseHandler.class,
                ParticipantUseMessages.Release.class, 6, Side.SERVER);
        CHANNEL.registerMessage(ParticipantUseMessages.CloseHandler.class,
                ParticipantUseMessages.Close.class, 7, Side.CLIENT);
        CHANNEL.registerMessage(ManaStateMessage.Handler.class, ManaStateMessage.class, 0,
                Side.CLIENT);
        CHANNEL.registerMessage(ManaReadinessMessage.Handler.class, ManaReadinessMessage.class, 8,
                Side.CLIENT);
        CHANNEL.registerMessage(GameplayRulesMessage.Handler.class, GameplayRulesMessage.class, 1,
                Side.CLIENT);
        CHANNEL.registerMessage(ContinuousCastStopMessage.Handler.class,
                ContinuousCastStopMessage.class, 2, Side.CLIENT);
        CHANNEL.registerMessage(ContinuousCastReleaseMessage.Handler.class,
                ContinuousCastReleaseMessage.class, 3, Side.SERVER);
    }

    /**
     * Sends the player's mana. While a readiness snapshot exists, every update carries one
     * increasing sequence on the current connection together with the snapshot identity and phase;
     * the mana payload is omitted while the profile is held.
     */
    public static void synchronize(EntityPlayer player, ManaState state) {
        // Only server-side players are sent anything; client-side calls do nothing.
        if (!(player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP recipient = (EntityPlayerMP) player;
        // Nothing is sent while field_71135_a is null or while state.checkingDeath is set.
        if (recipient.field_71135_a == null || state.checkingDeath) {
            return;
        }
        ManaReadiness readiness = state.readiness;
        // While a snapshot exists, a retired or unbound one is skipped unless a transfer is being
        // recovered. A field_71135_a whose field_147369_b is not the recipient is also skipped,
        // unless ManaLifecycle.isReconcilingReplacement allows it.
        if (readiness != null
                && ((readiness.isRetired() && !state.recoveringTransfer)
                || (!readiness.bound && !state.recoveringTransfer)
                || (recipient.field_71135_a.field_147369_b != recipient
                && !ManaLifecycle.isReconcilingReplacement(recipient, readiness)))) {
            return;
        }
        // Null while the profile is held, so the readiness message then carries only the phase.
        ManaStateMessage payload = state.profileHeld() ? null
                : new ManaStateMessage(state.getCurrentMana(), state.getMaximumMana(),
                        state.getEffectiveRegeneration(), state.getRevision(),
                        state.getGlobalSpellEfficiency(), state.getElementSpellEfficiency(),
                        state.getGlobalSpellCostMultiplier(), state.getElementSpellCostMultipliers());
        if (readiness != null) {
            // When this check fails the sequence is not advanced either, so the numbers received
            // stay consecutive.
            if (recipient.field_71135_a.func_147362_b().func_150724_d()) {
                // A new key gets 1, then 2, 3 and so on. addExact throws rather than wrapping to a
                // negative, and the client drops any sequence of 0 or less.
                long sequence = MANAGED_SEQUENCES.merge(recipient.field_71135_a, 1L,
                        Math::addExact);
                CHANNEL.sendTo(new ManaReadinessMessage(sequence, readiness.identity,
                        readiness.phase(), payload), recipient);
            }
        } else if (!MANAGED_SEQUENCES.containsKey(recipient.field_71135_a)) {
            CHANNEL.sendTo(payload, recipient);
        }
    }

    /** Sends the participant capability for the given epoch to one player. */
    public static void participantCapability(EntityPlayerMP player, UUID epoch) {
        CHANNEL.sendTo(new ParticipantUseMessages.Capability(epoch), player);
    }

    /** Sends a participant use intent to the server. */
    public static void participantIntent(ParticipantUseMessages.Intent message) {
        CHANNEL.sendToServer(message);
    }

    /** Sends a participant release to the server. */
    public static void participantRelease(ParticipantUseMessages.Release message) {
        CHANNEL.sendToServer(message);
    }

    /** Tells the client that its participant use has been closed. */
    public static void participantClose(EntityPlayerMP player,
                                        ParticipantUseMessages.Close message) {
        CHANNEL.sendTo(message, player);
    }

    /** Sends the gameplay rule set to one player. */
    public static void synchronizeRules(EntityPlayer player, GameplayRules rules) {
        if (player instanceof EntityPlayerMP) {
            CHANNEL.sendTo(new GameplayRulesMessage(rules), (EntityPlayerMP) player);
        }
    }

    /** Tells the client to stop the continuous cast visual of the given hand and spell. */
    public static void stopContinuousCastVisual(EntityPlayer player, EnumHand hand,
                                                ResourceLocation spellId,
                                                boolean resetImmediately) {
        if (player instanceof EntityPlayerMP) {
            CHANNEL.sendTo(new ContinuousCastStopMessage(hand, spellId, resetImmediately),
                    (EntityPlayerMP) player);
        }
    }

    /** Asks the server to release the continuous cast of the given hand and spell. */
    public static void releaseContinuousCastBlock(EnumHand hand, ResourceLocation spellId) {
        CHANNEL.sendToServer(new ContinuousCastReleaseMessage(hand, spellId));
    }

    /**
     * Advances the synchronization revision, sends the snapshot and logs it. While the profile is
     * held, the state is only sent, without advancing the revision or logging.
     *
     * @param player the player whose mana is synchronized
     * @param reason the lifecycle reason written to the log
     */
    public static void synchronizeLifecycle(EntityPlayer player, String reason) {
        // Requires the player to already carry mana state.
        ManaState state = ManaService.requireState(player);
        // While held, the revision is not advanced and nothing is logged, and synchronize may
        // still send nothing.
        if (state.profileHeld()) {
            synchronize(player, state);
            return;
        }
        // Advanced before sending so that the message carries the new revision.
        state.advanceRevision();
        synchronize(player, state);
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "Synchronized player mana after {}: player={}, current={}, maximum={}, "
                        + "regeneration={}, revision={}.",
                reason, player.func_110124_au(), state.getCurrentMana(), state.getMaximumMana(),
                state.getEffectiveRegeneration(), state.getRevision());
    }
}
