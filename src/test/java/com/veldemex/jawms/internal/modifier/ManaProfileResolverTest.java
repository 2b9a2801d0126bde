/*
 * Fixes the resolver's order of operations and its bounds by tracing exact numbers. Flat amounts
 * are added first, percentage increases are summed, and reductions and multipliers are chained.
 * Results are clamped, and bad inputs throw IllegalArgumentException.
 */
package com.veldemex.jawms.internal.modifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.ManaContribution;

import electroblob.wizardry.constants.Element;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ManaProfileResolverTest {
    @Test
    void flatThenSummedIncreasesThenChainedReductions() {
        // The arguments are base maximum mana 100, base regeneration 2.0 and base lockout 2.0
        // seconds, combined with two contributions.
        ResolvedManaProfile profile = ManaProfileResolver.resolve(100, 2.0, 2.0, Arrays.asList(
                ManaContribution.builder().flatMaximumMana(20).maximumManaIncrease(10).maximumManaReduction(50)
                        .flatRegeneration(1.0).regenerationIncrease(50).lockoutReduction(50)
                        .globalSpellCostMultiplier(0.5).elementSpellCostMultiplier(Element.FIRE, 3.0)
                        .globalSpellEfficiency(5).build(),
                ManaContribution.builder().maximumManaIncrease(20).maximumManaReduction(50)
                        .lockoutReduction(50).globalSpellCostMultiplier(0.5)
                        .elementSpellEfficiency(Element.FIRE, 10).regenerateDuringPostCastLockout(true).build()));

        // 120 * 1.3 * 0.5 * 0.5 = 39
        assertEquals(39, profile.getMaximumMana());
        // (2.0 + 1.0 flat) raised by 50% gives 4.5, which shows the flat amount is added before
        // the increase; applying it after would give 4.0.
        assertEquals(4.5, profile.getRegeneration(), 1e-9);
        // 2.0 seconds halved by each 50% reduction gives 0.5.
        assertEquals(0.5, profile.getLockoutSeconds(), 1e-9);
        // 0.5 seconds at 20 ticks per second gives 10.
        assertEquals(10L, profile.getLockoutTicks());
        // EARTH has no element multiplier, so it gets the global 0.5 × 0.5.
        assertEquals(0.25, profile.getSpellCostMultiplier(Element.EARTH), 1e-9);
        // FIRE gets 0.25 × 3.0 = 0.75.
        assertEquals(0.75, profile.getSpellCostMultiplier(Element.FIRE), 1e-9);
        // The global 5 and the FIRE-specific 10 add up to 15.
        assertEquals(15.0, profile.getSpellEfficiency(Element.FIRE), 1e-9);
        // One contribution setting the flag is enough.
        assertTrue(profile.canRegenerateDuringPostCastLockout());
    }

    @Test
    void resultsAreClampedToTheirBounds() {
        ResolvedManaProfile drained = ManaProfileResolver.resolve(60, 2.4, 2.0, Collections.singletonList(
                ManaContribution.builder().flatMaximumMana(-100).flatRegeneration(-5).maximumManaIncrease(50)
                        .lockoutReduction(100).build()));
        // (60 − 100) × 1.5 = −60, which is raised to the floor of 1.
        assertEquals(1, drained.getMaximumMana());
        // 2.4 − 5 is negative and is clamped to 0.
        assertEquals(0.0, drained.getRegeneration(), 0.0);
        // A 100% reduction takes the lockout to 0 ticks.
        assertEquals(0L, drained.getLockoutTicks());

        ResolvedManaProfile huge = ManaProfileResolver.resolve(Integer.MAX_VALUE, 0.0, 0.0, Collections.nCopies(2,
                ManaContribution.builder().maximumManaIncrease(Double.MAX_VALUE).globalSpellCostMultiplier(1e-200)
                        .build()));
        // Two increases of Double.MAX_VALUE overflow, and the result is held at Integer.MAX_VALUE.
        // Bases of 0.0 for regeneration and lockout are accepted here.
        assertEquals(Integer.MAX_VALUE, huge.getMaximumMana());
        // 1e-200 × 1e-200 underflows to 0 and is raised to the smallest positive double.
        assertEquals(Double.MIN_VALUE, huge.getGlobalSpellCostMultiplier(), 0.0);
    }

    @Test
    void invalidInputsProduceNoProfile() {
        // A maximum mana of 0 is rejected, a negative regeneration is rejected, and so is a null
        // contribution.
        assertThrows(IllegalArgumentException.class,
                () -> ManaProfileResolver.resolve(0, 1.0, 1.0, Collections.<ManaContribution>emptyList()));
        assertThrows(IllegalArgumentException.class,
                () -> ManaProfileResolver.resolve(60, -1.0, 1.0, Collections.<ManaContribution>emptyList()));
        assertThrows(IllegalArgumentException.class,
                () -> ManaProfileResolver.resolve(60, 1.0, 1.0, Collections.<ManaContribution>singletonList(null)));
    }
}
