// Stand-in for Electroblob's Wizardry's MagicDamage, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

import java.util.Locale;

import net.minecraft.entity.Entity;
import net.minecraft.util.EntityDamageSource;

/** Direct magic damage from an entity; its damage type string is the type's lower-case name. */
public class MagicDamage extends EntityDamageSource implements IElementalDamage {
    private final DamageType type;

    public MagicDamage(Entity source, DamageType type) {
        super(type.name().toLowerCase(Locale.ROOT), source);
        this.type = type;
    }

    @Override
    public DamageType getType() {
        return type;
    }

    public static MagicDamage causeDirectMagicDamage(Entity source, DamageType type) {
        return new MagicDamage(source, type);
    }

    public enum DamageType {
        MAGIC, FIRE, FROST, SHOCK, WITHER, FORCE, RADIANT
    }
}
