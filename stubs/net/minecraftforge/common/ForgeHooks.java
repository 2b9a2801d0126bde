// Stand-in for Forge's ForgeHooks, written from this project's call sites; not the host's code.
package net.minecraftforge.common;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class ForgeHooks {
    /** Posts LivingDamageEvent; a cancelled event deals no damage. */
    public static float onLivingDamage(EntityLivingBase entity, DamageSource source, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(entity, source, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
    }
}
