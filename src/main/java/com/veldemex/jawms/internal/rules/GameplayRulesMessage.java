/*
 * Carries a full snapshot of the gameplay rules as a network packet. The constructor copies it
 * from a GameplayRules object, toBytes writes every field in a fixed order, and fromBytes reads
 * them back in that same order. Decoding bounds each table count and identifier length and checks
 * metadata and element ordinals. Any RuntimeException during decoding marks the message malformed
 * instead of propagating. Handler then calls isValid, which also checks value ranges, spell costs
 * and provider order, and passes only messages that pass it on to the proxy's acceptGameplayRules.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.ManaContribution;

import electroblob.wizardry.constants.Element;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.IThreadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class GameplayRulesMessage implements IMessage {
    /**
     * Upper bound for every table count read in fromBytes and for each preview's excluded metadata
     * set. For example, 4096 entries pass and 4097 fail.
     */
    private static final int MAX_TABLE_ENTRIES = 4096;
    /**
     * Upper bound on an identifier's encoded byte length in readIdentifier, and on its decoded
     * character count.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 256;

    private long revision;
    private int baseMaximum;
    private double baseRegeneration;
    private long lockoutTicks;
    private int smallFlask;
    private int mediumFlask;
    private int largeFlask;
    /**
     * LinkedHashMap keeps spell costs in insertion order, so toBytes writes them in the order they
     * were received or copied.
     */
    private Map<ResourceLocation, Double> spellCosts = new LinkedHashMap<>();
    private List<ConfiguredItemRule> itemRules = new ArrayList<>();
    private List<ProviderPreviewEntry> providerPreviews = new ArrayList<>();
    /**
     * These defaults stay in place when decoding throws before the matching field is read, so a
     * malformed message still holds non-null profiles.
     */
    private WizardryArmorProfile armorProfile = WizardryArmorProfile.DEFAULT;
    private List<ResourceLocation> generatedWizardryArmorIds = new ArrayList<>();
    private double efficiencyScale = GameplayRules.DEFAULT_EFFICIENCY_SCALE;
    private WizardryArmorEfficiencyProfile armorEfficiencyProfile = WizardryArmorEfficiencyProfile.DEFAULT;
    private WizardryIntegrationRules integrationRules = WizardryIntegrationRules.defaults(0L);
    /**
     * Set only by the catch in fromBytes. Once true, isValid rejects the message whatever the
     * other fields hold.
     */
    private boolean malformed;

    public GameplayRulesMessage() {}

    /**
     * Each collection is copied into a new map or list owned by the message, while the profile and
     * integration-rule objects are assigned by reference.
     */
    public GameplayRulesMessage(GameplayRules rules) {
        revision = rules.getRevision();
        baseMaximum = rules.getBaseMaximum();
        baseRegeneration = rules.getBaseRegeneration();
        lockoutTicks = rules.getRegenerationLockoutTicks();
        smallFlask = rules.getSmallFlask();
        mediumFlask = rules.getMediumFlask();
        largeFlask = rules.getLargeFlask();
        spellCosts = new LinkedHashMap<>(rules.getSpellCosts());
        itemRules = new ArrayList<>(rules.getConfiguredItemRules());
        providerPreviews = new ArrayList<>(rules.getProviderPreviews());
        armorProfile = rules.getArmorProfile();
        generatedWizardryArmorIds = new ArrayList<>(rules.getGeneratedWizardryArmorIds());
        efficiencyScale = rules.getEfficiencyScale();
        armorEfficiencyProfile = rules.getArmorEfficiencyProfile();
        integrationRules = rules.getWizardryIntegrationRules();
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        try {
            revision = buffer.readLong();
            baseMaximum = buffer.readInt();
            baseRegeneration = buffer.readDouble();
            lockoutTicks = buffer.readLong();
            smallFlask = buffer.readInt();
            mediumFlask = buffer.readInt();
            largeFlask = buffer.readInt();

            // Each count passes boundedCount before it drives a loop, so a negative or oversized
            // count throws at once instead of looping or allocating thousands of entries.
            int spellCount = boundedCount(buffer.readInt());
            spellCosts = new LinkedHashMap<>();
            for (int index = 0; index < spellCount; index++) {
                ResourceLocation id = readIdentifier(buffer);
                double cost = buffer.readDouble();
                // A repeated spell identifier overwrites the earlier cost, so the map can end up
                // smaller than spellCount.
                spellCosts.put(id, cost);
            }

            int itemCount = boundedCount(buffer.readInt());
            itemRules = new ArrayList<>();
            for (int index = 0; index < itemCount; index++) {
                // Constructor arguments are evaluated left to right, so the identifier, the
                // metadata int and the contribution are consumed in the same order toBytes writes
                // them.
                itemRules.add(new ConfiguredItemRule(
                        readIdentifier(buffer),
                        buffer.readInt(),
                        readContribution(buffer)));
            }
            int previewCount = boundedCount(buffer.readInt());
            providerPreviews = new ArrayList<>();
            for (int index = 0; index < previewCount; index++) {
                ResourceLocation providerId = readIdentifier(buffer);
                ResourceLocation targetItemId = readIdentifier(buffer);
                int excludedCount = boundedCount(buffer.readInt());
                SortedSet<Integer> excludedMetadata = new TreeSet<>();
                // Starting at -1 forces the first exclusion to be at least 0, and each later one
                // must be strictly greater and at most 32767. For example, 2 then 5 is accepted,
                // while 5 then 2, or 2 then 2, throws.
                int previousMetadata = -1;
                for (int metadataIndex = 0; metadataIndex < excludedCount; metadataIndex++) {
                    int metadata = buffer.readInt();
                    if (metadata <= previousMetadata || metadata > 32767) {
                        throw new IllegalArgumentException(
                                "Provider-preview metadata exclusions are not strictly ordered.");
                    }
                    excludedMetadata.add(metadata);
                    previousMetadata = metadata;
                }
                // ProviderPreviewEntry's constructor can also throw here, for example on a neutral
                // contribution, and that lands in the same catch.
                providerPreviews.add(new ProviderPreviewEntry(
                        providerId,
                        targetItemId,
                        readContribution(buffer),
                        excludedMetadata));
            }
            // Nine values in write order: an enabled flag, then a maximum and a regeneration for
            // helmet, chest, legs and boots, as toBytes lays them out.
            armorProfile = new WizardryArmorProfile(
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readDouble(),
                    buffer.readInt(),
                    buffer.readDouble());
            int armorCount = boundedCount(buffer.readInt());
            generatedWizardryArmorIds = new ArrayList<>();
            for (int index = 0; index < armorCount; index++) {
                generatedWizardryArmorIds.add(readIdentifier(buffer));
            }
            efficiencyScale = buffer.readDouble();
            // An enabled flag followed by five doubles, in the order toBytes writes wizard, sage,
            // battlemage, warlock and the sage non-matching full-set value.
            armorEfficiencyProfile = new WizardryArmorEfficiencyProfile(
                    buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            integrationRules = readIntegrationRules(buffer);
        } catch (RuntimeException exception) {
            // Buffer underruns throw IndexOutOfBoundsException, a RuntimeException, so a truncated
            // packet ends up here along with the explicit validation failures. Only the three rule
            // tables are emptied of partly read entries; the flag is what makes isValid reject the
            // message.
            malformed = true;
            spellCosts.clear();
            itemRules.clear();
            providerPreviews.clear();
        }
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(revision);
        buffer.writeInt(baseMaximum);
        buffer.writeDouble(baseRegeneration);
        buffer.writeLong(lockoutTicks);
        buffer.writeInt(smallFlask);
        buffer.writeInt(mediumFlask);
        buffer.writeInt(largeFlask);
        buffer.writeInt(spellCosts.size());
        for (Map.Entry<ResourceLocation, Double> entry : spellCosts.entrySet()) {
            ByteBufUtils.writeUTF8String(buffer, entry.getKey().toString());
            buffer.writeDouble(entry.getValue());
        }
        buffer.writeInt(itemRules.size());
        for (ConfiguredItemRule rule : itemRules) {
            ByteBufUtils.writeUTF8String(buffer, rule.getItemId().toString());
            buffer.writeInt(rule.getMetadata());
            writeContribution(buffer, rule.getContribution());
        }
        buffer.writeInt(providerPreviews.size());
        for (ProviderPreviewEntry preview : providerPreviews) {
            ByteBufUtils.writeUTF8String(buffer, preview.getProviderId().toString());
            ByteBufUtils.writeUTF8String(buffer,
                    preview.getTargetItemId().toString());
            // The set is sorted in ascending order, which is what the strict ordering check in
            // fromBytes requires.
            buffer.writeInt(preview.getExcludedMetadata().size());
            for (int metadata : preview.getExcludedMetadata()) {
                buffer.writeInt(metadata);
            }
            writeContribution(buffer, preview.getContribution());
        }
        buffer.writeBoolean(armorProfile.isEnabled());
        buffer.writeInt(armorProfile.getHelmetMaximum());
        buffer.writeDouble(armorProfile.getHelmetRegeneration());
        buffer.writeInt(armorProfile.getChestMaximum());
        buffer.writeDouble(armorProfile.getChestRegeneration());
        buffer.writeInt(armorProfile.getLegsMaximum());
        buffer.writeDouble(armorProfile.getLegsRegeneration());
        buffer.writeInt(armorProfile.getBootsMaximum());
        buffer.writeDouble(armorProfile.getBootsRegeneration());
        buffer.writeInt(generatedWizardryArmorIds.size());
        for (ResourceLocation id : generatedWizardryArmorIds) {
            ByteBufUtils.writeUTF8String(buffer, id.toString());
        }
        buffer.writeDouble(efficiencyScale);
        buffer.writeBoolean(armorEfficiencyProfile.isEnabled());
        buffer.writeDouble(armorEfficiencyProfile.getWizard());
        buffer.writeDouble(armorEfficiencyProfile.getSage());
        buffer.writeDouble(armorEfficiencyProfile.getBattlemage());
        buffer.writeDouble(armorEfficiencyProfile.getWarlock());
        buffer.writeDouble(armorEfficiencyProfile.getSageNonmatchingFullSet());
        // Written last, so readIntegrationRules must stay the final read in fromBytes.
        writeIntegrationRules(buffer, integrationRules);
    }

    /**
     * Returns false at the first failed check. For example, a baseMaximum of 0, a NaN or negative
     * base regeneration, a negative flask size, or an efficiencyScale of 0 each reject the whole
     * message.
     */
    public boolean isValid() {
        // The size bounds also cover a message built from GameplayRules, whose tables never passed
        // through boundedCount.
        if (malformed || revision < 0L || baseMaximum < 1
                || !Double.isFinite(baseRegeneration) || baseRegeneration < 0.0D
                || lockoutTicks < 0L || smallFlask < 0 || mediumFlask < 0 || largeFlask < 0
                || !Double.isFinite(efficiencyScale) || efficiencyScale <= 0.0D
                || spellCosts.size() > MAX_TABLE_ENTRIES
                || itemRules.size() > MAX_TABLE_ENTRIES
                || providerPreviews.size() > MAX_TABLE_ENTRIES
                || generatedWizardryArmorIds.size() > MAX_TABLE_ENTRIES) {
            return false;
        }
        for (double cost : spellCosts.values()) {
            if (!SpellCostCompiler.isSupportedCost(cost)) {
                return false;
            }
        }
        // Previews must be strictly ascending by provider id. Because a compareTo result of zero
        // or more fails, a repeated provider is rejected as well as an out-of-order one.
        ResourceLocation previousProvider = null;
        for (ProviderPreviewEntry preview : providerPreviews) {
            if (preview.getExcludedMetadata().size() > MAX_TABLE_ENTRIES) {
                return false;
            }
            if (previousProvider != null
                    && previousProvider.compareTo(preview.getProviderId()) >= 0) {
                return false;
            }
            previousProvider = preview.getProviderId();
        }
        return true;
    }

    public long getRevision() { return revision; }
    public int getBaseMaximum() { return baseMaximum; }
    public double getBaseRegeneration() { return baseRegeneration; }
    public long getLockoutTicks() { return lockoutTicks; }
    public int getSmallFlask() { return smallFlask; }
    public int getMediumFlask() { return mediumFlask; }
    public int getLargeFlask() { return largeFlask; }
    /**
     * Collection getters return fresh copies, so callers can edit or reorder the result without
     * changing the message.
     */
    public Map<ResourceLocation, Double> getSpellCosts() { return new LinkedHashMap<>(spellCosts); }
    public List<ConfiguredItemRule> getItemRules() { return new ArrayList<>(itemRules); }
    public List<ProviderPreviewEntry> getProviderPreviews() {
        return new ArrayList<>(providerPreviews);
    }
    public WizardryArmorProfile getArmorProfile() { return armorProfile; }
    public List<ResourceLocation> getGeneratedWizardryArmorIds() {
        return new ArrayList<>(generatedWizardryArmorIds);
    }
    public double getEfficiencyScale() { return efficiencyScale; }
    public WizardryArmorEfficiencyProfile getArmorEfficiencyProfile() {
        return armorEfficiencyProfile;
    }
    public WizardryIntegrationRules getIntegrationRules() { return integrationRules; }

    /**
     * The held-wand aggregation travels as one byte holding its enum ordinal, which
     * readIntegrationRules checks against the enum's current value count.
     */
    private static void writeIntegrationRules(ByteBuf buffer, WizardryIntegrationRules rules) {
        buffer.writeLong(rules.getRevision());
        buffer.writeBoolean(rules.isStorageEnabled());
        buffer.writeDouble(rules.getStorageManaIncreasePerLevel());
        buffer.writeBoolean(rules.isCondenserEnabled());
        buffer.writeDouble(rules.getCondenserRegenerationIncreasePerLevel());
        buffer.writeBoolean(rules.isSiphonEnabled());
        buffer.writeInt(rules.getSiphonManaPerLevel());
        buffer.writeByte(rules.getHeldWandAggregation().ordinal());
        buffer.writeBoolean(rules.isMeleeEnabled());
        buffer.writeDouble(rules.getMeleeDamagePerLevel());
        buffer.writeInt(rules.getMeleeManaPerLevel());
        buffer.writeBoolean(rules.isCondensingEnabled());
        buffer.writeDouble(rules.getCondensingRegenerationPerRing());
        buffer.writeBoolean(rules.isSiphoningEnabled());
        buffer.writeDouble(rules.getSiphoningIncrease());
        buffer.writeBoolean(rules.isExtractionEnabled());
        buffer.writeInt(rules.getExtractionMana());
        buffer.writeBoolean(rules.isPerfectionistEnabled());
        buffer.writeDouble(rules.getPerfectionistRefund());
        buffer.writeBoolean(rules.isDemonicSealEnabled());
        buffer.writeInt(rules.getDemonicSealManaPerHunger());
        buffer.writeInt(rules.getDemonicSealMinimumHunger());
        buffer.writeBoolean(rules.isDemonicSealContinuous());
        buffer.writeBoolean(rules.isFontEnabled());
        buffer.writeDouble(rules.getFontRegenerationPerLevel());
        buffer.writeBoolean(rules.isFontLockoutPermission());
        buffer.writeBoolean(rules.isFontContinuousPermission());
    }

    /**
     * The first eight values are read into locals so the aggregation ordinal can be checked before
     * the constructor runs. The remaining values are read inline as constructor arguments, relying
     * on left-to-right evaluation to match the write order.
     */
    private static WizardryIntegrationRules readIntegrationRules(ByteBuf buffer) {
        long integrationRevision = buffer.readLong();
        boolean storageEnabled = buffer.readBoolean();
        double storageIncrease = buffer.readDouble();
        boolean condenserEnabled = buffer.readBoolean();
        double condenserIncrease = buffer.readDouble();
        boolean siphonEnabled = buffer.readBoolean();
        int siphonMana = buffer.readInt();
        // readUnsignedByte yields 0 to 255, so only the upper bound needs checking.
        int aggregationOrdinal = buffer.readUnsignedByte();
        if (aggregationOrdinal
                >= WizardryIntegrationRules.HeldWandAggregation.values().length) {
            throw new IllegalArgumentException("Invalid held-wand aggregation ordinal.");
        }
        return new WizardryIntegrationRules(
                integrationRevision,
                storageEnabled,
                storageIncrease,
                condenserEnabled,
                condenserIncrease,
                siphonEnabled,
                siphonMana,
                WizardryIntegrationRules.HeldWandAggregation.values()[aggregationOrdinal],
                buffer.readBoolean(), buffer.readDouble(), buffer.readInt(),
                buffer.readBoolean(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readInt(), buffer.readBoolean(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readInt(), buffer.readInt(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readBoolean());
    }

    /**
     * Accepts 0 through 4096 inclusive. For example, -1 or 5000 throws, and fromBytes catches the
     * exception and marks the message malformed.
     */
    private static int boundedCount(int count) {
        if (count < 0 || count > MAX_TABLE_ENTRIES) {
            throw new IllegalArgumentException("Packet table count is out of bounds: " + count);
        }
        return count;
    }

    /**
     * The length prefix is a varint of at most two bytes. It is checked to be 1 through 256 before
     * the array is allocated, so an empty identifier or an oversized length claim throws without
     * reading or allocating the bytes.
     */
    private static ResourceLocation readIdentifier(ByteBuf buffer) {
        int byteLength = ByteBufUtils.readVarInt(buffer, 2);
        if (byteLength < 1 || byteLength > MAX_IDENTIFIER_LENGTH) {
            throw new IllegalArgumentException("Registry identifier is too long.");
        }
        byte[] bytes = new byte[byteLength];
        buffer.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Bound the decoded character count as well as the byte length.
        if (value.length() > MAX_IDENTIFIER_LENGTH) {
            throw new IllegalArgumentException("Registry identifier is too long.");
        }
        return new ResourceLocation(value);
    }

    /**
     * Each element map is written as an int count, then one byte per entry holding the element's
     * ordinal, followed by its double value.
     */
    private static void writeContribution(ByteBuf buffer, ManaContribution contribution) {
        buffer.writeInt(contribution.getFlatMaximumMana());
        buffer.writeDouble(contribution.getMaximumManaIncrease());
        buffer.writeDouble(contribution.getMaximumManaReduction());
        buffer.writeDouble(contribution.getFlatRegeneration());
        buffer.writeDouble(contribution.getRegenerationIncrease());
        buffer.writeDouble(contribution.getRegenerationReduction());
        buffer.writeDouble(contribution.getFlatLockoutSeconds());
        buffer.writeDouble(contribution.getLockoutIncrease());
        buffer.writeDouble(contribution.getLockoutReduction());
        buffer.writeDouble(contribution.getGlobalSpellEfficiency());
        buffer.writeInt(contribution.getElementSpellEfficiency().size());
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellEfficiency().entrySet()) {
            buffer.writeByte(entry.getKey().ordinal());
            buffer.writeDouble(entry.getValue());
        }
        buffer.writeDouble(contribution.getGlobalSpellCostMultiplier());
        buffer.writeInt(contribution.getElementSpellCostMultipliers().size());
        for (Map.Entry<Element, Double> entry :
                contribution.getElementSpellCostMultipliers().entrySet()) {
            buffer.writeByte(entry.getKey().ordinal());
            buffer.writeDouble(entry.getValue());
        }
        buffer.writeBoolean(contribution.canRegenerateDuringPostCastLockout());
        buffer.writeBoolean(contribution.canRegenerateDuringContinuousCasting());
    }

    /**
     * Mirrors writeContribution field for field. The builder calls run in chain order, so the
     * reads happen in the same sequence as the writes.
     */
    private static ManaContribution readContribution(ByteBuf buffer) {
        ManaContribution.Builder builder = ManaContribution.builder()
                .flatMaximumMana(buffer.readInt())
                .maximumManaIncrease(buffer.readDouble())
                .maximumManaReduction(buffer.readDouble())
                .flatRegeneration(buffer.readDouble())
                .regenerationIncrease(buffer.readDouble())
                .regenerationReduction(buffer.readDouble())
                .flatLockoutSeconds(buffer.readDouble())
                .lockoutIncrease(buffer.readDouble())
                .lockoutReduction(buffer.readDouble())
                .globalSpellEfficiency(buffer.readDouble());
        // The count can't exceed the number of elements, because each element may appear at most
        // once.
        int elementCount = buffer.readInt();
        if (elementCount < 0 || elementCount > Element.values().length) {
            throw new IllegalArgumentException("Element efficiency count is out of bounds.");
        }
        // The seen array rejects a repeated ordinal: for example, ordinals 1 then 1 throw on the
        // second read. An ordinal at or above the element count also throws.
        boolean[] seen = new boolean[Element.values().length];
        for (int index = 0; index < elementCount; index++) {
            int ordinal = buffer.readUnsignedByte();
            if (ordinal >= seen.length || seen[ordinal]) {
                throw new IllegalArgumentException("Invalid or duplicate element efficiency.");
            }
            seen[ordinal] = true;
            builder.elementSpellEfficiency(Element.values()[ordinal], buffer.readDouble());
        }
        builder.globalSpellCostMultiplier(buffer.readDouble());
        elementCount = buffer.readInt();
        if (elementCount < 0 || elementCount > Element.values().length) {
            throw new IllegalArgumentException("Element cost-multiplier count is out of bounds.");
        }
        // A fresh array for the cost multipliers, so the same element may appear once in each of
        // the two maps.
        seen = new boolean[Element.values().length];
        for (int index = 0; index < elementCount; index++) {
            int ordinal = buffer.readUnsignedByte();
            if (ordinal >= seen.length || seen[ordinal]) {
                throw new IllegalArgumentException("Invalid or duplicate element cost multiplier.");
            }
            seen[ordinal] = true;
            builder.elementSpellCostMultiplier(Element.values()[ordinal], buffer.readDouble());
        }
        return builder
                .regenerateDuringPostCastLockout(buffer.readBoolean())
                .regenerateDuringContinuousCasting(buffer.readBoolean())
                .build();
    }

    /**
     * Drops invalid messages with a warning that names their revision. A valid message is passed,
     * wrapped in a lambda calling proxy.acceptGameplayRules, to the thread listener that
     * FMLCommonHandler returns for this connection's handler.
     */
    public static final class Handler
            implements IMessageHandler<GameplayRulesMessage, IMessage> {
        @Override
        public IMessage onMessage(GameplayRulesMessage message, MessageContext context) {
            if (!message.isValid()) {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "Discarded invalid gameplay-rules packet revision {}.",
                        message.revision);
                // Returning null sends no reply packet.
                return null;
            }

            IThreadListener thread = FMLCommonHandler.instance().getWorldThread(
                    context.netHandler);
            thread.func_152344_a(() -> JustAnotherWizardryManaSystemMod.proxy
                    .acceptGameplayRules(message));
            return null;
        }
    }
}
