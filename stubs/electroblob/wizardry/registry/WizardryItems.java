// Stand-in for Electroblob's Wizardry's WizardryItems, written from this project's call sites; not the host's code.
package electroblob.wizardry.registry;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.item.ItemArtefact;
import electroblob.wizardry.item.ItemManaFlask;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.item.ItemWandUpgrade;
import electroblob.wizardry.item.ItemWizardArmour;
import electroblob.wizardry.item.ItemWizardArmour.ArmourClass;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.Item;

/** The built-in items, entered in Item.field_150901_e as "ebwizardry:<field name>" when this class loads. */
public final class WizardryItems {
    // Wands, magic element, one per tier.
    public static final Item magic_wand = item("magic_wand", new ItemWand(Tier.NOVICE, Element.MAGIC));
    public static final Item apprentice_wand = item("apprentice_wand", new ItemWand(Tier.APPRENTICE, Element.MAGIC));
    public static final Item advanced_wand = item("advanced_wand", new ItemWand(Tier.ADVANCED, Element.MAGIC));
    public static final Item master_wand = item("master_wand", new ItemWand(Tier.MASTER, Element.MAGIC));

    // Wand upgrades (WandHelper.applyUpgrade puts them on a wand).
    public static final Item storage_upgrade = item("storage_upgrade", new ItemWandUpgrade());
    public static final Item siphon_upgrade = item("siphon_upgrade", new ItemWandUpgrade());
    public static final Item condenser_upgrade = item("condenser_upgrade", new ItemWandUpgrade());
    public static final Item melee_upgrade = item("melee_upgrade", new ItemWandUpgrade());
    public static final Item cooldown_upgrade = item("cooldown_upgrade", new ItemWandUpgrade());

    // Artefacts.
    public static final Item ring_condensing = item("ring_condensing", new ItemArtefact(ItemArtefact.Type.RING));
    public static final Item ring_siphoning = item("ring_siphoning", new ItemArtefact(ItemArtefact.Type.RING));
    public static final Item ring_extraction = item("ring_extraction", new ItemArtefact(ItemArtefact.Type.RING));
    public static final Item ring_mana_return = item("ring_mana_return", new ItemArtefact(ItemArtefact.Type.RING));
    public static final Item charm_hunger_casting = item("charm_hunger_casting", new ItemArtefact(ItemArtefact.Type.CHARM));

    // Mana flasks.
    public static final Item mana_flask_small = item("mana_flask_small", new ItemManaFlask(ItemManaFlask.Size.SMALL));
    public static final Item mana_flask_medium = item("mana_flask_medium", new ItemManaFlask(ItemManaFlask.Size.MEDIUM));
    public static final Item mana_flask_large = item("mana_flask_large", new ItemManaFlask(ItemManaFlask.Size.LARGE));

    // Wizard armour, magic element, every class and slot.
    public static final Item wizard_hat = armour("wizard_hat", ArmourClass.WIZARD, EntityEquipmentSlot.HEAD);
    public static final Item wizard_robe = armour("wizard_robe", ArmourClass.WIZARD, EntityEquipmentSlot.CHEST);
    public static final Item wizard_leggings = armour("wizard_leggings", ArmourClass.WIZARD, EntityEquipmentSlot.LEGS);
    public static final Item wizard_boots = armour("wizard_boots", ArmourClass.WIZARD, EntityEquipmentSlot.FEET);
    public static final Item sage_hat = armour("sage_hat", ArmourClass.SAGE, EntityEquipmentSlot.HEAD);
    public static final Item sage_robe = armour("sage_robe", ArmourClass.SAGE, EntityEquipmentSlot.CHEST);
    public static final Item sage_leggings = armour("sage_leggings", ArmourClass.SAGE, EntityEquipmentSlot.LEGS);
    public static final Item sage_boots = armour("sage_boots", ArmourClass.SAGE, EntityEquipmentSlot.FEET);
    public static final Item battlemage_hat = armour("battlemage_hat", ArmourClass.BATTLEMAGE, EntityEquipmentSlot.HEAD);
    public static final Item battlemage_robe = armour("battlemage_robe", ArmourClass.BATTLEMAGE, EntityEquipmentSlot.CHEST);
    public static final Item battlemage_leggings = armour("battlemage_leggings", ArmourClass.BATTLEMAGE, EntityEquipmentSlot.LEGS);
    public static final Item battlemage_boots = armour("battlemage_boots", ArmourClass.BATTLEMAGE, EntityEquipmentSlot.FEET);
    public static final Item warlock_hat = armour("warlock_hat", ArmourClass.WARLOCK, EntityEquipmentSlot.HEAD);
    public static final Item warlock_robe = armour("warlock_robe", ArmourClass.WARLOCK, EntityEquipmentSlot.CHEST);
    public static final Item warlock_leggings = armour("warlock_leggings", ArmourClass.WARLOCK, EntityEquipmentSlot.LEGS);
    public static final Item warlock_boots = armour("warlock_boots", ArmourClass.WARLOCK, EntityEquipmentSlot.FEET);

    private WizardryItems() {
    }

    /** Loads this class, which registers the items above. */
    public static void init() {
    }

    /**
     * Each item is built when this class loads and only gets a registry name here. In Wizardry
     * these fields are object-holder placeholders, filled when Forge's item registry event runs.
     */
    private static Item item(String name, Item item) {
        return item.setRegistryName("ebwizardry", name);
    }

    private static Item armour(String name, ArmourClass armourClass, EntityEquipmentSlot slot) {
        return item(name, new ItemWizardArmour(armourClass, slot, Element.MAGIC));
    }
}
