// Stand-in for Electroblob's Wizardry's Spells, written from this project's call sites; not the host's code.
package electroblob.wizardry.registry;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.spell.ForceArrow;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

/** The built-in spells, registered in Spell.registry as "ebwizardry:<name>". Costs are per cast, or per second if continuous. */
public final class Spells {
    /** What an empty wand slot holds; it never casts and is left out of Spell.getAllSpells(). */
    public static final Spell none = register(new Spell("ebwizardry", "none", Element.MAGIC, Tier.NOVICE, 0, 0, false) {
        @Override
        public boolean cast(World world, EntityPlayer caster, EnumHand hand, int ticksInUse, SpellModifiers modifiers) {
            return false;
        }
    });

    public static final Spell magic_missile = register(spell("magic_missile", Element.MAGIC, Tier.NOVICE, 5, 10, false));
    public static final Spell flame_ray = register(spell("flame_ray", Element.FIRE, Tier.NOVICE, 5, 0, true));
    public static final Spell fireball = register(spell("fireball", Element.FIRE, Tier.APPRENTICE, 10, 15, false));
    public static final Spell ice_shard = register(spell("ice_shard", Element.FROST, Tier.APPRENTICE, 10, 15, false));
    public static final Spell lightning_ray = register(spell("lightning_ray", Element.LIGHTNING, Tier.ADVANCED, 15, 0, true));
    public static final Spell life_drain = register(spell("life_drain", Element.NECROMANCY, Tier.APPRENTICE, 10, 0, true));
    public static final Spell meteor = register(spell("meteor", Element.EARTH, Tier.MASTER, 100, 200, false));
    public static final Spell heal = register(spell("heal", Element.HEALING, Tier.NOVICE, 5, 20, false));
    public static final Spell force_arrow = register(new ForceArrow("ebwizardry", "force_arrow", Element.SORCERY, Tier.APPRENTICE, 15, 20));

    /** Gives the caster the Font of Mana effect for 30 seconds, amplifier 0. */
    public static final Spell font_of_mana = register(new Spell("ebwizardry", "font_of_mana", Element.SORCERY, Tier.ADVANCED, 50, 300, false) {
        @Override
        public boolean cast(World world, EntityPlayer caster, EnumHand hand, int ticksInUse, SpellModifiers modifiers) {
            caster.func_70690_d(new PotionEffect(WizardryPotions.font_of_mana, 600, 0));
            return super.cast(world, caster, hand, ticksInUse, modifiers);
        }
    });

    private Spells() {
    }

    /** Loads this class, which registers the spells above. */
    public static void init() {
    }

    private static Spell spell(String name, Element element, Tier tier, int cost, int cooldown, boolean continuous) {
        return new Spell("ebwizardry", name, element, tier, cost, cooldown, continuous);
    }

    private static Spell register(Spell spell) {
        Spell.registry.register(spell);
        return spell;
    }
}
