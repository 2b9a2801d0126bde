/*
 * Checks the text shown on the client: tooltips for a configured item and for the storage upgrade,
 * the spell book's base-cost line built from configured overrides, and the line appended to the
 * Font of Mana description. The setup writes the focus rule and cost overrides of 7 and 12,
 * initializes the host, and logs in a player so that a client player exists for getTooltip.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldemex.jawms.client.ClientSpellCostPresentation;
import com.veldemex.jawms.client.WizardryIntegrationPresentation;

import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.spell.Spell;

import java.util.Arrays;
import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextFormatting;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TooltipTest {
    /**
     * Its registry name matches the examplemod:focus rule in the config written at startup.
     */
    private static final Item FOCUS = new Item().setRegistryName("examplemod", "focus");

    @BeforeAll
    static void start() {
        ModHost.writeConfig("jawms.cfg",
                "item_modifiers {", "    S:rules <", "        examplemod:focus=flat_maximum:25;regeneration_increase:10", "     >", "}",
                "spells {", "    S:overrides <", "        ebwizardry:magic_missile=7", "        ebwizardry:flame_ray=12", "     >", "}");
        ModHost.initialize();
        ModHost.login("Alex");
    }

    private static Object tooltip(Item item) {
        // Builds a fresh stack and asks for its tooltip as the logged-in client player sees it.
        return new ItemStack(item).getTooltip(Minecraft.func_71410_x().field_71439_g);
    }

    @Test
    void aConfiguredItemShowsItsManaLines() {
        // flat_maximum 25 shows as "+25 Mana" and regeneration_increase 10 as "+10% Mana regen",
        // each in blue.
        assertEquals(Arrays.asList(TextFormatting.BLUE + "+25 Mana", TextFormatting.BLUE + "+10% Mana regen"),
                tooltip(FOCUS));
    }

    @Test
    void aStorageUpgradeShowsTheModsRuleInsteadOfWizardrysDescription() {
        assertEquals(Collections.singletonList(TextFormatting.BLUE + "+10% maximum Mana per upgrade level"),
                tooltip(WizardryItems.storage_upgrade));
    }

    /** What GuiSpellInfoMixin puts in the spell book's base-cost line. */
    private static String spellBookCost(Spell spell, boolean continuous) {
        // Reads the configured base cost and formats it, then uses the continuous key, which adds
        // "per second", when the spell is continuous.
        String cost = ClientSpellCostPresentation.formatBaseCost(ClientSpellCostPresentation.getConfiguredBaseCost(spell));
        return I18n.func_135052_a(continuous ? "gui.jawms.spell_book.base_mana_cost_continuous"
                : "gui.jawms.spell_book.base_mana_cost", cost);
    }

    @Test
    void theSpellBookShowsTheConfiguredBaseCost() {
        // 7 and 12 are the overrides from the config.
        assertEquals("Base mana cost: 7", spellBookCost(Spells.magic_missile, false));
        assertEquals("Base mana cost: 12 per second", spellBookCost(Spells.flame_ray, true));
        String description = Spells.font_of_mana.getDescription();
        // The original description is kept, followed by a blank line and then one blue line about
        // the spell's regeneration effect.
        assertEquals(description + "\n\n" + TextFormatting.BLUE + "+1 Mana regen per effect level. Regenerates"
                + " during the post-cast delay: Yes. Regenerates during continuous casting: No.",
                WizardryIntegrationPresentation.appendSpellInformation(Spells.font_of_mana, description));
    }
}
