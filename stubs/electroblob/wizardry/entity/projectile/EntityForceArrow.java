// Stand-in for Electroblob's Wizardry's EntityForceArrow, written from this project's call sites; not the host's code.
package electroblob.wizardry.entity.projectile;

import electroblob.wizardry.item.IManaStoringItem;
import electroblob.wizardry.util.MagicDamage;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;

/**
 * The Force Arrow projectile. Nothing moves it: a test drives it by calling onUpdate (it expires
 * after LIFETIME ticks), onEntityHit or onBlockHit. Hitting a block or expiring gives the arrow's
 * mana back to a wand in the caster's hands; hitting an entity deals force damage instead.
 */
public class EntityForceArrow extends Entity {
    public static final int LIFETIME = 20;
    public static final float BASE_DAMAGE = 4.0f;

    private EntityLivingBase caster;
    private int mana;
    private float damageMultiplier = 1.0f;
    public int ticksExisted;

    public EntityForceArrow(World world) {
        super(world);
    }

    public EntityLivingBase getCaster() {
        return caster;
    }

    public void setCaster(EntityLivingBase caster) {
        this.caster = caster;
    }

    public int getMana() {
        return mana;
    }

    public void setMana(int mana) {
        this.mana = mana;
    }

    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }

    public void onUpdate() {
        if (field_70128_L) {
            return;
        }
        if (++ticksExisted > LIFETIME) {
            returnManaToCaster();
            func_70106_y();
        }
    }

    public void onEntityHit(EntityLivingBase hit) {
        hit.attackEntityFrom(MagicDamage.causeIndirectMagicDamage(this, caster, MagicDamage.DamageType.FORCE),
                BASE_DAMAGE * damageMultiplier);
        func_70106_y();
    }

    public void onBlockHit(RayTraceResult hit) {
        returnManaToCaster();
        func_70106_y();
    }

    /** Recharges the first mana-storing item in the caster's hands (main hand first); not for creative players. */
    protected void returnManaToCaster() {
        if (!(caster instanceof EntityPlayer) || ((EntityPlayer) caster).func_184812_l_() || mana <= 0) {
            return;
        }
        ItemStack[] held = {caster.func_184614_ca(), caster.func_184592_cb()};
        for (ItemStack stack : held) {
            if (!stack.func_190926_b() && stack.func_77973_b() instanceof IManaStoringItem) {
                ((IManaStoringItem) stack.func_77973_b()).rechargeMana(stack, mana);
                return;
            }
        }
    }
}
