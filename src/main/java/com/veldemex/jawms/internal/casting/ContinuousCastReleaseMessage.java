/*
 * Carries a hand and a spell id from client to server to release a continuous cast's retry block.
 * The wire format is one unsigned byte for the hand ordinal, followed by a UTF-8 string for the
 * identifier. fromBytes never throws: on any decoding failure it marks the message malformed and
 * clears its fields. The Handler then discards invalid messages and schedules the release in
 * ManaService on the sending player's world thread.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.mana.ManaService;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Client request asking the server to release the retry block of a continuous cast.
 */
public final class ContinuousCastReleaseMessage implements IMessage
{
    /**
     * Limit on the decoded identifier's character count; longer identifiers make the packet
     * malformed.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 256;

    private EnumHand hand;
    private ResourceLocation spellId;
    /**
     * Set only by fromBytes. A message built with the checked constructor is never malformed.
     */
    private boolean malformed;

    /**
     * Empty instance that the network layer fills through fromBytes on receipt.
     */
    public ContinuousCastReleaseMessage() {}

    /**
     * Rejects nulls at send time, so toBytes can dereference both fields without checks.
     */
    public ContinuousCastReleaseMessage(final EnumHand hand, final ResourceLocation spellId)
    {
        if (hand == null)
        {
            throw new NullPointerException("hand");
        }
        if (spellId == null)
        {
            throw new NullPointerException("spellId");
        }
        this.hand = hand;
        this.spellId = spellId;
    }

    @Override
    public void fromBytes(final ByteBuf buffer)
    {
        try
        {
            final int handOrdinal = buffer.readUnsignedByte();
            // The unsigned byte ranges from 0 to 255, and any value at or above the enum's size is
            // rejected before indexing. With two hands, for example, an ordinal of 2 is refused.
            if (handOrdinal >= EnumHand.values().length)
            {
                throw new IllegalArgumentException("Invalid hand ordinal.");
            }
            this.hand = EnumHand.values()[handOrdinal];
            final String identifier = ByteBufUtils.readUTF8String(buffer);
            // The check runs after the whole string has been read, so an oversized identifier is
            // consumed and then refused.
            if (identifier.length() > MAX_IDENTIFIER_LENGTH)
            {
                throw new IllegalArgumentException("Spell identifier is too long.");
            }
            this.spellId = new ResourceLocation(identifier);
        }
        catch (final RuntimeException exception)
        {
            // Catches every runtime failure, including running out of buffer and an invalid
            // resource location. It clears any fields that were partly decoded so the handler
            // never sees them.
            this.malformed = true;
            this.hand = null;
            this.spellId = null;
        }
    }

    @Override
    public void toBytes(final ByteBuf buffer)
    {
        // Field order must match fromBytes exactly: hand byte first, then the identifier.
        buffer.writeByte(this.hand.ordinal());
        ByteBufUtils.writeUTF8String(buffer, this.spellId.toString());
    }

    boolean isValid()
    {
        return !this.malformed && this.hand != null && this.spellId != null;
    }

    EnumHand getHand()
    {
        return this.hand;
    }

    ResourceLocation getSpellId()
    {
        return this.spellId;
    }

    public static final class Handler
            implements IMessageHandler<ContinuousCastReleaseMessage, IMessage>
    {
        @Override
        public IMessage onMessage(final ContinuousCastReleaseMessage message, final MessageContext context)
        {
            // Validation happens on the network thread before any work is scheduled.
            if (!message.isValid())
            {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "Discarded invalid continuous-cast release packet.");
                return null;
            }

            final EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The player is captured now, and the release runs later as a task on that player's
            // world thread.
            player.func_71121_q().func_152344_a(() -> ManaService
                    .releaseContinuousCastRetryBlock(player, message.hand, message.spellId));
            return null;
        }
    }
}
