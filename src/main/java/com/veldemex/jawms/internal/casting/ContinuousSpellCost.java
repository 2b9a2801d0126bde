package com.veldemex.jawms.internal.casting;

/**
 * Deterministic integer partition of the configured one-second cost into two payments per second.
 * The payment on whole seconds carries the odd unit.
 */
final class ContinuousSpellCost
{
    private ContinuousSpellCost() {}

    static int portionAtTick(final int perSecondCost, final int castingTick)
    {
        if (perSecondCost < 0)
        {
            throw new IllegalArgumentException("Continuous spell cost must not be negative.");
        }
        if (castingTick < 0)
        {
            throw new IllegalArgumentException("Casting tick must not be negative.");
        }
        // For a cost of 7, ticks 0, 20 and 40 pay 4 and ticks 10 and 30 pay 3, so each second sums
        // to 7. All other ticks pay 0.
        if (castingTick % 20 == 0)
        {
            return perSecondCost / 2 + perSecondCost % 2;
        }
        if (castingTick % 10 == 0)
        {
            return perSecondCost / 2;
        }
        return 0;
    }
}
