// Stand-in for Electroblob's Wizardry's IndirectMagicDamage, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

import java.util.Locale;

import net.minecraft.entity.Entity;
import net.minecraft.util.EntityDamageSourceIndirect;

/** Magic damage whose immediate source is a projectile and whose true source is the caster. */
public class IndirectMagicDamage extends EntityDamageSourceIndirect implements IElementalDamage {
    private final MagicDamage.DamageType type;

    public IndirectMagicDamage(Entity magic, Entity caster, MagicDamage.DamageType type) {
        super(type.name().toLowerCase(Locale.ROOT), magic, caster);
        this.type = type;
    }

    @Override
    public MagicDamage.DamageType getType() {
        return type;
    }
}
