// Stand-in for Minecraft's EntityDamageSourceIndirect, written from this project's call sites; not the host's code.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class EntityDamageSourceIndirect extends EntityDamageSource {
    private final Entity indirectEntity;

    public EntityDamageSourceIndirect(String damageType, Entity immediate, Entity indirect) {
        super(damageType, immediate);
        this.indirectEntity = indirect;
    }

    @Override
    public Entity func_76364_f() {
        return damageSourceEntity;
    }

    @Override
    public Entity func_76346_g() {
        return indirectEntity;
    }
}
