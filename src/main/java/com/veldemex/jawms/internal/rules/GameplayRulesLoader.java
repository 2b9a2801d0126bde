/*
 * Reads the gameplay configuration file into a GameplayRules value. load creates any missing key
 * with its default through the string helper, validates each scalar field, and keeps the matching
 * value from the previous rules, with a warning, when a field is invalid. List fields (spell
 * overrides, item modifier rules, disabled provider ids) are parsed entry by entry, and a bad or
 * duplicate entry is dropped with a warning instead of falling back. The formula, overrides and
 * spell definitions go to SpellCostCompiler, and the file is written back only when reading it
 * added or changed properties.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.api.ManaContribution;

import electroblob.wizardry.constants.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/** Parses and validates all JAWMS gameplay configuration fields. */
public final class GameplayRulesLoader {
    /**
     * Configuration category names. ARMOR and EFFICIENCY also prefix the dotted paths used in
     * warning messages, such as "wizardry_armor_defaults.helmetMaximum".
     */
    private static final String MANA = "mana";
    private static final String SPELLS = "spells";
    private static final String EFFICIENCY = "spell_efficiency";
    private static final String FLASKS = "flasks";
    private static final String ITEMS = "item_modifiers";
    private static final String ARMOR = "wizardry_armor_defaults";
    private static final String PROVIDERS = "modifier_providers";

    /**
     * Only static helpers live here, so the class cannot be instantiated from outside.
     */
    private GameplayRulesLoader() {}

    /** Falls back to the matching value of {@code previous} for any invalid field. */
    public static GameplayRules load(File file, GameplayRules previous, long revision,
            List<SpellCostCompiler.SpellDefinition> spells, Consumer<String> warning) {
        // load must run before any get call so stored values override the defaults passed to get.
        // A get for an absent key adds it, which is what later makes hasChanged true.
        Configuration source = new Configuration(file);
        source.load();
        // Range is 1 through Integer.MAX_VALUE. For example, "0" parses but fails the check in
        // positiveInt, and "2147483648" overflows Integer.parseInt; both keep
        // previous.getBaseMaximum().
        int baseMaximum = positiveInt(string(source, MANA, "baseMaximum", "60",
                "Base player mana before equipped modifiers. Range: 1 through 2147483647."),
                previous.getBaseMaximum(), MANA + ".baseMaximum", warning);
        double baseRegeneration = nonNegativeDouble(string(source, MANA, "baseRegeneration", "2.4",
                "Base mana regenerated per second before equipped modifiers."), previous.getBaseRegeneration(),
                MANA + ".baseRegeneration", warning);
        // Zero is accepted here. Only negative, non-numeric, NaN or infinite text falls back to
        // the previous value.
        double lockoutSeconds = nonNegativeDouble(string(source, MANA, "regenerationLockoutSeconds", "2.0",
                "Seconds regeneration remains paused after a successful survival wand cast. Zero disables post-cast lockout."),
                previous.getRegenerationLockoutSeconds(), MANA + ".regenerationLockoutSeconds", warning);
        // The formula is only trimmed here. Its syntax is checked when SpellCostCompiler.compile
        // receives it together with the warning consumer.
        String formula = string(source, SPELLS, "formula", "min(original_cost, tier * 25)",
                "Spell cost expression. Variables: original_cost and tier. Per-spell overrides win.").trim();
        // The default is an empty list, so a fresh file has no overrides. An invalid line is
        // dropped rather than replaced by an earlier value.
        Map<ResourceLocation, Integer> overrides = parseOverrides(source.get(SPELLS, "overrides", new String[0],
                "One per line: namespace:spell=non-negative-whole-cost").getStringList(), warning);
        // Flask budgets accept zero. A negative or unparseable value keeps the previous budget.
        int smallFlask = nonNegativeInt(string(source, FLASKS, "small", "20",
                "Small mana flask restoration budget."), previous.getSmallFlask(), FLASKS + ".small", warning);
        int mediumFlask = nonNegativeInt(string(source, FLASKS, "medium", "50",
                "Medium mana flask restoration budget."), previous.getMediumFlask(), FLASKS + ".medium", warning);
        int largeFlask = nonNegativeInt(string(source, FLASKS, "large", "100",
                "Large mana flask restoration budget."), previous.getLargeFlask(), FLASKS + ".large", warning);
        List<ConfiguredItemRule> items = parseItemRules(source.get(ITEMS, "rules", new String[0],
                "One per line: namespace:item[@metadata-or-*]=field:value;field:value. Fields: "
                + "flat_maximum, maximum_increase, maximum_reduction, flat_regeneration, "
                + "regeneration_increase, regeneration_reduction, flat_lockout, lockout_increase, "
                + "lockout_reduction, global_efficiency, efficiency_<element>, global_cost_multiplier, "
                + "cost_multiplier_<element>, regenerate_during_lockout, regenerate_during_continuous. "
                + "Legacy maximum,flat_regeneration,signed_regeneration_percent is migrated.").getStringList(), warning);
        // The armor slot defaults are read from their own category, and each field falls back
        // separately to the previous profile.
        WizardryArmorProfile armor = loadArmorProfile(source, previous.getArmorProfile(), warning);
        // The scale must be strictly positive, so "0" keeps the previous scale. By the stored
        // comment's formula, K 100 with 20 points gives 100 / 120, about 0.83.
        double scale = positiveDouble(string(source, EFFICIENCY, "scale", "100.0",
                "Positive diminishing-returns scale K. Cost multiplier is K / (K + efficiency points)."),
                previous.getEfficiencyScale(), EFFICIENCY + ".scale", warning);
        WizardryArmorEfficiencyProfile wizardryArmor =
                loadArmorEfficiencyProfile(source, previous.getArmorEfficiencyProfile(), warning);
        Set<ResourceLocation> disabledProviders = parseProviderIds(source.get(PROVIDERS, "disabledProviderIds",
                new String[0], "Globally unique namespace:path IDs of addon modifier providers to disable.")
                .getStringList(), warning);
        // Compilation runs after the formula and overrides are read. Its warnings go to the same
        // consumer as the parsing warnings.
        Map<ResourceLocation, Double> compiled = SpellCostCompiler.compile(formula, overrides, spells, warning);
        // Saving comes after every get call, so each default added during this load is persisted.
        // A file that already had all keys is not rewritten.
        if (source.hasChanged()) source.save();
        // The revision is passed through unchanged; only the parsed fields depend on the file.
        return new GameplayRules(revision, baseMaximum, baseRegeneration, lockoutSeconds, formula, smallFlask, mediumFlask,
                largeFlask, compiled, items, armor, disabledProviders, scale, wizardryArmor);
    }

    /**
     * The enabled flag defaults to WizardryArmorEfficiencyProfile.DEFAULT. Each per-set point
     * value must be a finite non-negative number, or the previous profile's value is kept with a
     * warning.
     */
    private static WizardryArmorEfficiencyProfile loadArmorEfficiencyProfile(Configuration source,
            WizardryArmorEfficiencyProfile previous, Consumer<String> warning) {
        boolean enabled = booleanValue(string(source, EFFICIENCY, "wizardryArmorEnabled",
                Boolean.toString(WizardryArmorEfficiencyProfile.DEFAULT.isEnabled()),
                "Replace Electroblob Wizardry armor spell-cost reductions with JAWMS efficiency points."),
                previous.isEnabled(), EFFICIENCY + ".wizardryArmorEnabled", warning);
        return new WizardryArmorEfficiencyProfile(enabled,
                nonNegativeDouble(string(source, EFFICIENCY, "wizardPoints", "10",
                        "Efficiency points per matching Wizard armor piece."), previous.getWizard(),
                        EFFICIENCY + ".wizardPoints", warning),
                nonNegativeDouble(string(source, EFFICIENCY, "sagePoints", "20",
                        "Efficiency points per matching Sage armor piece."), previous.getSage(),
                        EFFICIENCY + ".sagePoints", warning),
                nonNegativeDouble(string(source, EFFICIENCY, "battlemagePoints", "5",
                        "Efficiency points per matching Battlemage armor piece."), previous.getBattlemage(),
                        EFFICIENCY + ".battlemagePoints", warning),
                nonNegativeDouble(string(source, EFFICIENCY, "warlockPoints", "10",
                        "Efficiency points per matching Warlock armor piece."), previous.getWarlock(),
                        EFFICIENCY + ".warlockPoints", warning),
                nonNegativeDouble(string(source, EFFICIENCY, "sageFullSetNonmatchingPoints", "20",
                        "Global-equivalent efficiency awarded once by a charged full Sage set for nonmatching elements."),
                        previous.getSageNonmatchingFullSet(), EFFICIENCY + ".sageFullSetNonmatchingPoints", warning));
    }

    /**
     * Collects provider ids in file order. Blank lines are skipped, each entry must be a full
     * namespace:path id, and a repeated id keeps its first occurrence and warns.
     */
    private static Set<ResourceLocation> parseProviderIds(String[] entries, Consumer<String> warning) {
        Set<ResourceLocation> identifiers = new LinkedHashSet<>();
        for (String raw : entries) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            try {
                ResourceLocation identifier = fullIdentifier(entry);
                // Set.add returns false for an id already present. Ids are compared after
                // ResourceLocation construction, not as raw text.
                if (!identifiers.add(identifier)) warning.accept("Ignored duplicate modifier_providers.disabledProviderIds entry '"
                        + identifier + "'.");
            } catch (RuntimeException exception) {
                // The warning quotes the untrimmed raw line, so stray whitespace stays visible to
                // the user.
                warning.accept("Ignored invalid modifier_providers.disabledProviderIds entry '" + raw + "': "
                        + exception.getMessage());
            }
        }
        return identifiers;
    }

    private static WizardryArmorProfile loadArmorProfile(Configuration source, WizardryArmorProfile previous,
            Consumer<String> warning) {
        Property enabledProperty;
        // An existing key is read straight from the category, so its stored text goes through
        // booleanValue. Otherwise a boolean property is created with the profile default and its
        // comment.
        if (source.hasKey(ARMOR, "enabled")) enabledProperty = source.getCategory(ARMOR).get("enabled");
        else enabledProperty = source.get(ARMOR, "enabled", WizardryArmorProfile.DEFAULT.isEnabled(),
                "Apply the slot defaults to Electroblob's Wizardry ItemWizardArmour entries.");
        // Text such as "yes" is not accepted; previous.isEnabled() is kept and a warning is sent.
        boolean enabled = booleanValue(enabledProperty.getString(), previous.isEnabled(), ARMOR + ".enabled", warning);
        // Slot values are signed with no range limit. For example, helmetMaximum "-5" lowers
        // maximum mana, and only unparseable, non-finite or out-of-int-range text falls back.
        return new WizardryArmorProfile(enabled,
                signedInt(source, "helmetMaximum", 10, previous.getHelmetMaximum(), warning),
                signedDouble(source, "helmetFlatRegeneration", 0.4, previous.getHelmetRegeneration(), warning),
                signedInt(source, "chestMaximum", 10, previous.getChestMaximum(), warning),
                signedDouble(source, "chestFlatRegeneration", 0.4, previous.getChestRegeneration(), warning),
                signedInt(source, "legsMaximum", 10, previous.getLegsMaximum(), warning),
                signedDouble(source, "legsFlatRegeneration", 0.4, previous.getLegsRegeneration(), warning),
                signedInt(source, "bootsMaximum", 10, previous.getBootsMaximum(), warning),
                signedDouble(source, "bootsFlatRegeneration", 0.4, previous.getBootsRegeneration(), warning));
    }

    /**
     * Comparison is case-insensitive after trimming, so " TRUE " gives true. Any other text gives
     * previous, and the warning quotes the untrimmed value.
     */
    private static boolean booleanValue(String value, boolean previous, String path, Consumer<String> warning) {
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) return true;
        if ("false".equalsIgnoreCase(trimmed)) return false;
        warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
        return previous;
    }

    /**
     * Reads an armor key as any int, with the warning path built as ARMOR + "." + key.
     */
    private static int signedInt(Configuration source, String key, int defaultValue, int previous, Consumer<String> warning) {
        return integer(string(source, ARMOR, key, Integer.toString(defaultValue),
                "Signed maximum-mana contribution for this armor slot."), previous, ARMOR + "." + key, warning);
    }

    /**
     * Like signedInt but for doubles. Negative values pass; NaN and infinities fall back to
     * previous.
     */
    private static double signedDouble(Configuration source, String key, double defaultValue, double previous,
            Consumer<String> warning) {
        return finiteDouble(string(source, ARMOR, key, Double.toString(defaultValue),
                "Signed flat mana-per-second contribution for this armor slot."), previous, ARMOR + "." + key, warning);
    }

    /**
     * Builds spell cost overrides in file order. Every failure is a warning and a skipped line,
     * never an exception to the caller.
     */
    private static Map<ResourceLocation, Integer> parseOverrides(String[] entries, Consumer<String> warning) {
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        for (String raw : entries) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            int separator = entry.indexOf('=');
            // A separator of -1 means there is no '=', 0 means an empty id, and the last index
            // means an empty cost. So "=5" and "ebwizardry:x=" are both rejected here.
            if (separator <= 0 || separator == entry.length() - 1) {
                warning.accept("Ignored invalid spells.override entry '" + raw + "'; expected namespace:spell=cost.");
                continue;
            }
            try {
                // For example, "ebwizardry:fireball = 15" yields that id with cost 15. A cost of
                // "-1" or "abc" throws and is caught just below.
                ResourceLocation identifier = fullIdentifier(entry.substring(0, separator).trim());
                int cost = parseNonNegativeInt(entry.substring(separator + 1).trim());
                // The first entry for an id wins. Later duplicates only warn.
                if (result.containsKey(identifier)) warning.accept("Ignored duplicate spells.override entry for '" + identifier + "'.");
                else result.put(identifier, cost);
            } catch (RuntimeException exception) {
                warning.accept("Ignored invalid spells.override entry '" + raw + "': " + exception.getMessage());
            }
        }
        return result;
    }

    /**
     * Duplicates are detected by ConfiguredItemRule.key(), so two lines for the same item and
     * metadata keep only the first. Results keep file order.
     */
    private static List<ConfiguredItemRule> parseItemRules(String[] entries, Consumer<String> warning) {
        Map<String, ConfiguredItemRule> result = new LinkedHashMap<>();
        for (String raw : entries) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            int separator = entry.indexOf('=');
            if (separator <= 0 || separator == entry.length() - 1) {
                warning.accept("Ignored invalid item_modifiers.rules entry '" + raw
                        + "'; expected namespace:item[@metadata-or-*]=field:value;field:value.");
                continue;
            }
            try {
                String target = entry.substring(0, separator).trim();
                int metadata = ConfiguredItemRule.WILDCARD_METADATA;
                // The last '@' splits off metadata. "minecraft:wool@3" targets metadata 3, while
                // "minecraft:wool@*" and "minecraft:wool" both use WILDCARD_METADATA.
                int metadataSeparator = target.lastIndexOf('@');
                if (metadataSeparator >= 0) {
                    String metadataText = target.substring(metadataSeparator + 1).trim();
                    target = target.substring(0, metadataSeparator).trim();
                    // Non-numeric metadata such as "@red" throws NumberFormatException. It is a
                    // RuntimeException, so the catch below turns it into a warning.
                    if (!"*".equals(metadataText)) metadata = Integer.parseInt(metadataText);
                }
                ResourceLocation itemId = fullIdentifier(target);
                // The id must pass Item.field_150901_e.func_148741_d, or the line is rejected as
                // an unknown item.
                if (!Item.field_150901_e.func_148741_d(itemId)) throw new IllegalArgumentException("unknown item '" + itemId + "'");
                ConfiguredItemRule rule = new ConfiguredItemRule(itemId, metadata,
                        parseContribution(entry.substring(separator + 1).trim()));
                if (result.containsKey(rule.key())) warning.accept("Ignored duplicate item_modifiers.rules entry for '"
                        + rule.key() + "'.");
                else result.put(rule.key(), rule);
            } catch (RuntimeException exception) {
                warning.accept("Ignored invalid item_modifiers.rules entry '" + raw + "': " + exception.getMessage());
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Package-private and throwing instead of warning: the caller decides how to report a failure,
     * as parseItemRules does with its catch.
     */
    static ManaContribution parseContribution(String value) {
        // Text with neither ';' nor ':' is taken as the legacy
        // "maximum,flat_regeneration,signed_percent" form; anything else is parsed as field:value
        // pairs.
        if (value.indexOf(';') < 0 && value.indexOf(':') < 0) {
            String[] parts = value.split(",", -1);
            if (parts.length != 3) throw new IllegalArgumentException("expected field:value pairs or three legacy comma-separated values");
            // For example, "5,0.5,-20" gives flat maximum 5, flat regeneration 0.5, increase 0 and
            // reduction 20. Split uses -1 so "5,0.5," counts three parts and fails on the empty
            // one.
            double regeneration = parseFinite(parts[2].trim());
            return ManaContribution.builder()
                    .flatMaximumMana(Integer.parseInt(parts[0].trim()))
                    .flatRegeneration(parseFinite(parts[1].trim()))
                    .regenerationIncrease(Math.max(0.0, regeneration))
                    .regenerationReduction(Math.max(0.0, -regeneration))
                    .build();
        }
        // Names are lowercased with Locale.ROOT and values trimmed before any builder call.
        // Insertion order decides the order of builder calls.
        Map<String, String> fields = new LinkedHashMap<>();
        // The -1 limit keeps empty trailing segments, which are then skipped, so
        // "flat_maximum:10;" is accepted.
        for (String part : value.split(";", -1)) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            int separator = trimmed.indexOf(':');
            if (separator <= 0 || separator == trimmed.length() - 1)
                throw new IllegalArgumentException("invalid contribution field '" + part + "'");
            String name = trimmed.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String fieldValue = trimmed.substring(separator + 1).trim();
            // The check runs after lowercasing, so "Flat_Maximum:1;flat_maximum:2" is rejected as
            // a duplicate.
            if (fields.put(name, fieldValue) != null) throw new IllegalArgumentException("duplicate contribution field '" + name + "'");
        }
        // These checks run only after every field has been read. A legacy percent field cannot
        // combine with its replacements in either order.
        rejectMixedLegacy(fields, "maximum_percent", "maximum_increase", "maximum_reduction");
        rejectMixedLegacy(fields, "regeneration_percent", "regeneration_increase", "regeneration_reduction");
        rejectMixedLegacy(fields, "lockout_percent", "lockout_increase", "lockout_reduction");
        ManaContribution.Builder builder = ManaContribution.builder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String name = entry.getKey();
            String field = entry.getValue();
            switch (name) {
                case "flat_maximum":
                    // A flat maximum may be negative. Only int parsing limits it.
                    builder.flatMaximumMana(Integer.parseInt(field));
                    break;
                case "maximum_increase":
                    builder.maximumManaIncrease(nonNegative(field, name));
                    break;
                case "maximum_reduction":
                    builder.maximumManaReduction(reduction(field, name));
                    break;
                case "maximum_percent":
                    // A legacy percent is split by sign into an increase or a reduction. The
                    // reduction side is not limited to 100 here, unlike maximum_reduction.
                    applyLegacyMaximum(builder, parseFinite(field));
                    break;
                case "flat_regeneration":
                    builder.flatRegeneration(parseFinite(field));
                    break;
                case "regeneration_increase":
                    builder.regenerationIncrease(nonNegative(field, name));
                    break;
                case "regeneration_reduction":
                    builder.regenerationReduction(reduction(field, name));
                    break;
                case "regeneration_percent":
                    applyLegacyRegeneration(builder, parseFinite(field));
                    break;
                case "flat_lockout":
                    builder.flatLockoutSeconds(parseFinite(field));
                    break;
                case "lockout_increase":
                    builder.lockoutIncrease(nonNegative(field, name));
                    break;
                case "lockout_reduction":
                    builder.lockoutReduction(reduction(field, name));
                    break;
                case "lockout_percent":
                    applyLegacyLockout(builder, parseFinite(field));
                    break;
                case "global_efficiency":
                    builder.globalSpellEfficiency(nonNegative(field, name));
                    break;
                case "global_cost_multiplier":
                    builder.globalSpellCostMultiplier(positive(field, name));
                    break;
                case "regenerate_during_lockout":
                    builder.regenerateDuringPostCastLockout(strictBoolean(field, name));
                    break;
                case "regenerate_during_continuous":
                    builder.regenerateDuringContinuousCasting(strictBoolean(field, name));
                    break;
                default:
                    // The text after the prefix goes to Element.fromName; for example,
                    // "efficiency_fire" passes "fire". Efficiencies must be non-negative, while
                    // cost multipliers must be strictly positive.
                    if (name.startsWith("efficiency_")) {
                        Element element = Element.fromName(name.substring("efficiency_".length()));
                        builder.elementSpellEfficiency(element, nonNegative(field, name));
                    } else if (name.startsWith("cost_multiplier_")) {
                        Element element = Element.fromName(name.substring("cost_multiplier_".length()));
                        builder.elementSpellCostMultiplier(element, positive(field, name));
                    } else throw new IllegalArgumentException("unknown contribution field '" + name + "'");
            }
        }
        return builder.build();
    }

    /**
     * Throws when the legacy name appears together with either replacement name in the same entry,
     * for example "regeneration_percent:-10;regeneration_reduction:5".
     */
    private static void rejectMixedLegacy(Map<String, String> fields, String legacy, String increase, String reduction) {
        if (fields.containsKey(legacy) && (fields.containsKey(increase) || fields.containsKey(reduction)))
            throw new IllegalArgumentException("legacy field '" + legacy + "' cannot be mixed with replacement fields");
    }

    /**
     * For example, -25 becomes maximumManaReduction(25). Zero takes the increase branch as an
     * increase of 0.
     */
    private static void applyLegacyMaximum(ManaContribution.Builder builder, double value) {
        if (value >= 0) builder.maximumManaIncrease(value);
        else builder.maximumManaReduction(-value);
    }

    private static void applyLegacyRegeneration(ManaContribution.Builder builder, double value) {
        if (value >= 0) builder.regenerationIncrease(value);
        else builder.regenerationReduction(-value);
    }

    private static void applyLegacyLockout(ManaContribution.Builder builder, double value) {
        if (value >= 0) builder.lockoutIncrease(value);
        else builder.lockoutReduction(-value);
    }

    /**
     * parseFinite rejects NaN and infinities first, so only finite values reach the sign check.
     */
    private static double nonNegative(String value, String name) {
        double parsed = parseFinite(value);
        if (parsed < 0) throw new IllegalArgumentException(name + " must be non-negative");
        return parsed;
    }

    /**
     * Reductions are percentages in 0 through 100 inclusive, so "100" passes and "100.5" throws.
     */
    private static double reduction(String value, String name) {
        double parsed = nonNegative(value, name);
        if (parsed > 100) throw new IllegalArgumentException(name + " must not exceed 100");
        return parsed;
    }

    /**
     * Zero is rejected, so a cost multiplier cannot drop a cost to nothing through this field.
     */
    private static double positive(String value, String name) {
        double parsed = parseFinite(value);
        if (parsed <= 0) throw new IllegalArgumentException(name + " must be positive");
        return parsed;
    }

    /**
     * No trimming here: contribution values are already trimmed by parseContribution. Case is
     * ignored, and any other text throws.
     */
    private static boolean strictBoolean(String value, String name) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException(name + " must be true or false");
    }

    /**
     * Forge's get creates the property with the default and comment when the key is absent, so
     * every call may add a key that the final save writes out.
     */
    private static String string(Configuration source, String category, String key, String defaultValue,
            String comment) {
        Property property = source.get(category, key, defaultValue, comment);
        return property.getString();
    }

    /**
     * Accepts 1 through Integer.MAX_VALUE. Unparseable text has already fallen back inside integer
     * before the range check runs.
     */
    private static int positiveInt(String value, int previous, String path, Consumer<String> warning) {
        int parsed = integer(value, previous, path, warning);
        if (parsed < 1) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
        return parsed;
    }

    /**
     * Accepts zero and up. Negative and unparseable text both end in one warning and the previous
     * value.
     */
    private static int nonNegativeInt(String value, int previous, String path, Consumer<String> warning) {
        try {
            return parseNonNegativeInt(value.trim());
        } catch (RuntimeException exception) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Overflow and empty text keep previous.
     */
    private static int integer(String value, int previous, String path, Consumer<String> warning) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException exception) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
    }

    /**
     * The sign check runs on the value from finiteDouble, so an unparseable string has already
     * been replaced by previous.
     */
    private static double nonNegativeDouble(String value, double previous, String path, Consumer<String> warning) {
        double parsed = finiteDouble(value, previous, path, warning);
        if (parsed < 0) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
        return parsed;
    }

    /**
     * Same as nonNegativeDouble, but zero also falls back, for fields used as divisors or scales.
     */
    private static double positiveDouble(String value, double previous, String path, Consumer<String> warning) {
        double parsed = finiteDouble(value, previous, path, warning);
        if (parsed <= 0) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
        return parsed;
    }

    /**
     * Double.parseDouble ignores surrounding whitespace, so no trim is needed. "NaN" and
     * "Infinity" parse but are rejected by parseFinite.
     */
    private static double finiteDouble(String value, double previous, String path, Consumer<String> warning) {
        try {
            return parseFinite(value);
        } catch (RuntimeException exception) {
            warning.accept("Invalid " + path + "='" + value + "'; keeping " + previous + ".");
            return previous;
        }
    }

    private static int parseNonNegativeInt(String value) {
        int parsed = Integer.parseInt(value);
        if (parsed < 0) throw new IllegalArgumentException("value must be non-negative");
        return parsed;
    }

    /**
     * Rejects the NaN and infinite values that Double.parseDouble accepts as valid text.
     */
    private static double parseFinite(String value) {
        double parsed = Double.parseDouble(value);
        if (!Double.isFinite(parsed)) throw new IllegalArgumentException("value must be finite");
        return parsed;
    }

    /**
     * Requires an explicit namespace and path. "stick", ":stick" and "minecraft:" all throw rather
     * than getting a default namespace from ResourceLocation.
     */
    private static ResourceLocation fullIdentifier(String value) {
        int separator = value.indexOf(':');
        if (separator <= 0 || separator == value.length() - 1)
            throw new IllegalArgumentException("a full namespace:path registry identifier is required");
        return new ResourceLocation(value);
    }
}
