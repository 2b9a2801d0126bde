// Stand-in for Electroblob's Wizardry's Spell, written from this project's call sites; not the host's code.
package electroblob.wizardry.spell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.util.SpellModifiers;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.translation.I18n;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * A spell with fixed stats. The base cast always succeeds and only counts itself in castCount;
 * subclasses (or tests) give it effects. For continuous spells the cost is per second of use.
 */
public class Spell {
    public static ForgeRegistry<Spell> registry = new ForgeRegistry<Spell>(Spell::getRegistryName);

    static {
        // As in the host, the built-in spells are registered before anything can look one up.
        Spells.init();
    }

    private final ResourceLocation registryName;
    private final Element element;
    private final Tier tier;
    private final int cost;
    private final int cooldown;
    public final boolean isContinuous;

    /** Successful casts and finished continuous uses, so a test can see the spell ran. */
    public int castCount;

    public Spell(String modID, String name, Element element, Tier tier, int cost, int cooldown,
            boolean isContinuous) {
        this.registryName = new ResourceLocation(modID, name);
        this.element = element;
        this.tier = tier;
        this.cost = cost;
        this.cooldown = cooldown;
        this.isContinuous = isContinuous;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public Element getElement() {
        return element;
    }

    public Tier getTier() {
        return tier;
    }

    public int getCost() {
        return cost;
    }

    /** Cooldown in ticks applied to the wand after the spell is cast (or, if continuous, finished). */
    public int getCooldown() {
        return cooldown;
    }

    public String getDescription() {
        return I18n.func_74838_a("spell." + registryName + ".desc");
    }

    public boolean cast(World world, EntityPlayer caster, EnumHand hand, int ticksInUse, SpellModifiers modifiers) {
        castCount++;
        return true;
    }

    /** Called when a continuous spell stops being used. */
    public void finishCasting(World world, EntityLivingBase caster, double x, double y, double z,
            EnumFacing direction, int duration, SpellModifiers modifiers) {
    }

    /** Every registered spell except the "none" placeholder, in registration order. */
    public static Collection<Spell> getAllSpells() {
        List<Spell> spells = new ArrayList<Spell>(registry.getValuesCollection());
        spells.remove(Spells.none);
        return Collections.unmodifiableList(spells);
    }

    @Override
    public String toString() {
        return String.valueOf(registryName);
    }
}
