/*
 * Adds a configuration summary to a spell's description text, but only for the Font of Mana spell;
 * every other spell's text is returned unchanged. The summary comes from the client-side
 * integration rules. When the font is disabled, a red notice is appended. When it is enabled, a
 * blue localized line is appended showing the regeneration per level and two yes/no permissions. A
 * blank line always separates the summary from the original text.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.spell.Spell;

import net.minecraft.client.resources.I18n;
import net.minecraft.util.text.TextFormatting;

public final class WizardryIntegrationPresentation
{
    private WizardryIntegrationPresentation() {}

    public static String appendSpellInformation(final Spell spell, final String original)
    {
        // Compared by reference against the registered spell instance, so any other spell skips
        // all rule lookups.
        if (spell != Spells.font_of_mana)
        {
            return original;
        }

        final WizardryIntegrationRules rules = ClientGameplayRules.getIntegrationRules();
        final String addition;
        if (!rules.isFontEnabled())
        {
            // This branch runs only when the font is disabled, so the key helper always returns
            // the disabled-in-config key here.
            addition = TextFormatting.RED + I18n.func_135052_a(fontInformationKey(rules));
        }
        else
        {
            addition = TextFormatting.BLUE + I18n.func_135052_a(
                    "gui.jawms.spell_book.font_of_mana",
                    compact(rules.getFontRegenerationPerLevel()),
                    yesNo(rules.isFontLockoutPermission()),
                    yesNo(rules.isFontContinuousPermission()));
        }

        return original + "\n\n" + addition;
    }

    static String fontInformationKey(final WizardryIntegrationRules rules)
    {
        return rules.isFontEnabled()
                ? "gui.jawms.spell_book.font_of_mana"
                : "tooltip.jawms.disabled_in_config";
    }

    private static String yesNo(final boolean value)
    {
        return I18n.func_135052_a(value ? "gui.yes" : "gui.no");
    }

    /**
     * Prints whole numbers without a fractional part and all other values as Java doubles. For
     * example, 2.0 gives "2" and 2.5 gives "2.5". NaN fails the rint comparison and infinities
     * fail the long-range checks, so both fall through to Double.toString.
     */
    static String compact(final double value)
    {
        if (value == Math.rint(value)
                && value <= Long.MAX_VALUE
                && value >= Long.MIN_VALUE)
        {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
