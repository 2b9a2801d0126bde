/*
 * Holds one immutable snapshot of gameplay settings: base maximum and regeneration, regeneration
 * lockout, cost formula, flask values, per-spell cost overrides, item rules, armour and
 * integration profiles, disabled provider ids and provider previews. Each shorter constructor
 * fills in defaults and delegates down the chain to the full constructor. The full constructor
 * validates the numbers, derives the lockout in ticks, copies the collections into unmodifiable
 * views and scans the item registry for Wizardry armour ids. The with methods return a new
 * instance instead of changing this one, so every build reruns that validation and scan.
 */
package com.veldemex.jawms.internal.rules;

import electroblob.wizardry.item.ItemWizardArmour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Immutable globally authoritative gameplay rules. */
public final class GameplayRules {

    public static final int DEFAULT_BASE_MAXIMUM = 60;
    public static final double DEFAULT_BASE_REGENERATION = 2.4D;
    public static final double DEFAULT_LOCKOUT_SECONDS = 2.0D;
    public static final double DEFAULT_EFFICIENCY_SCALE = 100.0D;
    /**
     * Stored as a plain string; this class never parses or evaluates it.
     */
    public static final String DEFAULT_COST_FORMULA = "min(original_cost, tier * 25)";
    public static final int DEFAULT_SMALL_FLASK = 20;
    public static final int DEFAULT_MEDIUM_FLASK = 50;
    public static final int DEFAULT_LARGE_FLASK = 100;

    private final long revision;
    private final int baseMaximum;
    private final double baseRegeneration;
    private final double regenerationLockoutSeconds;
    /**
     * Always derived from regenerationLockoutSeconds by secondsToTicks, so the two values cannot
     * disagree.
     */
    private final long regenerationLockoutTicks;
    private final String costFormula;
    private final int smallFlask;
    private final int mediumFlask;
    private final int largeFlask;
    private final Map<ResourceLocation, Double> spellCosts;
    private final List<ConfiguredItemRule> configuredItemRules;
    private final WizardryArmorProfile armorProfile;
    /**
     * Filled once per instance by discoverWizardryArmorIds, so items registered after construction
     * are not included.
     */
    private final Set<ResourceLocation> generatedWizardryArmorIds;
    private final Set<ResourceLocation> disabledProviderIds;
    private final double efficiencyScale;
    private final WizardryArmorEfficiencyProfile armorEfficiencyProfile;
    private final WizardryIntegrationRules wizardryIntegrationRules;
    private final List<ProviderPreviewEntry> providerPreviews;

    /** Compatibility constructor using an already normalized tick count. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            long regenerationLockoutTicks, String costFormula, int smallFlask, int mediumFlask,
            int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile) {
        // Ticks are turned back into seconds, and the full constructor rounds them up to ticks
        // again; for example, 40 ticks becomes 2.0 seconds and then 40 ticks. Negative tick counts
        // become negative seconds and are rejected there.
        this(revision, baseMaximum, baseRegeneration, regenerationLockoutTicks / 20.0D,
                costFormula, smallFlask, mediumFlask, largeFlask, spellCosts,
                configuredItemRules, armorProfile, java.util.Collections.<ResourceLocation>emptySet());
    }

    /** Compatibility constructor using seconds. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            double regenerationLockoutSeconds, String costFormula, int smallFlask,
            int mediumFlask, int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile) {
        this(revision, baseMaximum, baseRegeneration, regenerationLockoutSeconds, costFormula,
                smallFlask, mediumFlask, largeFlask, spellCosts, configuredItemRules,
                armorProfile, java.util.Collections.<ResourceLocation>emptySet());
    }

    /** Compatibility constructor using the default efficiency scale and armour efficiency profile. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            double regenerationLockoutSeconds, String costFormula, int smallFlask,
            int mediumFlask, int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile, Set<ResourceLocation> disabledProviderIds) {
        this(revision, baseMaximum, baseRegeneration, regenerationLockoutSeconds, costFormula,
                smallFlask, mediumFlask, largeFlask, spellCosts, configuredItemRules,
                armorProfile, disabledProviderIds, DEFAULT_EFFICIENCY_SCALE,
                WizardryArmorEfficiencyProfile.DEFAULT);
    }

    /** Compatibility constructor using default Wizardry integration rules. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            double regenerationLockoutSeconds, String costFormula, int smallFlask,
            int mediumFlask, int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile, Set<ResourceLocation> disabledProviderIds,
            double efficiencyScale, WizardryArmorEfficiencyProfile armorEfficiencyProfile) {
        // The integration rules come from WizardryIntegrationRules.defaults called with 0L.
        this(revision, baseMaximum, baseRegeneration, regenerationLockoutSeconds, costFormula,
                smallFlask, mediumFlask, largeFlask, spellCosts, configuredItemRules,
                armorProfile, disabledProviderIds, efficiencyScale, armorEfficiencyProfile,
                WizardryIntegrationRules.defaults(0L));
    }

    /** Compatibility constructor with no provider previews. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            double regenerationLockoutSeconds, String costFormula, int smallFlask,
            int mediumFlask, int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile, Set<ResourceLocation> disabledProviderIds,
            double efficiencyScale, WizardryArmorEfficiencyProfile armorEfficiencyProfile,
            WizardryIntegrationRules wizardryIntegrationRules) {
        this(revision, baseMaximum, baseRegeneration, regenerationLockoutSeconds, costFormula,
                smallFlask, mediumFlask, largeFlask, spellCosts, configuredItemRules,
                armorProfile, disabledProviderIds, efficiencyScale, armorEfficiencyProfile,
                wizardryIntegrationRules, java.util.Collections.<ProviderPreviewEntry>emptyList());
    }

    /** Builds validated immutable global gameplay rules. */
    public GameplayRules(long revision, int baseMaximum, double baseRegeneration,
            double regenerationLockoutSeconds, String costFormula, int smallFlask,
            int mediumFlask, int largeFlask, Map<ResourceLocation, Double> spellCosts,
            List<ConfiguredItemRule> configuredItemRules,
            WizardryArmorProfile armorProfile, Set<ResourceLocation> disabledProviderIds,
            double efficiencyScale, WizardryArmorEfficiencyProfile armorEfficiencyProfile,
            WizardryIntegrationRules wizardryIntegrationRules,
            List<ProviderPreviewEntry> providerPreviews) {
        // All checks run before any field is assigned, so invalid input throws without building
        // anything.
        if (revision < 0) {
            throw new IllegalArgumentException("Revision must be non-negative.");
        }
        if (baseMaximum < 1) {
            throw new IllegalArgumentException("Base maximum must be positive.");
        }
        // Double.isFinite rejects NaN and both infinities, which plain range comparisons would let
        // through.
        if (!Double.isFinite(baseRegeneration) || baseRegeneration < 0.0D) {
            throw new IllegalArgumentException(
                    "Base regeneration must be finite and non-negative.");
        }
        if (!Double.isFinite(regenerationLockoutSeconds) || regenerationLockoutSeconds < 0.0D) {
            throw new IllegalArgumentException(
                    "Lockout seconds must be finite and non-negative.");
        }
        if (smallFlask < 0 || mediumFlask < 0 || largeFlask < 0) {
            throw new IllegalArgumentException("Flask values must be non-negative.");
        }
        // Unlike the other numbers, zero is rejected here, so the scale is strictly positive.
        if (!Double.isFinite(efficiencyScale) || efficiencyScale <= 0.0D) {
            throw new IllegalArgumentException("Efficiency scale must be finite and positive.");
        }
        this.revision = revision;
        this.baseMaximum = baseMaximum;
        this.baseRegeneration = baseRegeneration;
        this.regenerationLockoutSeconds = regenerationLockoutSeconds;
        // Ceiling rounding means a lockout of 2.4 seconds becomes 48 ticks, and 0.01 seconds
        // becomes 1 tick instead of 0.
        this.regenerationLockoutTicks = secondsToTicks(regenerationLockoutSeconds);
        this.costFormula = costFormula;
        this.smallFlask = smallFlask;
        this.mediumFlask = mediumFlask;
        this.largeFlask = largeFlask;
        // The map is copied in insertion order, so later changes to the caller's map do not reach
        // this instance; a null map throws NullPointerException from the LinkedHashMap
        // constructor.
        this.spellCosts = Collections.unmodifiableMap(new LinkedHashMap<ResourceLocation, Double>(spellCosts));
        // Copying the list keeps the caller's order, which findConfiguredItemRule relies on when
        // it picks a rule.
        this.configuredItemRules = Collections.unmodifiableList(
                new ArrayList<ConfiguredItemRule>(configuredItemRules));
        this.armorProfile = armorProfile;
        this.generatedWizardryArmorIds =
                Collections.unmodifiableSet(discoverWizardryArmorIds());
        this.disabledProviderIds =
                Collections.unmodifiableSet(new LinkedHashSet<ResourceLocation>(disabledProviderIds));
        this.efficiencyScale = efficiencyScale;
        this.armorEfficiencyProfile = armorEfficiencyProfile;
        // These two are checked explicitly because nothing else here would reject a null value for
        // them.
        if (wizardryIntegrationRules == null) throw new NullPointerException("wizardryIntegrationRules");
        this.wizardryIntegrationRules = wizardryIntegrationRules;
        if (providerPreviews == null) throw new NullPointerException("providerPreviews");
        this.providerPreviews = Collections.unmodifiableList(
                new ArrayList<ProviderPreviewEntry>(providerPreviews));
    }

    /** Returns a first-run instance using the default values. */
    public static GameplayRules initialDefaults() {
        // secondsToTicks returns a long, so this call picks the tick-count constructor: 2.0
        // seconds becomes 40 ticks, then 2.0 seconds again, with no disabled providers and the
        // default efficiency settings.
        return new GameplayRules(0L, DEFAULT_BASE_MAXIMUM, DEFAULT_BASE_REGENERATION,
                secondsToTicks(DEFAULT_LOCKOUT_SECONDS), DEFAULT_COST_FORMULA,
                DEFAULT_SMALL_FLASK, DEFAULT_MEDIUM_FLASK, DEFAULT_LARGE_FLASK,
                Collections.<ResourceLocation, Double>emptyMap(),
                Collections.<ConfiguredItemRule>emptyList(),
                WizardryArmorProfile.DEFAULT);
    }

    public long getRevision() { return revision; }
    public int getBaseMaximum() { return baseMaximum; }
    public double getBaseRegeneration() { return baseRegeneration; }
    public long getRegenerationLockoutTicks() { return regenerationLockoutTicks; }
    public double getRegenerationLockoutSeconds() { return regenerationLockoutSeconds; }
    public String getCostFormula() { return costFormula; }
    public int getSmallFlask() { return smallFlask; }
    public int getMediumFlask() { return mediumFlask; }
    public int getLargeFlask() { return largeFlask; }
    public Map<ResourceLocation, Double> getSpellCosts() { return spellCosts; }
    /**
     * A configured override wins; with no entry the caller's cost is returned unchanged, for
     * example an original cost of 30 stays 30. A null spellId finds no entry, so it also returns
     * originalCost.
     */
    public double getSpellCost(ResourceLocation spellId, double originalCost) {
        Double configured = spellCosts.get(spellId);
        return configured == null ? originalCost : configured.doubleValue();
    }
    public List<ConfiguredItemRule> getConfiguredItemRules() { return configuredItemRules; }

    /**
     * Among the rules whose matches call accepts the stack, the first one whose metadata equals
     * the stack's func_77960_j value is returned at once. Otherwise wildcard is overwritten on
     * every match, so the last matching rule wins. Example: rule A matches with metadata 0 and
     * rule B matches with metadata 3; a stack value of 3 returns B, and a value of 5 also returns
     * B. If no rule matches, the result is null.
     */
    public ConfiguredItemRule findConfiguredItemRule(ItemStack stack) {
        ConfiguredItemRule wildcard = null;
        for (ConfiguredItemRule rule : configuredItemRules) {
            if (!rule.matches(stack)) continue;
            if (rule.getMetadata() == stack.func_77960_j()) return rule;
            wildcard = rule;
        }
        return wildcard;
    }

    public WizardryArmorProfile getArmorProfile() { return armorProfile; }
    public Set<ResourceLocation> getGeneratedWizardryArmorIds() {
        return generatedWizardryArmorIds;
    }
    public Set<ResourceLocation> getDisabledProviderIds() { return disabledProviderIds; }
    public boolean isProviderDisabled(ResourceLocation providerId) {
        return disabledProviderIds.contains(providerId);
    }
    public double getEfficiencyScale() { return efficiencyScale; }
    public WizardryArmorEfficiencyProfile getArmorEfficiencyProfile() { return armorEfficiencyProfile; }
    public WizardryIntegrationRules getWizardryIntegrationRules() { return wizardryIntegrationRules; }
    public List<ProviderPreviewEntry> getProviderPreviews() { return providerPreviews; }

    /**
     * Keeps the current revision and rebuilds through the full constructor, so the armour scan
     * runs again. A null replacement throws NullPointerException.
     */
    public GameplayRules withWizardryIntegrationRules(WizardryIntegrationRules replacement) {
        return new GameplayRules(revision, baseMaximum, baseRegeneration,
                regenerationLockoutSeconds, costFormula, smallFlask, mediumFlask, largeFlask,
                spellCosts, configuredItemRules, armorProfile, disabledProviderIds,
                efficiencyScale, armorEfficiencyProfile, replacement, providerPreviews);
    }

    /**
     * The new revision and previews are validated and copied like any other constructor input, so
     * a negative revision or a null list throws.
     */
    public GameplayRules withRevisionAndProviderPreviews(long replacementRevision,
            List<ProviderPreviewEntry> replacementPreviews) {
        return new GameplayRules(replacementRevision, baseMaximum, baseRegeneration,
                regenerationLockoutSeconds, costFormula, smallFlask, mediumFlask, largeFlask,
                spellCosts, configuredItemRules, armorProfile, disabledProviderIds,
                efficiencyScale, armorEfficiencyProfile, wizardryIntegrationRules,
                replacementPreviews);
    }

    /** Checks whether the stack's item is one of the discovered Wizardry armour items. */
    public boolean hasGeneratedWizardryArmor(ItemStack stack) {
        // Returns false for a null stack, for one whose func_190926_b is true, or for an item with
        // no registry name; it returns true only when that name is in the discovered set.
        return stack != null && !stack.func_190926_b() && stack.func_77973_b().getRegistryName() != null
                && generatedWizardryArmorIds.contains(stack.func_77973_b().getRegistryName());
    }

    /**
     * Iterates every Item in Item.field_150901_e and keeps the ids of ItemWizardArmour items whose
     * func_110624_b value equals "ebwizardry". The LinkedHashSet keeps registry order and drops
     * duplicates.
     */
    private static Set<ResourceLocation> discoverWizardryArmorIds() {
        Set<ResourceLocation> ids = new LinkedHashSet<ResourceLocation>();
        for (Item item : Item.field_150901_e) {
            ResourceLocation id = item.getRegistryName();
            if (item instanceof ItemWizardArmour && id != null
                    && "ebwizardry".equals(id.func_110624_b())) ids.add(id);
        }
        return ids;
    }

    /** Converts a non-negative seconds value with ceiling semantics. */
    public static long secondsToTicks(double seconds) {
        // These are the same checks the full constructor applies, so this method can be called on
        // its own, as initialDefaults does.
        if (!Double.isFinite(seconds) || seconds < 0.0D) {
            throw new IllegalArgumentException(
                    "Lockout seconds must be finite and non-negative.");
        }
        // Zero returns 0 directly instead of going through the multiplication.
        if (seconds == 0.0D) return 0L;
        // There are twenty ticks per second, and the result is rounded up: 2.4 seconds gives 48
        // ticks and 0.01 seconds gives 1 tick.
        double ticks = Math.ceil(seconds * 20.0D);
        // A very large finite input can make seconds times 20 overflow to infinity, or give a
        // value beyond the long range; both cases clamp to Long.MAX_VALUE instead of wrapping.
        if (!Double.isFinite(ticks) || ticks >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return (long) ticks;
    }

}
