/*
 * Turns one ManaContribution into tooltip lines in a fixed order. Maximum mana comes first, then
 * regeneration and lockout (each as flat, increase and reduction), then global and per-element
 * efficiency, global and per-element cost, and finally the two permission lines. A zero value or a
 * cost multiplier of exactly 1 produces no line. Each line starts with a red formatting code when
 * its effect is detrimental and a blue one otherwise. Numbers are formatted with the root locale
 * and at most two decimals, and the returned list is unmodifiable.
 */
package com.veldemex.jawms.api;

import electroblob.wizardry.constants.Element;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.text.TextFormatting;

/** Convenience conversion from a single profile contribution to conventional tooltip lines. */
public final class ManaTooltips {

    private ManaTooltips() { }

    /**
     * A null contribution throws; a contribution whose values all have no effect yields an empty
     * list.
     */
    public static List<String> format(ManaContribution contribution) {
        if (contribution == null) {
            throw new NullPointerException("contribution");
        }
        List<String> lines = new ArrayList<String>();
        addSigned(lines, contribution.getFlatMaximumMana(), "Mana", false);
        addPercentage(lines, contribution.getMaximumManaIncrease(), "Mana", false, false);
        // Increase lines always get "+" and reduction lines always get "-" in front of the stored
        // number, so a reduction of 25 reads "-25% Mana" in red.
        addPercentage(lines, contribution.getMaximumManaReduction(), "Mana", true, true);
        addSigned(lines, contribution.getFlatRegeneration(), "Mana regen", false);
        addPercentage(lines, contribution.getRegenerationIncrease(), "Mana regen", false, false);
        addPercentage(lines, contribution.getRegenerationReduction(), "Mana regen", true, true);
        // For lockout, the colours are reversed: a longer delay is detrimental, so a positive flat
        // value and an increase are red, and a reduction is blue.
        addSigned(lines, contribution.getFlatLockoutSeconds(), "Mana regen delay", true);
        addPercentage(lines, contribution.getLockoutIncrease(), "Mana regen delay", false, true);
        addPercentage(lines, contribution.getLockoutReduction(), "Mana regen delay", true, false);
        addPositive(lines, contribution.getGlobalSpellEfficiency(), "Spell efficiency");
        // Element lines follow the map's iteration order, and each element's constant name is
        // title-cased to build the label.
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellEfficiency().entrySet()) {
            addPositive(lines, entry.getValue().doubleValue(),
                    titleCase(entry.getKey().name()) + " spell efficiency");
        }
        addCostMultiplier(lines, contribution.getGlobalSpellCostMultiplier(), "Mana cost");
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellCostMultipliers().entrySet()) {
            addCostMultiplier(lines, entry.getValue().doubleValue(),
                    titleCase(entry.getKey().name()) + " spell mana cost");
        }
        if (contribution.canRegenerateDuringPostCastLockout()) {
            add(lines, "Mana regenerates during post-cast delay", false);
        }
        if (contribution.canRegenerateDuringContinuousCasting()) {
            add(lines, "Mana regenerates during continuous casting", false);
        }
        return Collections.unmodifiableList(lines);
    }

    private static void addSigned(List<String> lines, double value, String label,
                                  boolean positiveIsDetrimental) {
        // A negative value gets no "+" because number() already prints the minus sign: 5 gives "+5
        // Mana" in blue, and -5 gives "-5 Mana" in red. With positiveIsDetrimental set, +2 turns
        // red instead.
        if (value == 0.0D) {
            return;
        }
        add(lines, (value > 0.0D ? "+" : "") + number(value) + " " + label,
                positiveIsDetrimental ? value > 0.0D : value < 0.0D);
    }

    private static void addPercentage(List<String> lines, double value, String label,
                                      boolean negativeSign, boolean detrimental) {
        // The caller chooses both the sign and the colour; the value itself is printed as given.
        if (value == 0.0D) {
            return;
        }
        add(lines, (negativeSign ? "-" : "+") + number(value) + "% " + label, detrimental);
    }

    /**
     * Always printed with "+" and in blue.
     */
    private static void addPositive(List<String> lines, double value, String label) {
        if (value == 0.0D) {
            return;
        }
        add(lines, "+" + number(value) + " " + label, false);
    }

    private static void addCostMultiplier(List<String> lines, double multiplier, String label) {
        // Converts the multiplier to a percentage change: 1.25 gives +25 (red), and 0.8 gives
        // about -19.999999999999996, which number() rounds to "-20" (blue). A multiplier of
        // exactly 1.0 gives 0 and no line.
        double percentage = (multiplier - 1.0D) * 100.0D;
        if (percentage == 0.0D) {
            return;
        }
        add(lines, (percentage > 0.0D ? "+" : "") + number(percentage) + "% " + label,
                percentage > 0.0D);
    }

    private static void add(List<String> lines, String text, boolean detrimental) {
        // Concatenating a TextFormatting value inserts its formatting code at the start of the
        // line.
        lines.add((detrimental ? TextFormatting.RED : TextFormatting.BLUE) + text);
    }

    private static String titleCase(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Lowercases with Locale.ROOT so locale-specific rules do not change letters, then
        // capitalises only the first character; underscores are kept. An empty string would throw
        // at charAt(0).
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String number(double value) {
        // "0.##" prints at most two decimals and drops trailing zeros: 3.0 gives "3", 2.5 gives
        // "2.5", and 0.125 gives "0.12" under DecimalFormat's default half-even rounding. Root
        // symbols fix the decimal separator as '.'.
        DecimalFormat format = new DecimalFormat("0.##",
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        return format.format(value);
    }
}
