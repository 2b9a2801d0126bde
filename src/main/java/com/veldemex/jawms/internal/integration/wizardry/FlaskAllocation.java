/*
 * Plans how a restoration budget is split without changing its inputs: the player's missing mana
 * is filled first, and whatever is left goes to a single armor piece, the one with the lowest
 * mana-to-capacity ratio. The result is a Plan holding the player amount, the chosen armor index
 * (or -1) and the armor amount.
 */
package com.veldemex.jawms.internal.integration.wizardry;

import java.util.List;

/** Pure, mutation-free flask restoration planner. */
final class FlaskAllocation {
    private FlaskAllocation() {}

    static Plan plan(
            final int budget,
            final int playerMissing,
            final List<ArmorState> armor) {
        if (budget < 0 || playerMissing < 0 || armor == null) {
            throw new IllegalArgumentException(
                    "Flask allocation inputs must be non-negative and non-null.");
        }
        // The player is served first, so armor only gets leftovers; for example, budget 50 with 30
        // missing gives the player 30 and leaves 20.
        final int playerAmount = Math.min(budget, playerMissing);
        int remaining = budget - playerAmount;
        int selected = -1;
        double leastFull = Double.POSITIVE_INFINITY;
        for (int index = 0; index < armor.size(); index++) {
            final ArmorState state = armor.get(index);
            // Null, zero-capacity and already full pieces are skipped; the strict comparison below
            // keeps the earliest index when two pieces have equal fullness.
            if (state == null || state.capacity <= 0 || state.mana >= state.capacity) {
                continue;
            }
            final double fullness = (double) state.mana / state.capacity;
            if (fullness < leastFull) {
                leastFull = fullness;
                selected = index;
            }
        }
        // Capped by both the leftover budget and the piece's free space; with 20 remaining and a
        // piece at 5 of 40, min(20, 35) gives 20.
        final int armorAmount = selected < 0
                ? 0
                : Math.min(remaining, armor.get(selected).capacity - armor.get(selected).mana);
        return new Plan(playerAmount, selected, armorAmount);
    }

    static final class ArmorState {
        final int mana;
        final int capacity;

        ArmorState(final int mana, final int capacity) {
            if (mana < 0 || capacity < 0 || mana > capacity) {
                throw new IllegalArgumentException(
                        "Armor mana must be within its capacity.");
            }
            this.mana = mana;
            this.capacity = capacity;
        }
    }

    static final class Plan {
        final int playerAmount;
        final int armorIndex;
        final int armorAmount;

        Plan(int playerAmount, int armorIndex, int armorAmount) {
            this.playerAmount = playerAmount;
            this.armorIndex = armorIndex;
            this.armorAmount = armorAmount;
        }

        /**
         * False when the budget was zero or nothing needed mana.
         */
        boolean hasDestination() {
            return playerAmount > 0 || armorAmount > 0;
        }
    }
}
