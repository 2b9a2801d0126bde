// Stand-in for Forge's LivingDamageEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class LivingDamageEvent extends Event {
    private final EntityLivingBase entity;
    private final DamageSource source;
    /**
     * Unlike Forge's LivingDamageEvent, whose setAmount lets listeners change the damage, this
     * stub has no setter, so the amount stays as constructed.
     */
    private float amount;

    public LivingDamageEvent(EntityLivingBase entity, DamageSource source, float amount) {
        this.entity = entity;
        this.source = source;
        this.amount = amount;
    }

    public EntityLivingBase getEntityLiving() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

}
