// Stand-in for Electroblob's Wizardry's EntityForceArrow, written from this project's call sites; not the host's code.
package electroblob.wizardry.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

/** The Force Arrow projectile. Nothing moves it here: a test reports its hit or miss. */
public class EntityForceArrow extends Entity {
    private EntityLivingBase caster;

    public EntityForceArrow(World world) {
        super(world);
    }

    public EntityLivingBase getCaster() {
        return caster;
    }

    public void setCaster(EntityLivingBase caster) {
        this.caster = caster;
    }
}
