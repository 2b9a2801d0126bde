/*
 * Turns each non-empty stack in the four armor slots, both hands and any optional slot source into
 * mana contributions. There are two parallel paths. The record path adds an item-source record for
 * a configured rule or for generated Wizardry armor, then still asks the provider registry,
 * passing a flag that says whether the stack was overridden. The contribution path stops at the
 * first of configured rule, generated armor or registry. Generated armor joins flat armor-profile
 * bonuses with Wizardry element efficiency, plus a Sage full-set bonus that is counted on the
 * helmet.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaContributionSourceKind;
import com.veldemex.jawms.api.ManaItemContext;
import com.veldemex.jawms.api.ManaSlotCategory;
import com.veldemex.jawms.internal.rules.ConfiguredItemRule;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.WizardryArmorEfficiencyProfile;
import com.veldemex.jawms.internal.rules.WizardryArmorProfile;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.item.ItemWizardArmour;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Collects every stack that uses the same active-slot rules as gameplay.
 */
public final class ActiveStackCollector {

    /**
     * Head-to-feet order; context assigns the matching armor indices 0 to 3.
     */
    private static final EntityEquipmentSlot[] ARMOR_SLOTS = {
        EntityEquipmentSlot.HEAD,
        EntityEquipmentSlot.CHEST,
        EntityEquipmentSlot.LEGS,
        EntityEquipmentSlot.FEET
    };

    private ActiveStackCollector() {
    }

    /**
     * Collects the applied contributions of every active stack.
     */
    public static List<ManaContribution> collect(EntityPlayer player, GameplayRules rules) {
        // Keeps only APPLIED records, in collection order; EMPTY item-source records and any
        // non-applied registry records are dropped.
        List<ManaContribution> result = new ArrayList<>();
        for (ContributionEvaluationRecord record : collectRecords(player, rules)) {
            if (record.getDisposition() == ManaContributionDisposition.APPLIED) {
                result.add(record.getContribution());
            }
        }
        return result;
    }

    public static List<ContributionEvaluationRecord> collectRecords(
            EntityPlayer player, GameplayRules rules) {
        if (player == null || rules == null) {
            throw new NullPointerException("player and rules must not be null");
        }
        List<ContributionEvaluationRecord> records = new ArrayList<>();
        // Record order is armor from head to feet, then main hand, then off hand, then each
        // optional source in list order.
        for (EntityEquipmentSlot slot : ARMOR_SLOTS) {
            collectStackRecords(player, player.func_184582_a(slot), slot, rules, records);
        }

        collectStackRecords(player, player.func_184582_a(EntityEquipmentSlot.MAINHAND),
            EntityEquipmentSlot.MAINHAND, rules, records);
        collectStackRecords(player, player.func_184582_a(EntityEquipmentSlot.OFFHAND),
            EntityEquipmentSlot.OFFHAND, rules, records);

        // Stacks reported by optional sources go through the category-and-index overload, which
        // never builds generated armor.
        for (ActiveSlotSource source : ActiveSlotSources.current()) {
            source.collect(player,
                (stack, category, slotIndex) -> collectStackRecords(player, stack, category, slotIndex,
                    rules, records));
        }
        return records;
    }

    private static void collectStackRecords(EntityPlayer player, ItemStack stack,
            ManaSlotCategory category, int slotIndex, GameplayRules rules,
            List<ContributionEvaluationRecord> destination) {
        // Null stacks and stacks for which func_190926_b is true add no record at all, not even an
        // EMPTY one.
        if (stack == null || stack.func_190926_b()) return;
        collectResolvedStackRecords(player, new ManaItemContext(stack, category, slotIndex),
            rules.findConfiguredItemRule(stack), null, rules, destination,
            ManaProviderRegistry.instance());
    }

    private static void collectStackRecords(EntityPlayer player, ItemStack stack,
            EntityEquipmentSlot slot, GameplayRules rules,
            List<ContributionEvaluationRecord> destination) {
        if (stack == null || stack.func_190926_b()) return;
        ConfiguredItemRule explicit = rules.findConfiguredItemRule(stack);
        // Generated armor is built only for ARMOR-type slots, so a Wizardry piece held in a hand
        // gets none. generatedWizardryArmor may still return null, which leaves only the
        // configured-rule and registry layers.
        ManaContribution generated = slot.func_188453_a() == EntityEquipmentSlot.Type.ARMOR
            && rules.hasGeneratedWizardryArmor(stack)
                ? generatedWizardryArmor(player, stack, slot, rules) : null;
        collectResolvedStackRecords(player, context(stack, slot), explicit, generated, rules,
            destination, ManaProviderRegistry.instance());
    }

    static void collectResolvedStackRecords(EntityPlayer player, ManaItemContext context,
            ConfiguredItemRule explicit, ManaContribution generated, GameplayRules rules,
            List<ContributionEvaluationRecord> destination, ManaProviderRegistry registry) {
        ResourceLocation itemId = context.getStack().func_77973_b().getRegistryName();
        // The registry is evaluated even when this flag is true; the flag only tells it whether a
        // configured rule or generated armor already exists.
        boolean overridden = explicit != null || generated != null;
        // A configured rule wins over generated armor: when both exist, only the configured record
        // is added.
        if (explicit != null) {
            destination.add(itemSource(configuredSourceId(explicit),
                ManaContributionSourceKind.CONFIGURED_ITEM, itemId, context,
                explicit.getContribution()));
        } else if (generated != null) {
            destination.add(itemSource(
                new ResourceLocation("jawms", "generated_wizardry_armor"),
                ManaContributionSourceKind.GENERATED_WIZARDRY_ARMOR, itemId, context, generated));
        }
        destination.addAll(registry.evaluateItemRecords(player, context, rules, overridden));
    }

    private static ContributionEvaluationRecord itemSource(ResourceLocation sourceId,
            ManaContributionSourceKind sourceKind, ResourceLocation itemId,
            ManaItemContext context, ManaContribution contribution) {
        // An empty contribution is recorded as EMPTY with a null contribution, so collect leaves
        // it out; any other contribution becomes APPLIED with failure NONE.
        boolean empty = contribution.isEmpty();
        return ContributionEvaluationRecord.item(sourceId, sourceKind,
            empty ? ManaContributionDisposition.EMPTY : ManaContributionDisposition.APPLIED,
            ManaContributionFailure.NONE, itemId, context, empty ? null : contribution);
    }

    private static ResourceLocation configuredSourceId(ConfiguredItemRule rule) {
        ResourceLocation itemId = rule.getItemId();
        // Gives each rule a distinct source id. The path joins the two components read from the
        // item id with the metadata, so metadata 3 ends in /3 and the wildcard ends in /wildcard.
        String metadata = rule.getMetadata() == ConfiguredItemRule.WILDCARD_METADATA
            ? "wildcard" : Integer.toString(rule.getMetadata());
        return new ResourceLocation("jawms",
            "configured_item/" + itemId.func_110624_b() + "/" + itemId.func_110623_a() + "/" + metadata);
    }

    /**
     * Stacks from optional sources get a configured-rule lookup only; generated armor is never
     * considered here.
     */
    static void collectStack(EntityPlayer player, ItemStack stack, ManaSlotCategory category,
            int slotIndex, GameplayRules rules, List<ManaContribution> destination) {
        if (stack == null || stack.func_190926_b()) return;
        ConfiguredItemRule explicit = rules.findConfiguredItemRule(stack);
        collectResolvedStack(player, new ManaItemContext(stack, category, slotIndex),
            explicit, null, rules, destination, ManaProviderRegistry.instance());
    }

    /**
     * Adds one equipped stack, allowing only an explicit rule to override Wizardry armor.
     */
    static void collectStack(EntityPlayer player, ItemStack stack, EntityEquipmentSlot slot,
            GameplayRules rules, List<ManaContribution> destination) {
        if (stack == null || stack.func_190926_b()) return;

        ConfiguredItemRule explicit = rules.findConfiguredItemRule(stack);
        ManaContribution generated = null;
        if (slot.func_188453_a() == EntityEquipmentSlot.Type.ARMOR
                && rules.hasGeneratedWizardryArmor(stack)) {
            generated = generatedWizardryArmor(player, stack, slot, rules);
        }

        collectResolvedStack(player, context(stack, slot), explicit, generated, rules, destination,
            ManaProviderRegistry.instance());
    }

    static void collectResolvedStack(EntityPlayer player, ItemStack stack,
            EntityEquipmentSlot slot, ConfiguredItemRule explicit, ManaContribution generated,
            GameplayRules rules, List<ManaContribution> destination,
            ManaProviderRegistry registry) {
        collectResolvedStack(player, context(stack, slot), explicit, generated, rules, destination,
            registry);
    }

    static void collectResolvedStack(EntityPlayer player, ManaItemContext context,
            ConfiguredItemRule explicit, ManaContribution generated, GameplayRules rules,
            List<ManaContribution> destination, ManaProviderRegistry registry) {
        // First match wins. A configured rule's contribution is added even when it is empty, then
        // generated armor is tried, and the registry runs only when neither exists.
        if (explicit != null) {
            destination.add(explicit.getContribution());
            return;
        }
        if (generated != null) {
            destination.add(generated);
            return;
        }
        destination.addAll(registry.evaluateItem(player, context, rules));
    }

    /**
     * Armor maps to ARMOR with HEAD 0, CHEST 1, LEGS 2 and FEET 3; each hand is index 0 in its own
     * category; any other slot throws.
     */
    private static ManaItemContext context(ItemStack stack, EntityEquipmentSlot slot) {
        switch (slot) {
            case HEAD:
                return new ManaItemContext(stack, ManaSlotCategory.ARMOR, 0);
            case CHEST:
                return new ManaItemContext(stack, ManaSlotCategory.ARMOR, 1);
            case LEGS:
                return new ManaItemContext(stack, ManaSlotCategory.ARMOR, 2);
            case FEET:
                return new ManaItemContext(stack, ManaSlotCategory.ARMOR, 3);
            case MAINHAND:
                return new ManaItemContext(stack, ManaSlotCategory.MAIN_HAND, 0);
            case OFFHAND:
                return new ManaItemContext(stack, ManaSlotCategory.OFF_HAND, 0);
            default:
                throw new IllegalArgumentException("Unsupported active equipment slot: " + slot);
        }
    }

    /**
     * Creates one slot's configured generated Wizardry armor bonus.
     */
    public static ManaContribution generatedWizardryArmor(EntityEquipmentSlot slot,
            WizardryArmorProfile profile) {
        // Returns null when the profile is disabled or the slot is not an armor slot; callers read
        // null as having no generated layer.
        if (!profile.isEnabled()) return null;

        switch (slot) {
            case HEAD:
                return armorContribution(profile.getHelmetMaximum(), profile.getHelmetRegeneration());
            case CHEST:
                return armorContribution(profile.getChestMaximum(), profile.getChestRegeneration());
            case LEGS:
                return armorContribution(profile.getLegsMaximum(), profile.getLegsRegeneration());
            case FEET:
                return armorContribution(profile.getBootsMaximum(), profile.getBootsRegeneration());
            default:
                return null;
        }
    }

    /**
     * Adds the Wizardry element/class efficiency contribution to the slot's generated bonus.
     */
    public static ManaContribution generatedWizardryArmor(EntityPlayer player, ItemStack stack,
            EntityEquipmentSlot slot, GameplayRules rules) {
        ManaContribution mana = generatedWizardryArmor(slot, rules.getArmorProfile());
        // Non-Wizardry items keep only the flat profile bonus, which may be null.
        if (!(stack.func_77973_b() instanceof ItemWizardArmour)) return mana;

        ItemWizardArmour armor = (ItemWizardArmour) stack.func_77973_b();
        WizardryArmorEfficiencyProfile efficiency = rules.getArmorEfficiencyProfile();
        if (!efficiency.isEnabled()) return mana;

        ManaContribution.Builder builder = ManaContribution.builder();
        // Flat values are copied only when the profile layer exists, so with the profile disabled
        // the result carries efficiency alone.
        if (mana != null) {
            builder.flatMaximumMana(mana.getFlatMaximumMana())
                .flatRegeneration(mana.getFlatRegeneration());
        }
        // Points depend on the armor class. A piece with no element counts as MAGIC, so a fire
        // piece adds its class's per-piece points to FIRE only.
        double points = efficiency.getPerPiece(armor.armourClass);
        Element matchingElement = armor.element == null ? Element.MAGIC : armor.element;
        builder.elementSpellEfficiency(matchingElement, points);
        // The Sage bonus is checked on the helmet only, so a full set earns it once. It needs a
        // full matching set, mana in every piece, and all four slots on the generated layer. When
        // all hold, each element except the matching one gets the nonmatching full-set value.
        if (slot == EntityEquipmentSlot.HEAD
                && armor.armourClass == ItemWizardArmour.ArmourClass.SAGE
                && ItemWizardArmour.isWearingFullSet(player, armor.element, armor.armourClass)
                && ItemWizardArmour.doAllArmourPiecesHaveMana(player)
                && allArmorUsesGeneratedLayer(player, rules)) {
            for (Element element : Element.values()) {
                if (element != matchingElement) {
                    builder.elementSpellEfficiency(element, efficiency.getSageNonmatchingFullSet());
                }
            }
        }
        return builder.build();
    }

    private static boolean allArmorUsesGeneratedLayer(EntityPlayer player, GameplayRules rules) {
        // A piece counts only when it has generated Wizardry armor and no configured rule, because
        // a configured rule replaces the generated layer for that stack.
        return allArmorUsesGeneratedLayer(player, stack ->
            rules.hasGeneratedWizardryArmor(stack) && rules.findConfiguredItemRule(stack) == null);
    }

    /**
     * The predicate sees each of the four equipped stacks, including empty ones, and the first
     * failing slot returns false.
     */
    static boolean allArmorUsesGeneratedLayer(EntityPlayer player, Predicate<ItemStack> usesGeneratedLayer) {
        for (EntityEquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack equipped = player.func_184582_a(slot);
            if (!usesGeneratedLayer.test(equipped)) return false;
        }
        return true;
    }

    /**
     * A flat bonus with no efficiency entries.
     */
    private static ManaContribution armorContribution(int maximum, double regeneration) {
        return ManaContribution.builder()
            .flatMaximumMana(maximum)
            .flatRegeneration(regeneration)
            .build();
    }
}
