package com.veldemex.jawms.internal.casting;

/**
 * Affordability reported when a continuous cast finishes, derived only from the finish outcome.
 * It does not read the player's current mana amount or maximum.
 */
final class ContinuousFinishPolicy
{
    private ContinuousFinishPolicy() {}

    /**
     * Creative finishes are always affordable. Otherwise the result is Integer.MAX_VALUE only for
     * a successful finish without exhaustion, and -1 in every other case.
     */
    static int affordability(
            final boolean creative, final boolean successful, final boolean manaExhausted)
    {
        if (creative)
        {
            return Integer.MAX_VALUE;
        }
        return successful && !manaExhausted ? Integer.MAX_VALUE : -1;
    }
}
