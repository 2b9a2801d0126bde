/*
 * Turns a player's held wand upgrades, equipped condensing rings and font of mana potion effect
 * into mana contributions, each gated by a switch in WizardryIntegrationRules. collectRecords
 * builds up to three player-wide records tagged as Wizardry passive sources, and collect keeps
 * only the contributions of records marked APPLIED. Levels are clamped to zero or above, and
 * per-level rule values are scaled by saturatedMultiply, so any non-finite product becomes
 * Double.MAX_VALUE.
 */
package com.veldemex.jawms.internal.integration.wizardry;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaContributionSourceKind;
import com.veldemex.jawms.internal.modifier.ContributionEvaluationRecord;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.event.ArtefactCheckEvent;
import electroblob.wizardry.item.ItemArtefact;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.registry.WizardryPotions;
import electroblob.wizardry.util.WandHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Converts Wizardry item/potion/artefact state into pure JAWMS contributions. */
public final class WizardryPassiveContributionAdapter {
    /**
     * Source ids that label each record, one per passive source.
     */
    private static final ResourceLocation HELD_UPGRADES =
            new ResourceLocation("jawms", "wizardry_held_upgrades");
    private static final ResourceLocation CONDENSING =
            new ResourceLocation("jawms", "wizardry_condensing");
    private static final ResourceLocation FONT =
            new ResourceLocation("jawms", "wizardry_font_of_mana");

    private WizardryPassiveContributionAdapter() {
    }

    public static List<ManaContribution> collect(
            final EntityPlayer player,
            final WizardryIntegrationRules rules) {
        final List<ManaContribution> result = new ArrayList<ManaContribution>();
        for (final ContributionEvaluationRecord record : collectRecords(player, rules)) {
            if (record.getDisposition() == ManaContributionDisposition.APPLIED) {
                result.add(record.getContribution());
            }
        }
        return result;
    }

    public static List<ContributionEvaluationRecord> collectRecords(
            final EntityPlayer player,
            final WizardryIntegrationRules rules) {
        if (player == null || rules == null) {
            throw new NullPointerException("player and rules must not be null");
        }
        // Capacity 3 matches the three sources checked below: held upgrades, condensing rings and
        // the font effect.
        final List<ContributionEvaluationRecord> result =
                new ArrayList<ContributionEvaluationRecord>(3);
        // Null when both upgrade levels are zero, in which case no held-upgrades record is added
        // at all.
        final ManaContribution held = heldWandContribution(player, rules);
        if (held != null) {
            result.add(passive(HELD_UPGRADES, held));
        }
        final int condensingCount = rules.isCondensingEnabled()
                ? activeCondensingRingCount(player)
                : 0;
        if (condensingCount > 0) {
            result.add(passive(
                    CONDENSING,
                    condensingContribution(condensingCount, rules)));
        }
        // The potion registry field is checked for null before the lookup; a null effect means the
        // player has none, and no font record is added.
        if (rules.isFontEnabled() && WizardryPotions.font_of_mana != null) {
            final PotionEffect effect = player.func_70660_b(WizardryPotions.font_of_mana);
            if (effect != null) {
                result.add(passive(
                        FONT,
                        fontContribution(effect.func_76458_c(), rules)));
            }
        }
        return result;
    }

    private static ContributionEvaluationRecord passive(
            final ResourceLocation sourceId,
            final ManaContribution contribution) {
        // An empty contribution gives an EMPTY record with a null contribution, which collect then
        // leaves out.
        final boolean empty = contribution.isEmpty();
        return ContributionEvaluationRecord.playerWide(
                sourceId,
                ManaContributionSourceKind.WIZARDRY_PASSIVE,
                empty
                        ? ManaContributionDisposition.EMPTY
                        : ManaContributionDisposition.APPLIED,
                ManaContributionFailure.NONE,
                empty ? null : contribution);
    }

    public static int aggregateHeldUpgrade(
            final EntityPlayer player,
            final Item upgrade,
            final WizardryIntegrationRules.HeldWandAggregation aggregation) {
        // Each hand's stack is read separately, and stacks that are not wands count as level 0.
        final int main = upgradeLevel(player.func_184614_ca(), upgrade);
        final int off = upgradeLevel(player.func_184592_cb(), upgrade);
        return aggregateLevels(main, off, aggregation);
    }

    private static ManaContribution heldWandContribution(
            final EntityPlayer player,
            final WizardryIntegrationRules rules) {
        // A disabled upgrade counts as level 0 without inspecting the held items.
        final int storageLevel = rules.isStorageEnabled()
                ? aggregateHeldUpgrade(
                        player,
                        WizardryItems.storage_upgrade,
                        rules.getHeldWandAggregation())
                : 0;
        final int condenserLevel = rules.isCondenserEnabled()
                ? aggregateHeldUpgrade(
                        player,
                        WizardryItems.condenser_upgrade,
                        rules.getHeldWandAggregation())
                : 0;
        return heldContribution(storageLevel, condenserLevel, rules);
    }

    static int aggregateLevels(
            final int main,
            final int off,
            final WizardryIntegrationRules.HeldWandAggregation aggregation) {
        // With HIGHEST, levels 3 and 2 give 3; with any other mode they give 5. The sum is taken
        // in long and capped at Integer.MAX_VALUE so two large levels cannot wrap negative.
        final int nonNegativeMain = Math.max(0, main);
        final int nonNegativeOff = Math.max(0, off);
        if (aggregation == WizardryIntegrationRules.HeldWandAggregation.HIGHEST) {
            return Math.max(nonNegativeMain, nonNegativeOff);
        }
        final long sum = (long) nonNegativeMain + nonNegativeOff;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    static ManaContribution heldContribution(
            final int storageLevel,
            final int condenserLevel,
            final WizardryIntegrationRules rules) {
        final int safeStorage = Math.max(0, storageLevel);
        final int safeCondenser = Math.max(0, condenserLevel);
        // Returns null rather than an empty contribution when neither upgrade is present, so
        // collectRecords skips the source entirely.
        if (safeStorage == 0 && safeCondenser == 0) {
            return null;
        }
        return ManaContribution.builder()
                .maximumManaIncrease(storageMaximumIncrease(safeStorage, rules))
                .regenerationIncrease(condenserRegenerationIncrease(safeCondenser, rules))
                .build();
    }

    public static double storageMaximumIncrease(
            final int level,
            final WizardryIntegrationRules rules) {
        // For example, 10.0 per level at level 3 gives 30.0; a negative level is treated as 0.
        return saturatedMultiply(rules.getStorageManaIncreasePerLevel(), Math.max(0, level));
    }

    public static double condenserRegenerationIncrease(
            final int level,
            final WizardryIntegrationRules rules) {
        return saturatedMultiply(
                rules.getCondenserRegenerationIncreasePerLevel(),
                Math.max(0, level));
    }

    /**
     * Counts active Wizardry Condensing rings. Returns zero when the ring is
     * disabled or Wizardry's artefact check event is cancelled; an ALLOW
     * result counts at least one ring.
     */
    public static int activeCondensingRingCount(final EntityPlayer player) {
        if (player == null) {
            throw new NullPointerException("player");
        }
        // The instanceof test also returns 0 when the registry field is null.
        if (!(WizardryItems.ring_condensing instanceof ItemArtefact)) {
            return 0;
        }
        final ItemArtefact condensing = (ItemArtefact) WizardryItems.ring_condensing;
        if (!condensing.isEnabled()) {
            return 0;
        }
        final ArtefactCheckEvent event = new ArtefactCheckEvent(player, condensing);
        // Forge's post returns true when the event was cancelled, which overrides any worn rings.
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return 0;
        }
        int count = 0;
        // Each active ring slot holding this item adds one, so two worn condensing rings count as
        // 2.
        for (final ItemArtefact artefact : ItemArtefact.getActiveArtefacts(
                player,
                ItemArtefact.Type.RING)) {
            if (artefact == WizardryItems.ring_condensing) {
                count++;
            }
        }
        // An ALLOW result reports at least one ring even if none is worn, but never lowers a
        // higher count.
        if (event.getResult() == Event.Result.ALLOW) {
            return Math.max(1, count);
        }
        return count;
    }

    static ManaContribution condensingContribution(
            final int activeRingCount,
            final WizardryIntegrationRules rules) {
        return ManaContribution.builder()
                .flatRegeneration(saturatedMultiply(
                        rules.getCondensingRegenerationPerRing(),
                        Math.max(0, activeRingCount)))
                .build();
    }

    static ManaContribution fontContribution(
            final int amplifier,
            final WizardryIntegrationRules rules) {
        // The level is the amplifier plus one, computed in long so a maximal amplifier cannot
        // overflow; amplifier 0 gives 1, amplifier 2 gives 3, and any negative amplifier is raised
        // to 1.
        final long level = Math.max(1L, amplifier + 1L);
        return ManaContribution.builder()
                .flatRegeneration(saturatedMultiply(
                        rules.getFontRegenerationPerLevel(),
                        level))
                .regenerateDuringPostCastLockout(rules.isFontLockoutPermission())
                .regenerateDuringContinuousCasting(rules.isFontContinuousPermission())
                .build();
    }

    private static int upgradeLevel(final ItemStack stack, final Item upgrade) {
        // Null, empty and non-wand stacks all give 0, and a negative level from the wand is
        // clamped to 0.
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemWand)) {
            return 0;
        }
        return Math.max(0, WandHelper.getUpgradeLevel(stack, upgrade));
    }

    private static double saturatedMultiply(final double value, final long multiplier) {
        final double product = value * multiplier;
        // Overflow to infinity, or a NaN product, is reported as Double.MAX_VALUE instead of a
        // non-finite value.
        return Double.isFinite(product) ? product : Double.MAX_VALUE;
    }
}
