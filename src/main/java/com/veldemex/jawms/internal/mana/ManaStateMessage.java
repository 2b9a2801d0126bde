/*
 * Carries one player's mana totals, regeneration rate and revision counter across the network,
 * together with global and per-element spell efficiency and cost multipliers. toBytes and
 * fromBytes share one fixed field order, so the reader consumes exactly what the writer produced.
 * The layout is 42 bytes of scalars and counts plus 9 bytes for each element entry. Handler checks
 * isValid first and drops implausible snapshots with a warning. Valid snapshots are handed, with
 * their connection, to the proxy on the world thread.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import electroblob.wizardry.constants.Element;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.IThreadListener;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * A complete authoritative player mana snapshot.
 */
public final class ManaStateMessage implements IMessage {

    private int currentMana;
    private int maximumMana;
    private double effectiveRegeneration;
    private long revision;
    private double globalSpellEfficiency;
    /**
     * At most one value per element; EnumMap iterates in ordinal order, so toBytes writes the
     * entries in a stable sequence.
     */
    private final EnumMap<Element, Double> elementSpellEfficiency = new EnumMap<>(Element.class);
    /**
     * Defaults to 1.0 rather than zero, because isValid rejects any global cost multiplier that is
     * not strictly positive.
     */
    private double globalSpellCostMultiplier = 1.0;
    private final EnumMap<Element, Double> elementSpellCostMultiplier = new EnumMap<>(Element.class);

    /**
     * Required for packet deserialization.
     */
    public ManaStateMessage() {
    }

    /**
     * Builds a totals-only snapshot with global efficiency 0.0, global cost multiplier 1.0 and
     * both element maps empty, so toBytes writes a zero count for each map.
     */
    public ManaStateMessage(int currentMana, int maximumMana, double effectiveRegeneration, long revision) {
        this(currentMana, maximumMana, effectiveRegeneration, revision,
            0.0D, Collections.emptyMap(), 1.0D, Collections.emptyMap());
    }

    /**
     * putAll copies the entries into this packet's own EnumMaps, so later edits to the caller's
     * maps do not change the packet; a null map or null key throws NullPointerException.
     */
    public ManaStateMessage(int currentMana, int maximumMana, double effectiveRegeneration, long revision,
            double globalSpellEfficiency, Map<Element, Double> elementSpellEfficiency,
            double globalSpellCostMultiplier, Map<Element, Double> elementSpellCostMultiplier) {
        this.currentMana = currentMana;
        this.maximumMana = maximumMana;
        this.effectiveRegeneration = effectiveRegeneration;
        this.revision = revision;
        this.globalSpellEfficiency = globalSpellEfficiency;
        this.elementSpellEfficiency.putAll(elementSpellEfficiency);
        this.globalSpellCostMultiplier = globalSpellCostMultiplier;
        this.elementSpellCostMultiplier.putAll(elementSpellCostMultiplier);
    }

    /**
     * Restores all packet fields from its serialized representation.
     */
    @Override
    public void fromBytes(ByteBuf buffer) {
        // Reads must follow toBytes exactly; a single shifted field would misread everything after
        // it.
        this.currentMana = buffer.readInt();
        this.maximumMana = buffer.readInt();
        this.effectiveRegeneration = buffer.readDouble();
        this.revision = buffer.readLong();
        this.globalSpellEfficiency = buffer.readDouble();

        this.elementSpellEfficiency.clear();
        // The count is one unsigned byte (0 to 255) and may not exceed the number of Element
        // constants, since each element appears at most once. An oversized count is rejected
        // before any entry is read.
        int elementCount = buffer.readUnsignedByte();
        if (elementCount > Element.values().length) {
            throw new IllegalArgumentException("Element efficiency count is out of bounds.");
        }

        for (int index = 0; index < elementCount; index++) {
            // Each entry is an ordinal byte followed by an 8-byte double. An out-of-range ordinal
            // or a repeated element throws, so a second entry cannot silently overwrite the first.
            int ordinal = buffer.readUnsignedByte();
            if (ordinal >= Element.values().length
                    || this.elementSpellEfficiency.containsKey(Element.values()[ordinal])) {
                throw new IllegalArgumentException("Invalid or duplicate element efficiency.");
            }
            this.elementSpellEfficiency.put(Element.values()[ordinal], buffer.readDouble());
        }

        this.globalSpellCostMultiplier = buffer.readDouble();
        this.elementSpellCostMultiplier.clear();
        elementCount = buffer.readUnsignedByte();
        if (elementCount > Element.values().length) {
            throw new IllegalArgumentException("Element cost-multiplier count is out of bounds.");
        }
        for (int index = 0; index < elementCount; index++) {
            int ordinal = buffer.readUnsignedByte();
            if (ordinal >= Element.values().length
                    || this.elementSpellCostMultiplier.containsKey(Element.values()[ordinal])) {
                throw new IllegalArgumentException("Invalid or duplicate element cost multiplier.");
            }
            this.elementSpellCostMultiplier.put(Element.values()[ordinal], buffer.readDouble());
        }
    }

    /**
     * Writes all packet fields without losing precision.
     */
    @Override
    public void toBytes(ByteBuf buffer) {
        // Order: int current, int maximum, double regeneration, long revision, double global
        // efficiency, then a count byte and ordinal/double pairs, then double global cost, then
        // its count and pairs. One efficiency entry and no cost entries gives 42 + 9 = 51 bytes.
        buffer.writeInt(this.currentMana);
        buffer.writeInt(this.maximumMana);
        buffer.writeDouble(this.effectiveRegeneration);
        buffer.writeLong(this.revision);
        buffer.writeDouble(this.globalSpellEfficiency);
        buffer.writeByte(this.elementSpellEfficiency.size());
        for (Map.Entry<Element, Double> entry : this.elementSpellEfficiency.entrySet()) {
            buffer.writeByte(entry.getKey().ordinal());
            buffer.writeDouble(entry.getValue());
        }
        buffer.writeDouble(this.globalSpellCostMultiplier);
        buffer.writeByte(this.elementSpellCostMultiplier.size());
        for (Map.Entry<Element, Double> entry : this.elementSpellCostMultiplier.entrySet()) {
            buffer.writeByte(entry.getKey().ordinal());
            buffer.writeDouble(entry.getValue());
        }
    }

    /**
     * Determines whether this packet contains plausible mana-state values.
     */
    boolean isValid() {
        // Cost multipliers must be strictly positive, while efficiencies may be exactly zero, and
        // NaN or infinite doubles fail every check. For example, current 50 with maximum 40 fails,
        // and an element cost of 0.0 fails where an element efficiency of 0.0 passes.
        return this.maximumMana > 0
            && this.currentMana >= 0
            && this.currentMana <= this.maximumMana
            && Double.isFinite(this.effectiveRegeneration)
            && this.effectiveRegeneration >= 0.0D
            && Double.isFinite(this.globalSpellEfficiency)
            && this.globalSpellEfficiency >= 0.0D
            && this.elementSpellEfficiency.values().stream()
                .allMatch(value -> Double.isFinite(value) && value >= 0.0D)
            && Double.isFinite(this.globalSpellCostMultiplier)
            && this.globalSpellCostMultiplier > 0.0D
            && this.elementSpellCostMultiplier.values().stream()
                .allMatch(value -> Double.isFinite(value) && value > 0.0D)
            && this.revision >= 0L;
    }

    int getCurrentMana() {
        return this.currentMana;
    }

    int getMaximumMana() {
        return this.maximumMana;
    }

    double getEffectiveRegeneration() {
        return this.effectiveRegeneration;
    }

    long getRevision() {
        return this.revision;
    }

    double getGlobalSpellCostMultiplier() {
        return this.globalSpellCostMultiplier;
    }

    /**
     * Returns a read-only view of the live map, not a copy, so it reflects any later fromBytes on
     * this instance.
     */
    Map<Element, Double> getElementSpellCostMultipliers() {
        return Collections.unmodifiableMap(this.elementSpellCostMultiplier);
    }

    /**
     * Hands this snapshot to the proxy; callers run it on the client thread.
     */
    public void deliver() {
        // Passes both element maps as this packet's own instances rather than copies.
        JustAnotherWizardryManaSystemMod.proxy.acceptManaState(
            this.currentMana,
            this.maximumMana,
            this.effectiveRegeneration,
            this.revision,
            this.globalSpellEfficiency,
            this.elementSpellEfficiency,
            this.globalSpellCostMultiplier,
            this.elementSpellCostMultiplier);
    }

    /**
     * Applies authoritative mana snapshots on the receiving side's main thread.
     */
    public static final class Handler implements IMessageHandler<ManaStateMessage, IMessage> {

        /**
         * Validation runs before anything is scheduled, so an invalid snapshot never reaches the
         * proxy; returning null sends no reply packet.
         */
        @Override
        public IMessage onMessage(ManaStateMessage message, MessageContext context) {
            if (!message.isValid()) {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "Discarded invalid player mana packet: current={}, maximum={}, regeneration={}, revision={}.",
                    message.currentMana,
                    message.maximumMana,
                    message.effectiveRegeneration,
                    message.revision);
                return null;
            }

            // The world thread is resolved from the connection's own net handler, which is then
            // passed to the proxy along with the message.
            IThreadListener thread = FMLCommonHandler.instance().getWorldThread(context.netHandler);
            // Queued on the world thread for this connection; the proxy binds the client view to
            // the connection before it delivers the message's own maps, not copies.
            thread.func_152344_a(() -> JustAnotherWizardryManaSystemMod.proxy.acceptLegacyMana(
                message, context.netHandler));
            return null;
        }
    }
}
