/*
 * Carries one managed-profile readiness update from server to client: a per-connection sequence,
 * the snapshot identity, its phase and, when ready, a mana snapshot. The wire format is the
 * sequence, the UUID as two longs and a phase byte, followed by the mana payload only for the
 * ready phase. The handler filters out bad sequences or payloads, then passes the message to the
 * proxy on the game thread.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.ManaProfileReadiness;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Synchronizes the managed-profile phase of one snapshot, with a per-connection sequence and the
 * snapshot identity. A ready phase also carries the mana payload.
 */
public final class ManaReadinessMessage implements IMessage {
    /**
     * The sender numbers messages from 1 upward on each connection, so the handler drops any value
     * of 0 or less.
     */
    private long sequence;
    /**
     * Holds the readiness snapshot identity, not a provider generation token.
     */
    private UUID generation;
    private ManaProfileReadiness phase;
    /**
     * Null for pending and unavailable phases, so deliverPayload does nothing for them.
     */
    private ManaStateMessage payload;

    /**
     * The no-argument form is what the channel instantiates before fromBytes fills it.
     */
    public ManaReadinessMessage() {
    }

    ManaReadinessMessage(long sequence, UUID generation, ManaProfileReadiness phase,
                         ManaStateMessage payload) {
        this.sequence = sequence;
        this.generation = generation;
        this.phase = phase;
        this.payload = payload;
    }

    public long getSequence() {
        return sequence;
    }

    public UUID getGeneration() {
        return generation;
    }

    public ManaProfileReadiness getPhase() {
        return phase;
    }

    public void deliverPayload() {
        if (payload != null) {
            payload.deliver();
        }
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        sequence = buffer.readLong();
        generation = new UUID(buffer.readLong(), buffer.readLong());
        // Phase byte 0 is pending, 1 unavailable and 2 ready; only 2 is followed by payload bytes,
        // and any other value rejects the packet.
        switch (buffer.readUnsignedByte()) {
            case 0:
                phase = ManaProfileReadiness.PENDING;
                break;
            case 1:
                phase = ManaProfileReadiness.UNAVAILABLE;
                break;
            case 2:
                phase = ManaProfileReadiness.READY;
                payload = new ManaStateMessage();
                payload.fromBytes(buffer);
                break;
            default:
                throw new IllegalArgumentException("Invalid managed mana phase.");
        }
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(sequence);
        buffer.writeLong(generation.getMostSignificantBits());
        buffer.writeLong(generation.getLeastSignificantBits());
        // Any phase other than READY or UNAVAILABLE, including null, is encoded as 0, pending.
        buffer.writeByte(phase == ManaProfileReadiness.READY ? 2
                : phase == ManaProfileReadiness.UNAVAILABLE ? 1 : 0);
        // The decoder reads payload bytes only after phase 2, so a payload may be present only
        // with the ready phase.
        if (payload != null) {
            payload.toBytes(buffer);
        }
    }

    public static final class Handler implements IMessageHandler<ManaReadinessMessage, IMessage> {
        @Override
        public IMessage onMessage(ManaReadinessMessage message, MessageContext context) {
            if (message.sequence > 0
                    && (message.payload == null || message.payload.isValid())) {
                // Apply on the game thread.
                FMLCommonHandler.instance().getWorldThread(context.netHandler).func_152344_a(
                        () -> JustAnotherWizardryManaSystemMod.proxy.acceptManagedMana(message,
                                context.netHandler));
            }
            return null;
        }
    }
}
