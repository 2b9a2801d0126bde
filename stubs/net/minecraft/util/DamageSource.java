// Stand-in for Minecraft's DamageSource, written from this project's call sites; not the host's code.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class DamageSource {
    private final String damageType;
    private boolean projectile;
    private boolean unblockable;

    public DamageSource(String damageType) {
        this.damageType = damageType;
    }

    public Entity func_76346_g() {
        return null;
    }

    public Entity func_76364_f() {
        return func_76346_g();
    }

    public boolean func_76352_a() {
        return projectile;
    }

    public boolean func_76363_c() {
        return unblockable;
    }

    public String func_76355_l() {
        return damageType;
    }
}
