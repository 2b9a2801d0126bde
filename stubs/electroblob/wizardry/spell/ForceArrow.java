// Stand-in for Electroblob's Wizardry's ForceArrow, written from this project's call sites; not the host's code.
package electroblob.wizardry.spell;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.entity.projectile.EntityForceArrow;
import electroblob.wizardry.util.SpellModifiers;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

/** Fires an EntityForceArrow; on the server the arrow is spawned into the caster's world. */
public class ForceArrow extends Spell {
    public ForceArrow(String modID, String name, Element element, Tier tier, int cost, int cooldown) {
        super(modID, name, element, tier, cost, cooldown, false);
    }

    @Override
    public boolean cast(World world, EntityPlayer caster, EnumHand hand, int ticksInUse, SpellModifiers modifiers) {
        if (!world.field_72995_K) {
            EntityForceArrow arrow = new EntityForceArrow(world);
            arrow.setCaster(caster);
            addArrowExtras(arrow, caster, modifiers);
            world.func_72838_d(arrow);
        }
        return super.cast(world, caster, hand, ticksInUse, modifiers);
    }

    /** Sets the arrow up before it is spawned (ForceArrowMixin hooks its end). */
    protected void addArrowExtras(EntityForceArrow arrow, EntityLivingBase caster, SpellModifiers modifiers) {
    }
}
