/*
 * Reads the integration balance settings from a Forge configuration file, checks each value, and
 * builds one immutable WizardryIntegrationRules stamped with the caller's revision. load asks a
 * small family of typed readers for every key; each reader goes through text, which creates a
 * missing key with its default and comment. Readers never throw. They append a message to a shared
 * error list and return the fallback, so a single pass reports every bad value at once. If any
 * message was collected, load throws InvalidIntegrationRulesException before saving, so a rejected
 * file is left as it was on disk.
 */
package com.veldemex.jawms.internal.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/** Strictly loads integration balance values from the Forge configuration owned by JAWMS. */
public final class WizardryIntegrationRulesLoader {
    /**
     * Category names used as the first part of every key. They also prefix each error message, as
     * in "wand_upgrades.siphonManaPerLevel".
     */
    private static final String WANDS = "wand_upgrades";
    private static final String ARTEFACTS = "artefacts";
    private static final String SEAL = "demonic_seal";
    private static final String FONT = "font_of_mana";

    /**
     * Static helper holder; it is never instantiated.
     */
    private WizardryIntegrationRulesLoader() {
    }

    /**
     * Returns the validated rules or throws. It writes the file only when every value passed and
     * Configuration reports a change, which happens for example when missing keys were filled with
     * their defaults.
     */
    public static WizardryIntegrationRules load(File file, long revision) {
        if (file == null) throw new NullPointerException("file");
        // A new Configuration is built on every call, so each load reflects the file's current
        // contents rather than any earlier state.
        Configuration configuration = new Configuration(file);
        configuration.load();
        // Shared by all reader calls below; its size decides whether load throws.
        List<String> errors = new ArrayList<String>();

        boolean storageEnabled = bool(configuration, WANDS, "storageEnabled", true,
                "Enable Storage's JAWMS maximum-mana replacement.", errors);
        double storageIncrease = decimal(configuration, WANDS, "storageManaIncreasePercentPerLevel",
                WizardryIntegrationRules.DEFAULT_STORAGE_MANA_INCREASE_PER_LEVEL,
                "Percentage maximum-Mana increase per installed Storage level.", errors);
        boolean condenserEnabled = bool(configuration, WANDS, "condenserEnabled", true,
                "Enable Condenser's JAWMS mana-regen replacement.", errors);
        double condenserIncrease = decimal(configuration, WANDS, "condenserRegenIncreasePercentPerLevel",
                WizardryIntegrationRules.DEFAULT_CONDENSER_REGEN_INCREASE_PER_LEVEL,
                "Percentage Mana-regen increase per installed Condenser level.", errors);
        boolean siphonEnabled = bool(configuration, WANDS, "siphonEnabled", true,
                "Enable Siphon's JAWMS kill restoration.", errors);
        int siphonMana = whole(configuration, WANDS, "siphonManaPerLevel",
                WizardryIntegrationRules.DEFAULT_SIPHON_MANA_PER_LEVEL,
                "Mana restored per installed Siphon level on a qualifying kill.", errors);
        // Reads the enum-valued heldWandAggregation key, which also lives in the wand_upgrades
        // category.
        WizardryIntegrationRules.HeldWandAggregation aggregation = aggregation(configuration, errors);

        boolean meleeEnabled = bool(configuration, WANDS, "meleeEnabled", true,
                "Enable Melee's JAWMS damage-for-mana replacement.", errors);
        double meleeDamage = decimal(configuration, WANDS, "meleeDamagePerLevel",
                WizardryIntegrationRules.DEFAULT_MELEE_DAMAGE_PER_LEVEL,
                "Additional melee damage per installed Melee level.", errors);
        int meleeMana = whole(configuration, WANDS, "meleeManaPerLevel",
                WizardryIntegrationRules.DEFAULT_MELEE_MANA_PER_LEVEL,
                "Mana cost per installed Melee level for an enhanced hit.", errors);

        boolean condensingEnabled = bool(configuration, ARTEFACTS, "condensingEnabled", true,
                "Enable Ring of Condensing's JAWMS Mana regen.", errors);
        double condensingRegen = decimal(configuration, ARTEFACTS, "condensingRegenPerRing",
                WizardryIntegrationRules.DEFAULT_CONDENSING_REGEN,
                "Flat Mana regen from each active Ring of Condensing.", errors);
        boolean siphoningEnabled = bool(configuration, ARTEFACTS, "siphoningEnabled", true,
                "Enable Ring of Siphoning's JAWMS restoration increase.", errors);
        double siphoningIncrease = decimal(configuration, ARTEFACTS, "siphoningIncreasePercent",
                WizardryIntegrationRules.DEFAULT_SIPHONING_INCREASE,
                "Percentage increase applied once to resolved Siphon restoration.", errors);
        boolean extractionEnabled = bool(configuration, ARTEFACTS, "extractionEnabled", true,
                "Enable Ring of Extraction's JAWMS sorcery-kill restoration.", errors);
        int extractionMana = whole(configuration, ARTEFACTS, "extractionMana",
                WizardryIntegrationRules.DEFAULT_EXTRACTION_MANA,
                "Mana restored by a qualifying sorcery-spell kill.", errors);
        boolean perfectionistEnabled = bool(configuration, ARTEFACTS, "perfectionistEnabled", true,
                "Enable Perfectionist's JAWMS Force Arrow refund.", errors);
        // Unlike the other decimals this uses percentage, which adds an upper bound of 100 on top
        // of the non-negative, finite check.
        double perfectionistRefund = percentage(configuration, ARTEFACTS,
                "perfectionistRefundPercent", WizardryIntegrationRules.DEFAULT_PERFECTIONIST_REFUND,
                "Percentage of actual committed player Mana refunded by an eligible miss.", errors);

        boolean sealEnabled = bool(configuration, SEAL, "enabled", true,
                "Allow Demonic Seal to cover wand-cast Mana shortfalls with hunger.", errors);
        // whole accepts 0 here, because a zero conversion is harmless while the seal is disabled;
        // the cross-field check below covers the enabled case.
        int sealConversion = whole(configuration, SEAL, "manaPerHunger",
                WizardryIntegrationRules.DEFAULT_DEMONIC_SEAL_MANA_PER_HUNGER,
                "Mana shortfall covered by one whole hunger point. Must be at least 1 when enabled.", errors);
        // With enabled=true and manaPerHunger=0 the error is recorded here. With enabled=false, 0
        // is accepted unchanged.
        if (sealEnabled && sealConversion < 1) {
            errors.add("demonic_seal.manaPerHunger must be at least 1 while enabled");
        }
        // Bounded to 0..20; for example "21" or "-1" adds "demonic_seal.minimumHunger must be a
        // whole number in 0..20" and yields the default.
        int minimumHunger = boundedWhole(configuration, SEAL, "minimumHunger",
                WizardryIntegrationRules.DEFAULT_DEMONIC_SEAL_MINIMUM_HUNGER, 0, 20,
                "Minimum hunger retained after payment. Range: 0 through 20.", errors);
        boolean sealContinuous = bool(configuration, SEAL, "allowContinuous", false,
                "Allow Demonic Seal substitution for successful continuous-spell portions.", errors);

        boolean fontEnabled = bool(configuration, FONT, "enabled", true,
                "Enable Font of Mana's JAWMS Mana-regen contribution.", errors);
        double fontRegen = decimal(configuration, FONT, "regenPerLevel",
                WizardryIntegrationRules.DEFAULT_FONT_REGEN_PER_LEVEL,
                "Flat Mana regen per Font effect level (amplifier plus one).", errors);
        boolean fontLockout = bool(configuration, FONT, "regenerateDuringLockout", true,
                "Permit regeneration during post-cast lockout while Font is active.", errors);
        boolean fontContinuous = bool(configuration, FONT, "regenerateDuringContinuous", false,
                "Permit regeneration during continuous casting while Font is active.", errors);

        // The fallbacks returned by failing readers are never used to build rules; any recorded
        // error stops the load here.
        if (!errors.isEmpty()) throw new InvalidIntegrationRulesException(errors);
        // Saving after validation persists defaults that get added for absent keys, and nothing is
        // written when validation fails.
        if (configuration.hasChanged()) configuration.save();
        return new WizardryIntegrationRules(revision, storageEnabled, storageIncrease,
                condenserEnabled, condenserIncrease, siphonEnabled, siphonMana, aggregation,
                meleeEnabled, meleeDamage, meleeMana, condensingEnabled, condensingRegen,
                siphoningEnabled, siphoningIncrease, extractionEnabled, extractionMana,
                perfectionistEnabled, perfectionistRefund, sealEnabled, sealConversion,
                minimumHunger, sealContinuous, fontEnabled, fontRegen, fontLockout,
                fontContinuous);
    }

    /**
     * Trims and upper-cases with Locale.ROOT before valueOf, so " sum " maps to SUM. Any other
     * text makes valueOf throw, which records an error and returns the default constant.
     */
    private static WizardryIntegrationRules.HeldWandAggregation aggregation(Configuration c,
            List<String> errors) {
        String value = text(c, WANDS, "heldWandAggregation",
                WizardryIntegrationRules.DEFAULT_HELD_WAND_AGGREGATION.name(),
                "How held-wand Storage, Condenser, and Siphon levels combine: HIGHEST or SUM.");
        try {
            return WizardryIntegrationRules.HeldWandAggregation.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            errors.add("wand_upgrades.heldWandAggregation must be HIGHEST or SUM, found '"
                    + value + "'");
            return WizardryIntegrationRules.DEFAULT_HELD_WAND_AGGREGATION;
        }
    }

    /**
     * Compares the trimmed value case-insensitively, so "TRUE" and " false " are accepted.
     * Anything else, such as "yes" or "1", records an error and returns fallback.
     */
    private static boolean bool(Configuration c, String category, String key, boolean fallback,
            String comment, List<String> errors) {
        String value = text(c, category, key,
                Boolean.toString(fallback), comment);
        if ("true".equalsIgnoreCase(value.trim())) return true;
        if ("false".equalsIgnoreCase(value.trim())) return false;
        errors.add(category + "." + key + " must be true or false, found '" + value + "'");
        return fallback;
    }

    /**
     * Whole number with only a lower bound of 0; the upper bound is Integer.MAX_VALUE, so any int
     * that parses and is non-negative passes.
     */
    private static int whole(Configuration c, String category, String key, int fallback,
            String comment, List<String> errors) {
        return boundedWhole(c, category, key, fallback, 0, Integer.MAX_VALUE, comment, errors);
    }

    /**
     * Parse failures and out-of-range values both end in the catch: a bound miss throws
     * NumberFormatException on purpose, so one message format covers both cases. For example "3.5"
     * fails parseInt and "25" with bounds 0..20 fails the range check.
     */
    private static int boundedWhole(Configuration c, String category, String key, int fallback,
            int minimum, int maximum, String comment, List<String> errors) {
        String value = text(c, category, key,
                Integer.toString(fallback), comment);
        try {
            int parsed = Integer.parseInt(value.trim());
            // Both bounds are inclusive, so minimum and maximum themselves are accepted.
            if (parsed < minimum || parsed > maximum) throw new NumberFormatException();
            return parsed;
        } catch (RuntimeException ignored) {
            errors.add(category + "." + key + " must be a whole number in " + minimum + ".." + maximum
                    + ", found '" + value + "'");
            return fallback;
        }
    }

    /**
     * Double.parseDouble accepts forms like "1e2" (100.0), and also "NaN" and "Infinity". The
     * isFinite test rejects those last two, and negatives are rejected too, so valid values lie in
     * [0, +∞).
     */
    private static double decimal(Configuration c, String category, String key, double fallback,
            String comment, List<String> errors) {
        String value = text(c, category, key,
                Double.toString(fallback), comment);
        try {
            double parsed = Double.parseDouble(value.trim());
            if (!Double.isFinite(parsed) || parsed < 0D) throw new NumberFormatException();
            return parsed;
        } catch (RuntimeException ignored) {
            errors.add(category + "." + key + " must be finite and non-negative, found '"
                    + value + "'");
            return fallback;
        }
    }

    /**
     * Runs decimal first and checks the upper bound only afterwards. For example "150" records
     * "must not exceed 100" and returns fallback, and "-5" is rejected inside decimal. Exactly 100
     * is allowed.
     */
    private static double percentage(Configuration c, String category, String key, double fallback,
            String comment, List<String> errors) {
        double value = decimal(c, category, key, fallback, comment, errors);
        // When decimal has already failed, value is the fallback at this point, so this check
        // tests the default rather than the bad input.
        if (value > 100D) {
            errors.add(category + "." + key + " must not exceed 100, found '" + value + "'");
            return fallback;
        }
        return value;
    }

    /**
     * Configuration.get returns the existing property or creates one with the given default and
     * comment. The raw string is returned, and the typed parsing and error reporting happen in the
     * callers.
     */
    private static String text(Configuration c, String category, String key, String fallback,
            String comment) {
        Property property = c.get(category, key, fallback, comment);
        return property.getString();
    }

    /**
     * Carries every validation message. The exception message joins them with "; ", and the list
     * stays available through getErrors.
     */
    public static final class InvalidIntegrationRulesException extends IllegalArgumentException {
        private final List<String> errors;

        private InvalidIntegrationRulesException(List<String> errors) {
            super("Invalid Electroblob Wizardry integration rules: " + String.join("; ", errors));
            // Copied on construction and again in getErrors, so neither the loader's list nor
            // callers can change the stored messages.
            this.errors = new ArrayList<String>(errors);
        }

        public List<String> getErrors() {
            return new ArrayList<String>(errors);
        }
    }
}
