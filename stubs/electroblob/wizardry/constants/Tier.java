// Stand-in for Electroblob's Wizardry's Tier, written from this project's call sites; not the host's code.
package electroblob.wizardry.constants;

public enum Tier {
    NOVICE(700),
    APPRENTICE(1000),
    ADVANCED(1500),
    MASTER(2500);

    /** Mana capacity of a wand of this tier. */
    public final int maxCharge;

    Tier(int maxCharge) {
        this.maxCharge = maxCharge;
    }
}
