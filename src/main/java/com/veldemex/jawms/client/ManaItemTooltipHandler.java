/*
 * Rewrites tooltips of Wizardry items so they describe JAWMS mana rules instead of Wizardry's own
 * behaviour. The tooltip handler runs in a fixed order: remove the wand durability row, remove
 * armour cost lines, add per-item text from WizardryIntegrationRules, append the assembled mana
 * lines, then insert the Sage nonmatching bonus. Removal rebuilds the exact translated strings
 * Wizardry would have produced and deletes equal entries, so it only succeeds when colour,
 * wrapping and arguments match. contributionFor picks the contribution shown, preferring
 * configured item rules over generated armour values.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.internal.integration.wizardry.WizardryPassiveContributionAdapter;
import com.veldemex.jawms.internal.integration.wizardry.effect.WizardryKillManaService;
import com.veldemex.jawms.internal.modifier.ActiveStackCollector;
import com.veldemex.jawms.internal.rules.ConfiguredItemRule;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.Wizardry;
import electroblob.wizardry.constants.Element;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.item.ItemWizardArmour;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.util.WandHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.translation.I18n;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Presents Wizardry-owned items while JAWMS owns their numerical effects. */
public final class ManaItemTooltipHandler {
    /**
     * Descriptions are split at this width to reproduce Wizardry's own tooltip lines. Lines split
     * at any other width would not be equal, so nothing would be removed.
     */
    private static final int WIZARDRY_TOOLTIP_WRAP_WIDTH = 140;
    /**
     * These registry ids are checked by isObsoleteWandManaItem.
     */
    private static final Set<String> OBSOLETE_WAND_MANA_ITEMS = new HashSet<>(Arrays.asList(
            "ebwizardry:storage_upgrade", "ebwizardry:siphon_upgrade", "ebwizardry:condenser_upgrade",
            "ebwizardry:melee_upgrade", "ebwizardry:ring_condensing", "ebwizardry:ring_siphoning",
            "ebwizardry:ring_extraction", "ebwizardry:ring_mana_return", "ebwizardry:charm_hunger_casting"));

    @SubscribeEvent
    public void tooltip(ItemTooltipEvent event) {
        // The Sage bonus is added after FinalManaTooltipAssembler has appended its lines and is
        // placed by searching for the full-set heading. When that heading is absent, insertAfter
        // puts the bonus at the end.
        removeWandDurabilityLine(event);
        removeSupersededWizardryCostLines(event);
        addWizardryIntegrationPresentation(event);
        FinalManaTooltipAssembler.append(event.getItemStack(), event.getToolTip());

        if (!(event.getItemStack().func_77973_b() instanceof ItemWizardArmour)) return;
        ItemWizardArmour armour = (ItemWizardArmour) event.getItemStack().func_77973_b();
        // Only Sage armour gets the extra line, and only while the armour efficiency profile is
        // enabled.
        if (armour.armourClass != ItemWizardArmour.ArmourClass.SAGE
                || !ClientGameplayRules.getArmorEfficiencyProfile().isEnabled()) return;
        // Adds the Sage nonmatching bonus below Wizardry's full-set heading.
        String fullSet = Wizardry.proxy.translate("item.ebwizardry:wizard_armour.full_set",
                new Style().func_150238_a(TextFormatting.AQUA));
        // compact keeps whole profile values free of decimals, so 2.0 reads "+2 nonmatching spell
        // efficiency".
        String nonmatchingBonus = TextFormatting.AQUA + "+"
                + compact(ClientGameplayRules.getArmorEfficiencyProfile().getSageNonmatchingFullSet())
                + " nonmatching spell efficiency";
        insertAfter(event.getToolTip(), fullSet, nonmatchingBonus);
    }

    private static void addWizardryIntegrationPresentation(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // An item without a registry name gets no integration text.
        if (stack.func_77973_b().getRegistryName() == null) return;
        String id = stack.func_77973_b().getRegistryName().toString();
        WizardryIntegrationRules rules = ClientGameplayRules.getIntegrationRules();
        // Each listed id first removes Wizardry's description. It then adds either one blue JAWMS
        // line filled from the rules, or the disabled-in-config line when that feature is off.
        switch (id) {
            case "ebwizardry:storage_upgrade":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isStorageEnabled(), "tooltip.jawms.storage_per_level",
                        compact(rules.getStorageManaIncreasePerLevel()));
                return;
            case "ebwizardry:condenser_upgrade":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isCondenserEnabled(), "tooltip.jawms.condenser_per_level",
                        compact(rules.getCondenserRegenerationIncreasePerLevel()));
                return;
            case "ebwizardry:siphon_upgrade":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isSiphonEnabled(), "tooltip.jawms.siphon_per_level", rules.getSiphonManaPerLevel());
                return;
            case "ebwizardry:melee_upgrade":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isMeleeEnabled(), "tooltip.jawms.melee_per_level",
                        compact(rules.getMeleeDamagePerLevel()), rules.getMeleeManaPerLevel());
                return;
            case "ebwizardry:ring_condensing":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isCondensingEnabled(), "tooltip.jawms.condensing",
                        compact(rules.getCondensingRegenerationPerRing()));
                return;
            case "ebwizardry:ring_siphoning":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isSiphoningEnabled(), "tooltip.jawms.siphoning",
                        compact(rules.getSiphoningIncrease()));
                return;
            case "ebwizardry:ring_extraction":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isExtractionEnabled(), "tooltip.jawms.extraction", rules.getExtractionMana());
                return;
            case "ebwizardry:ring_mana_return":
                removeWizardryDescription(event, id);
                addEnabledOrInactive(event, rules.isPerfectionistEnabled(), "tooltip.jawms.perfectionist",
                        compact(rules.getPerfectionistRefund()));
                return;
            case "ebwizardry:charm_hunger_casting":
                removeWizardryDescription(event, id);
                // When enabled, the demonic seal shows mana per hunger and minimum hunger. A
                // second line is added only when continuous casting applies.
                if (!rules.isDemonicSealEnabled()) addConfigInactive(event);
                else {
                    event.getToolTip().add(TextFormatting.BLUE + I18n.func_74837_a(
                            "tooltip.jawms.demonic_seal", rules.getDemonicSealManaPerHunger(),
                            rules.getDemonicSealMinimumHunger()));
                    if (rules.isDemonicSealContinuous()) event.getToolTip().add(TextFormatting.BLUE
                            + I18n.func_74838_a("tooltip.jawms.demonic_seal_continuous"));
                }
                return;
            default:
                // Wands list their installed upgrades. Other ids get the inactive line only when
                // they appear in OBSOLETE_WAND_MANA_ITEMS.
                if (stack.func_77973_b() instanceof ItemWand) addHeldUpgradeLines(event, stack, rules);
                else if (isObsoleteWandManaItem(id)) addInactive(event);
        }
    }

    private static void addHeldUpgradeLines(ItemTooltipEvent event, ItemStack stack,
            WizardryIntegrationRules rules) {
        // Math.max clamps negative levels from WandHelper to zero, so only upgrades with a level
        // above zero produce a line.
        int storage = Math.max(0, WandHelper.getUpgradeLevel(stack, WizardryItems.storage_upgrade));
        if (storage > 0) {
            if (rules.isStorageEnabled()) {
                // The storage and condenser amounts come from WizardryPassiveContributionAdapter,
                // so the tooltip shows the level-scaled value rather than the per-level rate.
                double value = WizardryPassiveContributionAdapter.storageMaximumIncrease(storage, rules);
                event.getToolTip().add(TextFormatting.BLUE
                        + I18n.func_74837_a("tooltip.jawms.storage_installed", compact(value), storage));
            } else addConfigInactive(event);
        }
        int condenser = Math.max(0, WandHelper.getUpgradeLevel(stack, WizardryItems.condenser_upgrade));
        if (condenser > 0) {
            if (rules.isCondenserEnabled()) {
                double value = WizardryPassiveContributionAdapter.condenserRegenerationIncrease(condenser, rules);
                event.getToolTip().add(TextFormatting.BLUE
                        + I18n.func_74837_a("tooltip.jawms.condenser_installed", compact(value), condenser));
            } else addConfigInactive(event);
        }
        int siphon = Math.max(0, WandHelper.getUpgradeLevel(stack, WizardryItems.siphon_upgrade));
        if (siphon > 0) {
            // Siphon restoration is computed by WizardryKillManaService from the installed level,
            // the per-level rule and fixed false and 0.0 arguments.
            if (rules.isSiphonEnabled()) event.getToolTip().add(TextFormatting.BLUE
                    + I18n.func_74837_a("tooltip.jawms.siphon_installed",
                            WizardryKillManaService.calculateSiphonRestoration(siphon, rules.getSiphonManaPerLevel(), false, 0.0D),
                            siphon));
            else addConfigInactive(event);
        }
        int melee = Math.max(0, WandHelper.getUpgradeLevel(stack, WizardryItems.melee_upgrade));
        if (melee > 0) {
            // Melee values scale linearly with level. For example, 2 levels with 1.5 damage and 3
            // mana per level fill the line with "3", 6 and 2.
            if (rules.isMeleeEnabled()) event.getToolTip().add(TextFormatting.BLUE
                    + I18n.func_74837_a("tooltip.jawms.melee_installed",
                            compact(melee * rules.getMeleeDamagePerLevel()),
                            Integer.valueOf(melee * rules.getMeleeManaPerLevel()), Integer.valueOf(melee)));
            else addConfigInactive(event);
        }
    }

    private static void addEnabledOrInactive(ItemTooltipEvent event, boolean enabled, String key,
            Object... values) {
        if (!enabled) addConfigInactive(event);
        else event.getToolTip().add(TextFormatting.BLUE + I18n.func_74837_a(key, values));
    }

    private static void addInactive(ItemTooltipEvent event) {
        // The contains check keeps this line from repeating when it is requested more than once
        // for the same tooltip.
        String line = TextFormatting.RED + I18n.func_74838_a("tooltip.jawms.inactive_wand_mana");
        if (!event.getToolTip().contains(line)) event.getToolTip().add(line);
    }

    private static void addConfigInactive(ItemTooltipEvent event) {
        // Several disabled upgrades on one wand each call this method, and the contains check
        // leaves a single copy.
        String line = TextFormatting.RED + I18n.func_74838_a("tooltip.jawms.disabled_in_config");
        if (!event.getToolTip().contains(line)) event.getToolTip().add(line);
    }

    private static void removeWizardryDescription(ItemTooltipEvent event, String id) {
        // Wizardry's gray description is rebuilt from its translation key and wrapped the same
        // way, and every tooltip entry equal to one of the pieces is removed. Entries that differ
        // in any character stay.
        String key = "item." + id + ".desc";
        List<String> lines = Minecraft.func_71410_x().field_71466_p.func_78271_c(
                Wizardry.proxy.translate(key, new Style().func_150238_a(TextFormatting.GRAY)), WIZARDRY_TOOLTIP_WRAP_WIDTH);
        event.getToolTip().removeAll(lines);
    }

    /** Identifies legacy items whose old mana behaviour must not be advertised by JAWMS. */
    static boolean isObsoleteWandManaItem(String registryName) {
        return OBSOLETE_WAND_MANA_ITEMS.contains(registryName);
    }

    private static void removeWandDurabilityLine(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Remaining durability is the item's maximum minus its damage, matching the arguments of
        // the durability row.
        removeWandDurabilityLine(event.getToolTip(), stack.func_77973_b() instanceof ItemWand,
                stack.func_77958_k() - stack.func_77952_i(), stack.func_77958_k());
    }

    /** Removes Wizardry's mana-duplicating held-wand durability row. */
    static void removeWandDurabilityLine(List<String> tooltip, boolean wizardryWand,
            int remainingDurability, int maximumDurability) {
        // Only Wizardry wands are changed. List.remove drops the first equal row and leaves the
        // tooltip unchanged if the formatted text differs.
        if (!wizardryWand) return;
        tooltip.remove(I18n.func_74837_a("item.durability",
                remainingDurability, maximumDurability));
    }

    private static void removeSupersededWizardryCostLines(ItemTooltipEvent event) {
        if (!(event.getItemStack().func_77973_b() instanceof ItemWizardArmour)) return;
        ItemWizardArmour armour = (ItemWizardArmour) event.getItemStack().func_77973_b();
        // JAWMS owns elemental costs. Removing Wizardry's generated cost lines avoids duplicate
        // or conflicting presentation without changing the armour item itself.
        if (armour.element != null) removeTranslatedPercentage(event, "wizard_armour.element_cost_reduction",
                TextFormatting.DARK_GRAY, armour.element.getDisplayName());
        // Sage pieces also lose Wizardry's full-set bonus line, and the tooltip method adds the
        // nonmatching bonus after the heading instead.
        if (armour.armourClass == ItemWizardArmour.ArmourClass.SAGE) {
            removeTranslatedPercentage(event, "sage_armour.full_set_bonus", TextFormatting.AQUA);
        }
    }

    private static void removeTranslatedPercentage(ItemTooltipEvent event, String suffix,
            TextFormatting color, Object... additionalArguments) {
        // The exact percentage is unknown here, so each whole value is tried until one line matches.
        for (int value = 0; value <= 100; ++value) {
            // The candidate percentage comes first in the argument array, followed by the extra
            // arguments. For example, value 15 with an element name gives [15, name]. Up to 101
            // translations are tried, and at most one line is removed.
            Object[] arguments = new Object[additionalArguments.length + 1];
            arguments[0] = Integer.valueOf(value);
            System.arraycopy(additionalArguments, 0, arguments, 1, additionalArguments.length);
            String exact = Wizardry.proxy.translate("item.ebwizardry:" + suffix,
                    new Style().func_150238_a(color), arguments);
            if (event.getToolTip().remove(exact)) return;
        }
    }

    /**
     * Finds the mana contribution shown for an item.
     * Exact metadata wins over a wildcard, independent of configuration order.
     */
    static ManaContribution contributionFor(ItemStack stack) {
        // Null and empty stacks have no contribution.
        if (stack == null || stack.func_190926_b()) return null;

        ConfiguredItemRule configured = configuredRuleFor(stack);
        // A configured rule replaces the generated armour values entirely.
        if (configured != null) return configured.getContribution();
        if (ClientGameplayRules.isGeneratedWizardryArmor(stack) && stack.func_77973_b() instanceof ItemArmor) {
            // The generated values come from the ItemArmor's field_77881_a and the current armour
            // profile.
            ManaContribution base = ActiveStackCollector.generatedWizardryArmor(
                    ((ItemArmor) stack.func_77973_b()).field_77881_a, ClientGameplayRules.getArmorProfile());
            if (!(stack.func_77973_b() instanceof ItemWizardArmour)
                    || !ClientGameplayRules.getArmorEfficiencyProfile().isEnabled()) return base;
            // Wizard armour adds per-piece efficiency for its element, or magic when it has none.
            ItemWizardArmour armour = (ItemWizardArmour) stack.func_77973_b();
            // Only flat maximum mana and flat regeneration are copied from the base, and its other
            // fields are dropped. A null base contributes nothing. For example, 0.5 points for the
            // armour class with no element shows as 0.5 MAGIC efficiency.
            ManaContribution.Builder presentation = ManaContribution.builder();
            if (base != null) {
                presentation.flatMaximumMana(base.getFlatMaximumMana())
                        .flatRegeneration(base.getFlatRegeneration());
            }
            double points = ClientGameplayRules.getArmorEfficiencyProfile().getPerPiece(armour.armourClass);
            presentation.elementSpellEfficiency(armour.element == null ? Element.MAGIC : armour.element, points);
            return presentation.build();
        }
        return null;
    }

    private static ConfiguredItemRule configuredRuleFor(ItemStack stack) {
        ConfiguredItemRule exact = null;
        ConfiguredItemRule wildcard = null;
        // Later matches overwrite earlier ones, so the last matching rule of each kind wins, and
        // any exact match beats every wildcard.
        for (ConfiguredItemRule rule : ClientGameplayRules.getItemRules()) {
            if (!rule.matches(stack)) continue;
            if (rule.getMetadata() == ConfiguredItemRule.WILDCARD_METADATA) wildcard = rule;
            else exact = rule;
        }
        return exact != null ? exact : wildcard;
    }

    static String compact(double value) {
        // Whole numbers inside long range print without a decimal point, so 3.0 gives "3" and 2.5
        // stays "2.5". NaN fails the rint comparison and infinities fail the range test, so both
        // use Double.toString, as do whole values beyond long range such as 1e20.
        if (value == Math.rint(value)
                && value <= Long.MAX_VALUE && value >= Long.MIN_VALUE) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    static void insertAfter(List<String> tooltip, String anchor, String line) {
        // The line goes directly below the first entry equal to anchor, or at the end when none
        // matches.
        int index = tooltip.indexOf(anchor);
        if (index >= 0) tooltip.add(index + 1, line);
        else tooltip.add(line);
    }
}
