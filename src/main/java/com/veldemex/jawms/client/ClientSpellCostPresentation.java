/*
 * Provides the base mana cost shown for a spell on the client, either from ClientGameplayRules or
 * from the spell itself, and turns a cost into plain decimal text.
 */
package com.veldemex.jawms.client;

import electroblob.wizardry.spell.Spell;

import java.math.BigDecimal;

public final class ClientSpellCostPresentation {
    private ClientSpellCostPresentation() {}

    /** @throws NullPointerException when the spell is null. */
    public static double getConfiguredBaseCost(Spell spell) {
        if (spell == null) {
            throw new NullPointerException("spell");
        }
        // While ClientGameplayRules reports a negative revision, the spell's own cost is shown.
        // Otherwise the lookup is by registry name, with the spell's own cost passed along.
        if (ClientGameplayRules.getRevision() < 0L) {
            return spell.getCost();
        }
        return ClientGameplayRules.getSpellCost(spell.getRegistryName(), spell.getCost());
    }

    /** @throws IllegalArgumentException for a negative or non-finite cost. */
    public static String formatBaseCost(double cost) {
        if (!Double.isFinite(cost) || cost < 0D) {
            throw new IllegalArgumentException(
                    "Displayed base mana cost must be finite and non-negative.");
        }
        // Trailing zeros are dropped and exponent form avoided: 12.50 gives "12.5", and 100.0,
        // which stripTrailingZeros turns into 1E+2, prints as "100".
        return BigDecimal.valueOf(cost).stripTrailingZeros().toPlainString();
    }
}
