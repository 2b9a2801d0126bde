/*
 * Splits flask mana between the player's own reserve and worn Wizardry armour that stores mana,
 * and pushes configured flask capacities into Wizardry's shared size constants. canRestore and
 * restore both call buildPlan, which snapshots worn armour into parallel lists and hands the
 * states to FlaskAllocation.plan. RuntimePlan keeps the stacks beside that plan so the chosen
 * armour index can be turned back into a stack. canRestore only reads, while restore writes on the
 * server in a fixed order: the player first, then one armour piece.
 */
package com.veldemex.jawms.internal.integration.wizardry;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.rules.GameplayRules;

import electroblob.wizardry.item.IManaStoringItem;
import electroblob.wizardry.item.ItemManaFlask;
import electroblob.wizardry.item.ItemWizardArmour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** Server-authoritative compatibility bridge for Wizardry-owned mana items. */
public final class WizardryFlaskBridge {
    public static void refreshCapacities(GameplayRules rules) {
        if (rules == null) {
            throw new NullPointerException("rules");
        }
        // Delegates validation and the writes to the int overload, then logs the rules revision
        // with the three sizes.
        refreshCapacities(rules.getSmallFlask(), rules.getMediumFlask(), rules.getLargeFlask());
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "Refreshed Wizardry mana-flask capacities for JAWMS rules revision {}: {}/{}/{}.",
                rules.getRevision(), rules.getSmallFlask(), rules.getMediumFlask(), rules.getLargeFlask());
    }

    public static void refreshCapacities(int small, int medium, int large) {
        if (small < 0 || medium < 0 || large < 0) {
            throw new IllegalArgumentException("Flask capacities must be non-negative.");
        }
        // These assignments change the capacity for every flask of that size, not for one player,
        // and the three sizes are written one at a time.
        ItemManaFlask.Size.SMALL.capacity = small;
        ItemManaFlask.Size.MEDIUM.capacity = medium;
        ItemManaFlask.Size.LARGE.capacity = large;
    }

    /** Observes whether a restore would change any target; performs no mutation. */
    public static boolean canRestore(EntityPlayer player, int budget) {
        if (player == null || budget <= 0) {
            return false;
        }
        int playerMissing;
        // When this world flag is set, missing mana comes from the proxy and a held profile blocks
        // any restore; otherwise it is read from the mana service and clamped at zero, so a
        // current value above the maximum counts as nothing missing.
        if (player.field_70170_p.field_72995_K) {
            if (JustAnotherWizardryManaSystemMod.proxy.isClientManaProfileHeld()) {
                return false;
            }
            playerMissing = JustAnotherWizardryManaSystemMod.proxy.getClientMissingMana();
        } else {
            if (!ManaService.canUseManaProfile(player)) {
                return false;
            }
            IManaService service = ManaApi.getManaService();
            playerMissing = Math.max(0, service.getMaximumMana(player) - service.getCurrentMana(player));
        }
        return buildPlan(player, budget, playerMissing).plan.hasDestination();
    }

    /** Restores the player reserve first, then the planned armour piece. */
    public static boolean restore(EntityPlayer player, int budget) {
        if (player == null || player.field_70170_p.field_72995_K || budget <= 0 || !ManaService.canUseManaProfile(player)) {
            return false;
        }
        IManaService service = ManaApi.getManaService();
        int playerMissing = Math.max(0, service.getMaximumMana(player) - service.getCurrentMana(player));
        RuntimePlan runtime = buildPlan(player, budget, playerMissing);
        if (!runtime.plan.hasDestination()) {
            return false;
        }

        int playerRestored = 0;
        if (runtime.plan.playerAmount > 0) {
            ManaMutationResult result = service.restoreMana(
                    player, runtime.plan.playerAmount, ManaCauses.FLASK);
            playerRestored = result.getActualAmount();
        }
        // remaining uses the amount the service actually restored, not the planned one: with a
        // budget of 50, if the plan asks for 30 and only 20 is restored, 30 is offered to the
        // armour.
        int remaining = budget - playerRestored;
        int armorRestored = 0;
        if (remaining > 0 && runtime.plan.armorIndex >= 0) {
            ItemStack stack = runtime.armorStacks.get(runtime.plan.armorIndex);
            IManaStoringItem armor = (IManaStoringItem) stack.func_77973_b();
            int before = armor.getMana(stack);
            armor.rechargeMana(stack, remaining);
            // The gain is measured as the change in stored mana, so a recharge that stores nothing
            // reports 0 and cannot by itself make restore return true.
            armorRestored = Math.max(0, armor.getMana(stack) - before);
        }
        return playerRestored > 0 || armorRestored > 0;
    }

    /** Collects worn Wizardry armour that stores mana and plans the restore across it. */
    private static RuntimePlan buildPlan(EntityPlayer player, int budget, int playerMissing) {
        List<ItemStack> stacks = new ArrayList<>();
        List<FlaskAllocation.ArmorState> states = new ArrayList<>();
        // Stacks and states are appended together, so index i of each list refers to the same
        // armour piece and plan.armorIndex can be used on either list.
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemWizardArmour)
                    || !(stack.func_77973_b() instanceof IManaStoringItem)) {
                continue;
            }
            IManaStoringItem armor = (IManaStoringItem) stack.func_77973_b();
            int capacity = Math.max(0, armor.getManaCapacity(stack));
            // Capacity is floored at 0 and stored mana is clamped into 0..capacity before
            // planning, so negative or overfull item values never reach the allocator.
            int mana = Math.max(0, Math.min(armor.getMana(stack), capacity));
            stacks.add(stack);
            states.add(new FlaskAllocation.ArmorState(mana, capacity));
        }
        return new RuntimePlan(FlaskAllocation.plan(budget, playerMissing, states), stacks);
    }

    private static final class RuntimePlan {
        private final FlaskAllocation.Plan plan;
        private final List<ItemStack> armorStacks;

        private RuntimePlan(FlaskAllocation.Plan plan, List<ItemStack> armorStacks) {
            this.plan = plan;
            this.armorStacks = armorStacks;
        }

    }

    private WizardryFlaskBridge() {}
}
