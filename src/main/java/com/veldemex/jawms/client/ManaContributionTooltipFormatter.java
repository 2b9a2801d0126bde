/*
 * Turns a ManaContribution into ordered tooltip lines, each pairing text with a flag saying
 * whether that value is detrimental. formatLines walks the contribution in a fixed order: maximum
 * mana, regeneration, regeneration delay, spell efficiency, then cost multipliers, then two
 * regeneration flags. It skips any value or cost change of zero. format drops the flags for
 * callers that only need text. Every number passes through number, which prints at most two
 * decimals with root-locale symbols.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.ManaContribution;

import electroblob.wizardry.constants.Element;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Formats mana contributions as tooltip lines. */
public final class ManaContributionTooltipFormatter {
    private ManaContributionTooltipFormatter() {
    }

    /** Produces plain English tooltip text. */
    public static List<String> format(ManaContribution contribution) {
        List<String> lines = new ArrayList<>();
        for (TooltipLine line : formatLines(contribution)) lines.add(line.getText());
        return lines;
    }

    /**
     * Reductions are passed as magnitudes with negativeSign true, so the minus comes from the call
     * and not the value. For the delay rows the detrimental flags are inverted relative to mana
     * and regen, so a longer delay is marked detrimental and a shorter one is not.
     */
    static List<TooltipLine> formatLines(ManaContribution contribution) {
        List<TooltipLine> lines = new ArrayList<>();
        addSigned(lines, contribution.getFlatMaximumMana(), "Mana", false);
        addPercentage(lines, contribution.getMaximumManaIncrease(), "Mana", false, false);
        addPercentage(lines, contribution.getMaximumManaReduction(), "Mana", true, true);
        addSigned(lines, contribution.getFlatRegeneration(), "Mana regen", false);
        addPercentage(lines, contribution.getRegenerationIncrease(), "Mana regen", false, false);
        addPercentage(lines, contribution.getRegenerationReduction(), "Mana regen", true, true);
        addSigned(lines, contribution.getFlatLockoutSeconds(), "Mana regen delay", true);
        addPercentage(lines, contribution.getLockoutIncrease(), "Mana regen delay", false, true);
        addPercentage(lines, contribution.getLockoutReduction(), "Mana regen delay", true, false);
        addPositive(lines, contribution.getGlobalSpellEfficiency(), "Spell efficiency");
        // Each element entry gets its own line in the map's iteration order, and the enum name is
        // title-cased by titleCase.
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellEfficiency().entrySet()) {
            addPositive(lines, entry.getValue(), titleCase(entry.getKey().name()) + " spell efficiency");
        }
        addCostMultiplier(lines, contribution.getGlobalSpellCostMultiplier(), "Mana cost");
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellCostMultipliers().entrySet()) {
            addCostMultiplier(lines, entry.getValue(), titleCase(entry.getKey().name()) + " spell mana cost");
        }
        if (contribution.canRegenerateDuringPostCastLockout()) {
            lines.add(new TooltipLine("Mana regenerates during post-cast delay", false));
        }
        if (contribution.canRegenerateDuringContinuousCasting()) {
            lines.add(new TooltipLine("Mana regenerates during continuous casting", false));
        }
        return lines;
    }

    private static void addSigned(List<TooltipLine> lines, double value, String label,
            boolean positiveIsDetrimental) {
        // A positive value gets an explicit plus, and a negative one keeps the minus printed by
        // number. For example, -5 with positiveIsDetrimental false reads "-5 Mana" and is
        // detrimental. On the delay row, only values above zero are detrimental.
        if (value == 0.0D) return;
        lines.add(new TooltipLine((value > 0.0D ? "+" : "") + number(value) + " " + label,
                positiveIsDetrimental ? value > 0.0D : value < 0.0D));
    }

    private static void addPercentage(List<TooltipLine> lines, double value, String label, boolean negativeSign,
            boolean detrimental) {
        // The sign text depends only on negativeSign. For example, value 10 with negativeSign true
        // reads "-10% Mana", and detrimental is taken exactly as passed.
        if (value == 0.0D) return;
        lines.add(new TooltipLine((negativeSign ? "-" : "+") + number(value) + "% " + label, detrimental));
    }

    private static void addPositive(List<TooltipLine> lines, double value, String label) {
        if (value == 0.0D) return;
        lines.add(new TooltipLine("+" + number(value) + " " + label, false));
    }

    private static void addCostMultiplier(List<TooltipLine> lines, double multiplier, String label) {
        // A multiplier is shown as its percentage change from 1. For example, 0.75 gives "-25%"
        // and is not detrimental, while exactly 1 adds no line. 1.2 yields 19.999999999999996,
        // which number rounds to "+20%", and it is marked detrimental.
        double percentage = (multiplier - 1.0D) * 100.0D;
        if (percentage == 0.0D) return;
        lines.add(new TooltipLine((percentage > 0.0D ? "+" : "") + number(percentage) + "% " + label, percentage > 0.0D));
    }

    private static String titleCase(String value) {
        // The whole name is lowercased in the root locale and then only the first character is
        // uppercased. An empty name would throw at charAt(0).
        String lower = value.toLowerCase(java.util.Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String number(double value) {
        // A new formatter is built on each call. "0.##" rounds to two places and drops trailing
        // zeros, so 3.0 gives "3", 2.5 gives "2.5" and 1.236 gives "1.24". Root-locale symbols
        // keep the decimal separator a dot regardless of the default locale.
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(value);
    }

    /** Client-side display text plus whether its current numerical value is detrimental. */
    static final class TooltipLine {
        private final String text;
        private final boolean detrimental;

        private TooltipLine(String text, boolean detrimental) {
            this.text = text;
            this.detrimental = detrimental;
        }

        String getText() {
            return text;
        }

        boolean isDetrimental() {
            return detrimental;
        }
    }
}
