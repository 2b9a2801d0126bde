/*
 * Defines the wire format and handlers for participant-use messages: Intent and Release requests
 * read on the server, and Capability and Close reports passed to the mod's proxy. Every payload
 * starts with a version byte and the epoch UUID, and the shared private helpers encode and check
 * each field. Each fromBytes clears its valid flag, decodes in a fixed order, requires the buffer
 * to be fully consumed, and only then sets valid. Each handler drops messages that are not valid
 * and defers the rest as a lambda through func_152344_a, returning null so no reply is sent.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class ParticipantUseMessages {
	/** Protocol version used for capability and participant-use messages. */
	public static final int VERSION = 2;
	/**
	 * Caps the spell name on both read and write, since the unsigned-short length prefix alone
	 * would allow up to 65535 bytes.
	 */
	private static final int MAX_SPELL_BYTES = 256;

	private ParticipantUseMessages() {
	}

	/** Server-bound request to start using a spell. */
	public static final class Intent implements IMessage {
		private UUID epoch;
		private long intent;
		private EnumHand hand;
		private ResourceLocation spell;
		/**
		 * True only after the full constructor or a decode that reached its last check; handlers
		 * test it and silently ignore messages where it is false.
		 */
		private boolean valid;

		public Intent() {
		}

		public Intent(UUID epoch, long intent, EnumHand hand, ResourceLocation spell) {
			this.epoch = Objects.requireNonNull(epoch, "epoch");
			// Rejects zero and negatives the same way readPositive does on decode, so any Intent
			// built here survives a round trip.
			this.intent = positive(intent);
			this.hand = Objects.requireNonNull(hand, "hand");
			this.spell = Objects.requireNonNull(spell, "spell");
			this.valid = true;
		}

		public UUID epoch() {
			return this.epoch;
		}

		public long intent() {
			return this.intent;
		}

		public EnumHand hand() {
			return this.hand;
		}

		public ResourceLocation spell() {
			return this.spell;
		}

		public boolean isValid() {
			return this.valid;
		}

		@Override
		public void fromBytes(ByteBuf in) {
			// Cleared first so an exception at any step leaves the message invalid rather than
			// half-trusted.
			this.valid = false;
			try {
				this.epoch = readEpoch(in);
				this.intent = readPositive(in);
				this.hand = readHand(in);
				this.spell = readSpell(in);
				// Trailing bytes make the whole payload malformed, even when every field before
				// them decoded correctly.
				requireEnd(in);
				this.valid = true;
			} catch (RuntimeException malformed) {
				this.epoch = null;
				this.hand = null;
				this.spell = null;
			}
		}

		@Override
		public void toBytes(ByteBuf out) {
			// Field order must match fromBytes: version and epoch (17 bytes), intent, hand
			// ordinal, then spell. Only instances built with the full constructor have the
			// non-null fields this needs.
			writeEpoch(out, this.epoch);
			out.writeLong(this.intent);
			out.writeByte(this.hand.ordinal());
			writeSpell(out, this.spell);
		}
	}

	public static final class CapabilityHandler implements IMessageHandler<Capability, IMessage> {
		@Override
		public IMessage onMessage(Capability message, MessageContext context) {
			if (message.isValid()) {
				// The work is deferred as a lambda to the world thread's func_152344_a; the
				// message and net handler are captured as they are.
				FMLCommonHandler.instance().getWorldThread(context.netHandler)
						.func_152344_a(() -> JustAnotherWizardryManaSystemMod.proxy
								.acceptParticipantUseCapability(message, context.netHandler));
			}
			return null;
		}
	}

	/** Carries the participant-use capability epoch. */
	public static final class Capability implements IMessage {
		private UUID epoch;
		private boolean valid;

		public Capability() {
		}

		public Capability(UUID epoch) {
			this.epoch = Objects.requireNonNull(epoch, "epoch");
			this.valid = true;
		}

		public UUID epoch() {
			return this.epoch;
		}

		public boolean isValid() {
			return this.valid;
		}

		@Override
		public void fromBytes(ByteBuf in) {
			this.valid = false;
			try {
				this.epoch = readEpoch(in);
				requireEnd(in);
				this.valid = true;
			} catch (RuntimeException malformed) {
				this.epoch = null;
			}
		}

		@Override
		public void toBytes(ByteBuf out) {
			writeEpoch(out, this.epoch);
		}
	}

	public static final class IntentHandler implements IMessageHandler<Intent, IMessage> {
		@Override
		public IMessage onMessage(Intent message, MessageContext context) {
			if (message.isValid()) {
				// Intent and Release come from the server handler's player, so these two handlers
				// assume the message arrived on the server side.
				EntityPlayerMP player = context.getServerHandler().field_147369_b;
				// The receipt is taken here on the receiving thread, before deferral, and passed
				// in alongside the message.
				long receipt = ParticipantUseService.networkReceipt();
				player.func_71121_q().func_152344_a(
						() -> ParticipantUseService.intent(player, message, receipt));
			}
			return null;
		}
	}

	public static final class ReleaseHandler implements IMessageHandler<Release, IMessage> {
		@Override
		public IMessage onMessage(Release message, MessageContext context) {
			if (message.isValid()) {
				EntityPlayerMP player = context.getServerHandler().field_147369_b;
				long receipt = ParticipantUseService.networkReceipt();
				player.func_71121_q().func_152344_a(
						() -> ParticipantUseService.release(player, message, receipt));
			}
			return null;
		}
	}

	/** Server-bound release request for a use intent. */
	public static final class Release implements IMessage {
		private UUID epoch;
		private long intent;
		private boolean valid;

		public Release() {
		}

		public Release(UUID epoch, long intent) {
			this.epoch = Objects.requireNonNull(epoch, "epoch");
			// Zero or negative intent ids throw at construction, matching what readPositive would
			// reject on the receiving side.
			this.intent = positive(intent);
			this.valid = true;
		}

		public UUID epoch() {
			return this.epoch;
		}

		public long intent() {
			return this.intent;
		}

		public boolean isValid() {
			return this.valid;
		}

		@Override
		public void fromBytes(ByteBuf in) {
			this.valid = false;
			try {
				this.epoch = readEpoch(in);
				this.intent = readPositive(in);
				requireEnd(in);
				this.valid = true;
			} catch (RuntimeException malformed) {
				this.epoch = null;
			}
		}

		@Override
		public void toBytes(ByteBuf out) {
			writeEpoch(out, this.epoch);
			out.writeLong(this.intent);
		}
	}

	/** Reason a participant use closed. */
	public enum CloseCause {
		/**
		 * Ordinal order is the wire encoding of the cause byte, so reordering or inserting
		 * constants changes the meaning of bytes already in flight.
		 */
		NORMAL_FINISH,
		NORMAL_NO_FINISH,
		TERMINAL,
		REFUSED,
		INVALIDATED,
		FAULT,
		CANCELLED
	}

	/** Reports how and why a participant use closed. */
	public static final class Close implements IMessage {
		private UUID epoch;
		private long intent;
		private long use;
		private long generation;
		private EnumHand hand;
		private ResourceLocation spell;
		private CloseCause cause;
		private boolean valid;

		public Close() {
		}

		public Close(UUID epoch, long intent, long use, EnumHand hand, ResourceLocation spell,
				CloseCause cause, long generation) {
			this.epoch = Objects.requireNonNull(epoch, "epoch");
			this.intent = positive(intent);
			this.use = positive(use);
			this.hand = Objects.requireNonNull(hand, "hand");
			this.spell = Objects.requireNonNull(spell, "spell");
			this.cause = Objects.requireNonNull(cause, "cause");
			this.generation = positive(generation);
			this.valid = true;
		}

		public UUID epoch() {
			return this.epoch;
		}

		public long intent() {
			return this.intent;
		}

		public long use() {
			return this.use;
		}

		public long generation() {
			return this.generation;
		}

		public EnumHand hand() {
			return this.hand;
		}

		public ResourceLocation spell() {
			return this.spell;
		}

		public CloseCause cause() {
			return this.cause;
		}

		public boolean isValid() {
			return this.valid;
		}

		@Override
		public void fromBytes(ByteBuf in) {
			this.valid = false;
			try {
				this.epoch = readEpoch(in);
				this.intent = readPositive(in);
				this.use = readPositive(in);
				// Generation is read before hand and spell, in the same order toBytes writes it,
				// although the constructor takes it last.
				this.generation = readPositive(in);
				this.hand = readHand(in);
				this.spell = readSpell(in);
				// Any byte of 7 or more is rejected; for example, 6 decodes to CANCELLED and 7
				// throws.
				int ordinal = in.readUnsignedByte();
				if (ordinal >= CloseCause.values().length) {
					throw new IllegalArgumentException("Stop cause");
				}
				this.cause = CloseCause.values()[ordinal];
				requireEnd(in);
				this.valid = true;
			} catch (RuntimeException malformed) {
				this.epoch = null;
				this.hand = null;
				this.spell = null;
				this.cause = null;
			}
		}

		@Override
		public void toBytes(ByteBuf out) {
			writeEpoch(out, this.epoch);
			out.writeLong(this.intent);
			out.writeLong(this.use);
			out.writeLong(this.generation);
			out.writeByte(this.hand.ordinal());
			writeSpell(out, this.spell);
			// The cause is written last, as a single byte holding its ordinal, matching the read
			// in fromBytes.
			out.writeByte(this.cause.ordinal());
		}
	}

	public static final class CloseHandler implements IMessageHandler<Close, IMessage> {
		@Override
		public IMessage onMessage(Close message, MessageContext context) {
			if (message.isValid()) {
				FMLCommonHandler.instance().getWorldThread(context.netHandler)
						.func_152344_a(() -> JustAnotherWizardryManaSystemMod.proxy
								.acceptParticipantUseClose(message, context.netHandler));
			}
			return null;
		}
	}

	/** Reads the protocol version byte followed by the capability epoch. */
	private static UUID readEpoch(ByteBuf in) {
		// A payload whose first byte is anything but 2 is rejected before the 16 epoch bytes are
		// read.
		if (in.readUnsignedByte() != VERSION) {
			throw new IllegalArgumentException("Protocol version");
		}
		return new UUID(in.readLong(), in.readLong());
	}

	private static void writeEpoch(ByteBuf out, UUID epoch) {
		out.writeByte(VERSION);
		out.writeLong(epoch.getMostSignificantBits());
		out.writeLong(epoch.getLeastSignificantBits());
	}

	/**
	 * Applies to intent, use and generation alike; the same message text is reused for each.
	 */
	private static long readPositive(ByteBuf in) {
		long value = in.readLong();
		if (value <= 0) {
			throw new IllegalArgumentException("Use sequence");
		}
		return value;
	}

	private static EnumHand readHand(ByteBuf in) {
		// The unsigned byte must index a real EnumHand value, so out-of-range ordinals throw
		// instead of indexing past the array.
		int ordinal = in.readUnsignedByte();
		if (ordinal >= EnumHand.values().length) {
			throw new IllegalArgumentException("Hand");
		}
		return EnumHand.values()[ordinal];
	}

	/** Reads a length-prefixed ASCII resource location and checks its format. */
	private static ResourceLocation readSpell(ByteBuf in) {
		int count = in.readUnsignedShort();
		// Length 0, lengths over 256 and lengths greater than the bytes remaining are all rejected
		// before allocating; a prefix of 8 followed by "abc:fire" passes.
		if (count != 0 && count <= MAX_SPELL_BYTES && count <= in.readableBytes()) {
			byte[] bytes = new byte[count];
			in.readBytes(bytes);
			String name = new String(bytes, StandardCharsets.US_ASCII);
			// Only lowercase letters, digits and _ . - are allowed before the colon, with / also
			// allowed after it, and both parts must be non-empty; "Abc:fire" fails.
			if (!name.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
				throw new IllegalArgumentException("Spell");
			}
			return new ResourceLocation(name);
		}
		throw new IllegalArgumentException("Spell length");
	}

	private static void writeSpell(ByteBuf out, ResourceLocation spell) {
		String name = Objects.requireNonNull(spell, "spell").toString();
		byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
		// Applies the same length and pattern limits as readSpell, so any spell this writes will
		// decode. The pattern only admits ASCII characters, so the US-ASCII bytes match the string
		// exactly.
		if (bytes.length <= MAX_SPELL_BYTES && name.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
			out.writeShort(bytes.length);
			out.writeBytes(bytes);
			return;
		}
		throw new IllegalArgumentException("Spell");
	}

	private static void requireEnd(ByteBuf in) {
		// Called after the last field so a message only counts as valid when its bytes end exactly
		// where the format does.
		if (in.isReadable()) {
			throw new IllegalArgumentException("Trailing participant-use data");
		}
	}

	/**
	 * Constructor-side counterpart of readPositive, used for the intent, use and generation
	 * values.
	 */
	private static long positive(long value) {
		if (value <= 0) {
			throw new IllegalArgumentException("Use sequence");
		}
		return value;
	}
}
