/*
 * Holds a mana-efficiency bonus for each of four armor classes, plus a separate sage value for a
 * non-matching full set, all validated once and then read-only. getPerPiece maps each armor class
 * to its value. The non-matching full-set value is returned only by its own getter.
 */
package com.veldemex.jawms.internal.rules;

import electroblob.wizardry.item.ItemWizardArmour;

/** Wizardry armor mana-efficiency bonus profile, per armor class. */
public final class WizardryArmorEfficiencyProfile {
    /**
     * Enabled, with wizard 10, sage 20, battlemage 5, warlock 10 and non-matching sage full set
     * 20.
     */
    public static final WizardryArmorEfficiencyProfile DEFAULT =
            new WizardryArmorEfficiencyProfile(true, 10.0D, 20.0D, 5.0D, 10.0D, 20.0D);

    private final boolean enabled;
    private final double wizard;
    private final double sage;
    private final double battlemage;
    private final double warlock;
    private final double sageNonmatchingFullSet;

    public WizardryArmorEfficiencyProfile(boolean enabled,
                                          double wizard,
                                          double sage,
                                          double battlemage,
                                          double warlock,
                                          double sageNonmatchingFullSet) {
        this.enabled = enabled;
        this.wizard = valid(wizard, "wizard");
        this.sage = valid(sage, "sage");
        this.battlemage = valid(battlemage, "battlemage");
        this.warlock = valid(warlock, "warlock");
        this.sageNonmatchingFullSet = valid(sageNonmatchingFullSet, "sageNonmatchingFullSet");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A null class throws NullPointerException from the enum switch, and any class other than the
     * four listed throws IllegalArgumentException.
     */
    public double getPerPiece(ItemWizardArmour.ArmourClass armourClass) {
        switch (armourClass) {
            case WIZARD: return wizard;
            case SAGE: return sage;
            case BATTLEMAGE: return battlemage;
            case WARLOCK: return warlock;
            default: throw new IllegalArgumentException("Unknown Wizardry armor class: " + armourClass);
        }
    }

    public double getWizard() {
        return wizard;
    }

    public double getSage() {
        return sage;
    }

    public double getBattlemage() {
        return battlemage;
    }

    public double getWarlock() {
        return warlock;
    }

    public double getSageNonmatchingFullSet() {
        return sageNonmatchingFullSet;
    }

    private static double valid(double value, String name) {
        // The isFinite test comes first because NaN < 0 is false, so NaN would otherwise be
        // accepted. Zero is allowed.
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative.");
        }
        return value;
    }
}
