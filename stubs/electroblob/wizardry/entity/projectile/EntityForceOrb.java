// Stand-in for Electroblob's Wizardry's EntityForceOrb, written from this project's call sites; not the host's code.
package electroblob.wizardry.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

/** The Force Orb projectile; only who threw it is modelled. */
public class EntityForceOrb extends Entity {
    private EntityLivingBase thrower;

    public EntityForceOrb(World world) {
        super(world);
    }

    public EntityForceOrb(World world, EntityLivingBase thrower) {
        super(world);
        this.thrower = thrower;
    }

    public EntityLivingBase func_85052_h() {
        return thrower;
    }

}
