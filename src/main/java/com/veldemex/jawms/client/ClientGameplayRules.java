/*
 * Keeps the latest server gameplay-rules message in static fields and exposes it to client code
 * through getters. accept applies a message only if its revision is strictly newer than the stored
 * one. It copies or wraps the incoming collections as unmodifiable, rebuilds a presentation state
 * that holds the flask snapshot and the previews grouped by item id, and finally pushes the flask
 * capacities to WizardryFlaskBridge. On disconnect, clear resets every field to its default, with
 * revision Long.MIN_VALUE so the next server's first message is accepted. Preview lookups narrow
 * from the stack to its item id, then to the entries that apply to its metadata.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;
import com.veldemex.jawms.internal.integration.wizardry.WizardryFlaskBridge;
import com.veldemex.jawms.internal.rules.ConfiguredItemRule;
import com.veldemex.jawms.internal.rules.GameplayRulesMessage;
import com.veldemex.jawms.internal.rules.ProviderPreviewEntry;
import com.veldemex.jawms.internal.rules.WizardryArmorEfficiencyProfile;
import com.veldemex.jawms.internal.rules.WizardryArmorProfile;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/** Client-side read models for server-authoritative gameplay rules/previews. */
public final class ClientGameplayRules {

    /**
     * Long.MIN_VALUE marks that nothing has been accepted yet; any message with a greater revision
     * passes the check in accept.
     */
    private static long revision = Long.MIN_VALUE;
    private static int baseMaximum;
    private static double baseRegeneration;
    private static long lockoutTicks;
    private static int smallFlask;
    private static int mediumFlask;
    private static int largeFlask;
    private static Map<ResourceLocation, Double> spellCosts =
            Collections.emptyMap();
    private static List<ConfiguredItemRule> itemRules =
            Collections.emptyList();
    private static WizardryArmorProfile armorProfile =
            WizardryArmorProfile.DEFAULT;
    private static Set<ResourceLocation> generatedWizardryArmorIds =
            Collections.emptySet();
    private static double efficiencyScale;
    private static WizardryArmorEfficiencyProfile armorEfficiencyProfile =
            WizardryArmorEfficiencyProfile.DEFAULT;
    private static WizardryIntegrationRules integrationRules =
            WizardryIntegrationRules.defaults(0L);
    /**
     * The flask snapshot and the preview map sit in one object replaced by a single volatile
     * write, so a reader always gets both from the same message.
     */
    private static volatile PresentationState presentation =
            PresentationState.unavailable();

    public static void accept(GameplayRulesMessage message) {

        // Equal or older revisions are dropped: with 5 stored, an incoming 5 or 4 is ignored and 6
        // is applied.
        if (message.getRevision() <= revision) {
            return;
        }

        revision = message.getRevision();
        baseMaximum = message.getBaseMaximum();
        baseRegeneration = message.getBaseRegeneration();
        lockoutTicks = message.getLockoutTicks();
        smallFlask = message.getSmallFlask();
        mediumFlask = message.getMediumFlask();
        largeFlask = message.getLargeFlask();
        // Copies the entries into a new LinkedHashMap, keeping the message's order and detaching
        // the cache from later changes to the message's map.
        spellCosts =
                Collections.unmodifiableMap(new LinkedHashMap<>(
                        message.getSpellCosts()));
        // Only wrapped here, not copied, unlike the spell costs and the armor ids.
        itemRules =
                Collections.unmodifiableList(message.getItemRules());
        armorProfile = message.getArmorProfile();
        generatedWizardryArmorIds =
                Collections.unmodifiableSet(new LinkedHashSet<>(
                        message.getGeneratedWizardryArmorIds()));
        efficiencyScale = message.getEfficiencyScale();
        armorEfficiencyProfile =
                message.getArmorEfficiencyProfile();
        integrationRules = message.getIntegrationRules();
        // Built from the flask fields just assigned, and tagged with the same revision so the
        // flask snapshot matches the rules.
        presentation = PresentationState.available(
                ConfiguredFlaskSnapshot.available(
                        smallFlask,
                        mediumFlask,
                        largeFlask,
                        revision),
                message.getProviderPreviews());
        // Runs last, after every cached field has been updated from this message.
        WizardryFlaskBridge.refreshCapacities(
                smallFlask,
                mediumFlask,
                largeFlask);
    }

    public static long getRevision() {

        return revision;
    }

    public static int getBaseMaximum() {

        return baseMaximum;
    }

    public static double getBaseRegeneration() {

        return baseRegeneration;
    }

    public static long getLockoutTicks() {

        return lockoutTicks;
    }

    public static int getSmallFlask() {
        return smallFlask;
    }

    public static int getMediumFlask() {
        return mediumFlask;
    }

    public static int getLargeFlask() {
        return largeFlask;
    }

    public static ConfiguredFlaskSnapshot getConfiguredFlaskSnapshot() {
        return presentation.configuredFlasks;
    }

    /** Returns the synchronized provider previews applying to the stack's item and metadata. */
    public static List<ProviderPreviewEntry> getProviderPreviews(
            ItemStack stack) {
        // A null or empty stack, or an item with no registry name, gets an empty list without a
        // lookup.
        if (stack == null
                || stack.func_190926_b()
                || stack.func_77973_b().getRegistryName() == null) {
            return Collections.emptyList();
        }
        return getProviderPreviews(
                stack.func_77973_b().getRegistryName(),
                stack.func_77960_j());
    }

    /**
     * Copies lazily. If every preview applies, the shared per-item list is returned without
     * allocating. At the first preview that does not apply, the earlier entries are copied, and
     * later applying entries are appended. Example: for A, B, C where only B fails, the copy
     * starts as [A] at index 1, then C is added, giving [A, C].
     */
    static List<ProviderPreviewEntry> getProviderPreviews(
            ResourceLocation itemId,
            int metadata) {
        // Fetched once, so the whole loop works on one presentation's list even if accept replaces
        // it meanwhile.
        List<ProviderPreviewEntry> itemPreviews = getProviderPreviews(itemId);
        List<ProviderPreviewEntry> applicable = null;
        for (int index = 0; index < itemPreviews.size(); index++) {
            ProviderPreviewEntry preview = itemPreviews.get(index);
            if (!preview.appliesToMetadata(metadata)) {
                if (applicable == null) {
                    applicable = new ArrayList<>(
                            itemPreviews.subList(0, index));
                }
                continue;
            }
            if (applicable != null) {
                applicable.add(preview);
            }
        }
        return applicable == null
                ? itemPreviews
                : Collections.unmodifiableList(applicable);
    }

    static List<ProviderPreviewEntry> getProviderPreviews(
            ResourceLocation itemId) {
        if (itemId == null) {
            return Collections.emptyList();
        }
        // Reads the volatile field once per call, and the map's lists are already unmodifiable, so
        // this result can be returned as is.
        List<ProviderPreviewEntry> previews =
                presentation.previewsByItem.get(itemId);
        return previews == null
                ? Collections.<ProviderPreviewEntry>emptyList()
                : previews;
    }

    public static Map<ResourceLocation, Double> getSpellCosts() {

        return spellCosts;
    }

    /** Returns the synchronized server-configured cost for an exact spell. */
    public static double getSpellCost(
            ResourceLocation spellId,
            double fallback) {

        if (spellId == null) {
            return fallback;
        }
        // Only an exact id match counts; any spell absent from the synchronized map gets the
        // caller's fallback.
        Double configured = spellCosts.get(spellId);
        return configured == null
                ? fallback
                : configured;
    }

    public static List<ConfiguredItemRule> getItemRules() {

        return itemRules;
    }

    /** Returns the synchronized Wizardry armor profile. */
    public static WizardryArmorProfile getArmorProfile() {

        return armorProfile;
    }

    public static double getEfficiencyScale() {

        return efficiencyScale;
    }

    /** Returns the synchronized Wizardry armor efficiency profile. */
    public static WizardryArmorEfficiencyProfile
            getArmorEfficiencyProfile() {

        return armorEfficiencyProfile;
    }

    public static WizardryIntegrationRules getIntegrationRules() {
        return integrationRules;
    }

    /** Returns whether Jawms generated the supplied Wizardry armor item. */
    public static boolean isGeneratedWizardryArmor(ItemStack stack) {
        // Uses the same null, empty and registry-name checks as the preview lookup before testing
        // set membership.
        return stack != null
                && !stack.func_190926_b()
                && stack.func_77973_b().getRegistryName() != null
                && generatedWizardryArmorIds
                .contains(stack.func_77973_b().getRegistryName());
    }

    @SubscribeEvent
    public void disconnected(
            FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {

        clear();
    }

    /**
     * Resets every field to the value it starts with, including the Long.MIN_VALUE revision, so
     * the next accept from any server is applied.
     */
    static void clear() {

        revision = Long.MIN_VALUE;
        baseMaximum = 0;
        baseRegeneration = 0.0D;
        lockoutTicks = 0L;
        smallFlask = 0;
        mediumFlask = 0;
        largeFlask = 0;
        spellCosts = Collections.emptyMap();
        itemRules = Collections.emptyList();
        armorProfile = WizardryArmorProfile.DEFAULT;
        generatedWizardryArmorIds = Collections.emptySet();
        efficiencyScale = 0.0D;
        armorEfficiencyProfile =
                WizardryArmorEfficiencyProfile.DEFAULT;
        integrationRules = WizardryIntegrationRules.defaults(0L);
        // Swaps in an unavailable flask snapshot and an empty preview map with one write.
        presentation = PresentationState.unavailable();
    }

    /**
     * Pairs the flask snapshot with the previews indexed by target item id, so both are published
     * together through the volatile field.
     */
    private static final class PresentationState {

        private final ConfiguredFlaskSnapshot configuredFlasks;
        private final Map<ResourceLocation, List<ProviderPreviewEntry>>
                previewsByItem;

        private PresentationState(
                ConfiguredFlaskSnapshot configuredFlasks,
                Map<ResourceLocation, List<ProviderPreviewEntry>>
                        previewsByItem) {
            this.configuredFlasks = configuredFlasks;
            this.previewsByItem = previewsByItem;
        }

        private static PresentationState unavailable() {
            return new PresentationState(
                    ConfiguredFlaskSnapshot.unavailable(),
                    Collections.<ResourceLocation,
                            List<ProviderPreviewEntry>>emptyMap());
        }

        private static PresentationState available(
                ConfiguredFlaskSnapshot configuredFlasks,
                List<ProviderPreviewEntry> previews) {
            // Groups previews by target item id. Items keep the order in which they first appear,
            // and each item's list keeps the message's order.
            Map<ResourceLocation, List<ProviderPreviewEntry>> mutable =
                    new LinkedHashMap<>();
            for (ProviderPreviewEntry preview : previews) {
                List<ProviderPreviewEntry> itemPreviews =
                        mutable.get(preview.getTargetItemId());
                if (itemPreviews == null) {
                    itemPreviews = new ArrayList<>();
                    mutable.put(
                            preview.getTargetItemId(),
                            itemPreviews);
                }
                itemPreviews.add(preview);
            }
            // A second pass wraps each list as unmodifiable, because lists being filled in the
            // first pass still have to accept new entries.
            Map<ResourceLocation, List<ProviderPreviewEntry>> immutable =
                    new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation,
                    List<ProviderPreviewEntry>> entry : mutable.entrySet()) {
                immutable.put(
                        entry.getKey(),
                        Collections.unmodifiableList(entry.getValue()));
            }
            return new PresentationState(
                    configuredFlasks,
                    Collections.unmodifiableMap(immutable));
        }
    }
}
