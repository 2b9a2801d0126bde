/*
 * Carries a hand, a spell id and a reset flag to stop the visual of a continuous cast. Decoding
 * follows the release message: a hand byte, a UTF-8 identifier, then one boolean byte. Any
 * decoding failure marks the message malformed. The Handler drops invalid messages and otherwise
 * hands the stop request to the side proxy through the world thread resolved for the receiving net
 * handler.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.util.EnumHand;
import net.minecraft.util.IThreadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Stops the visual of a continuous cast for one hand and spell.
 */
public final class ContinuousCastStopMessage implements IMessage
{
    /**
     * Maximum number of identifier characters accepted when decoding.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 256;

    private EnumHand hand;
    private ResourceLocation spellId;
    /**
     * Passed through to the proxy's stop call without being interpreted here.
     */
    private boolean resetImmediately;
    private boolean malformed;

    public ContinuousCastStopMessage() {}

    /**
     * Null hand or spell id is rejected up front so that toBytes cannot fail on them.
     */
    public ContinuousCastStopMessage(
            final EnumHand hand, final ResourceLocation spellId, final boolean resetImmediately)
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
        this.resetImmediately = resetImmediately;
    }

    @Override
    public void fromBytes(final ByteBuf buffer)
    {
        try
        {
            final int handOrdinal = buffer.readUnsignedByte();
            // Ordinals beyond the enum's size are refused before the array lookup rather than by
            // an index exception.
            if (handOrdinal >= EnumHand.values().length)
            {
                throw new IllegalArgumentException("Invalid hand ordinal.");
            }
            this.hand = EnumHand.values()[handOrdinal];
            final String identifier = ByteBufUtils.readUTF8String(buffer);
            if (identifier.length() > MAX_IDENTIFIER_LENGTH)
            {
                throw new IllegalArgumentException("Spell identifier is too long.");
            }
            this.spellId = new ResourceLocation(identifier);
            // Read last, so a truncated packet missing this byte still fails and is marked
            // malformed.
            this.resetImmediately = buffer.readBoolean();
        }
        catch (final RuntimeException exception)
        {
            this.malformed = true;
            this.hand = null;
            // The reset flag is left as it was, but isValid is false, so the handler never reads
            // it.
            this.spellId = null;
        }
    }

    @Override
    public void toBytes(final ByteBuf buffer)
    {
        // Writes fields in the same order fromBytes reads them; changing either side alone breaks
        // decoding.
        buffer.writeByte(this.hand.ordinal());
        ByteBufUtils.writeUTF8String(buffer, this.spellId.toString());
        buffer.writeBoolean(this.resetImmediately);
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

    boolean shouldResetImmediately()
    {
        return this.resetImmediately;
    }

    public static final class Handler
            implements IMessageHandler<ContinuousCastStopMessage, IMessage>
    {
        @Override
        public IMessage onMessage(final ContinuousCastStopMessage message, final MessageContext context)
        {
            if (!message.isValid())
            {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "Discarded invalid continuous-cast stop packet.");
                return null;
            }

            // The thread is looked up from the receiving net handler, so the same code path serves
            // whichever side receives the packet.
            final IThreadListener thread = FMLCommonHandler.instance().getWorldThread(context.netHandler);
            thread.func_152344_a(() -> JustAnotherWizardryManaSystemMod.proxy.stopContinuousCastVisual(
                    message.hand, message.spellId, message.resetImmediately));
            return null;
        }
    }
}
