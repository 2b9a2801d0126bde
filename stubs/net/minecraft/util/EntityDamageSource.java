// Stand-in for Minecraft's EntityDamageSource, written from this project's call sites; not the host's code.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class EntityDamageSource extends DamageSource {
    protected final Entity damageSourceEntity;
    private boolean thorns;

    public EntityDamageSource(String damageType, Entity source) {
        super(damageType);
        this.damageSourceEntity = source;
    }

    public boolean func_180139_w() {
        return thorns;
    }

    @Override
    public Entity func_76346_g() {
        return damageSourceEntity;
    }
}
