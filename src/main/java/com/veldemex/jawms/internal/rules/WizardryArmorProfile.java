/*
 * Stores a mana maximum and a regeneration value for each of the four armor slots, plus an enabled
 * flag, all fixed at construction and exposed through getters.
 */
package com.veldemex.jawms.internal.rules;

/** Immutable Wizardry armor profile with per-slot mana maximum and regeneration. */
public final class WizardryArmorProfile {
    /**
     * Enabled, with every slot at maximum 10 and regeneration 0.4.
     */
    public static final WizardryArmorProfile DEFAULT =
            new WizardryArmorProfile(true, 10, 0.4D, 10, 0.4D, 10, 0.4D, 10, 0.4D);

    /**
     * The flag is stored independently of the slot values, so a disabled profile still keeps and
     * returns them.
     */
    private final boolean enabled;
    private final int helmetMaximum;
    private final double helmetRegeneration;
    private final int chestMaximum;
    private final double chestRegeneration;
    private final int legsMaximum;
    private final double legsRegeneration;
    private final int bootsMaximum;
    private final double bootsRegeneration;

    /**
     * Only the regeneration values are checked, and only for NaN or infinity. Maximums accept any
     * int, and regeneration may be zero or negative. All four checks run before any field is
     * assigned.
     */
    public WizardryArmorProfile(boolean enabled,
                                int helmetMaximum,
                                double helmetRegeneration,
                                int chestMaximum,
                                double chestRegeneration,
                                int legsMaximum,
                                double legsRegeneration,
                                int bootsMaximum,
                                double bootsRegeneration) {
        requireFinite(helmetRegeneration);
        requireFinite(chestRegeneration);
        requireFinite(legsRegeneration);
        requireFinite(bootsRegeneration);
        this.enabled = enabled;
        this.helmetMaximum = helmetMaximum;
        this.helmetRegeneration = helmetRegeneration;
        this.chestMaximum = chestMaximum;
        this.chestRegeneration = chestRegeneration;
        this.legsMaximum = legsMaximum;
        this.legsRegeneration = legsRegeneration;
        this.bootsMaximum = bootsMaximum;
        this.bootsRegeneration = bootsRegeneration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHelmetMaximum() {
        return helmetMaximum;
    }

    public double getHelmetRegeneration() {
        return helmetRegeneration;
    }

    public int getChestMaximum() {
        return chestMaximum;
    }

    public double getChestRegeneration() {
        return chestRegeneration;
    }

    public int getLegsMaximum() {
        return legsMaximum;
    }

    public double getLegsRegeneration() {
        return legsRegeneration;
    }

    public int getBootsMaximum() {
        return bootsMaximum;
    }

    public double getBootsRegeneration() {
        return bootsRegeneration;
    }

    /**
     * The message does not name the failing slot, so a rejected profile means one of the four
     * regeneration inputs was NaN or infinite.
     */
    private static void requireFinite(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Armor regeneration values must be finite.");
        }
    }
}
