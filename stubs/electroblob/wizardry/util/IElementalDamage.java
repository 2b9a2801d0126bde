// Stand-in for Electroblob's Wizardry's IElementalDamage, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

/** A damage source that carries a magic damage type. */
public interface IElementalDamage {
    MagicDamage.DamageType getType();
}
