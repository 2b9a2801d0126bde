/*
 * Checks the three rule parsers: the formula compiler's syntax, precedence and rejected inputs;
 * the compiler that turns a cost formula and per-spell overrides into one cost per spell; and the
 * loader that reads item modifier rules from a config file. Warnings are gathered into a list
 * through a callback, so each test can count exactly how many entries were reported.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.internal.rules.ConfiguredItemRule;
import com.veldemex.jawms.internal.rules.ExpressionCompiler;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesLoader;
import com.veldemex.jawms.internal.rules.SpellCostCompiler;
import com.veldemex.jawms.internal.rules.SpellCostCompiler.SpellDefinition;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.registry.WizardryItems;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleParsingTest {
    @Test
    void formulaSyntaxAndEvaluation() {
        // Each formula is evaluated with original_cost 100 and tier 2, as the last two show:
        // min(100, 2 * 25) = 50 and (100 + 2) / 4 = 25.5. The expected values fix the grammar:
        // -2^2 = -4 binds the power before the minus, 2^3^2 = 2^9 = 512 groups to the right, -7 %
        // 3 = -1 takes the sign of the left operand, and round(2.5) = 3 with round(-2.5) = -2
        // rounds halves upward.
        String[] formulas = {"1 + 2 * 3", "10-4-3", "-2^2", "2^3^2", "2^-1", "-7 % 3", "round(2.5)", "round(-2.5)",
            "max(abs(-1), floor(1.5)) + ceil(.5)", "1e-3 * 1000", "min(original_cost, tier * 25)", "(original_cost + tier) / 4"};
        double[] values = {7, 3, -4, 512, 0.5, -1, 3, -2, 2, 1, 50, 25.5};
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(values[i], ExpressionCompiler.compile(formulas[i]).evaluate(100, 2), 1e-9, formulas[i]);
        }
        // Each entry must throw FormulaException, including null. The list covers an empty text,
        // two numbers side by side, an unknown name, a variable called like a function, min with
        // too few arguments, an unknown function, a lone dot, an exponent with no digits, 1e400
        // (beyond the double range), an unknown operator, an unclosed bracket and a trailing
        // operator.
        for (String bad : new String[] {"", "1 2", "cost", "tier(2)", "min(1)", "min()", "sqrt(4)", ".", "1e", "1e400",
            "2 $ 3", "(1", "1 +", null}) {
            assertThrows(ExpressionCompiler.FormulaException.class, () -> ExpressionCompiler.compile(bad), bad);
        }
    }

    @Test
    void costForEveryTierFromTheFormulaAndOverrides() {
        List<SpellDefinition> spells = new ArrayList<SpellDefinition>();
        // Original costs for tiers 1 to 4.
        int[] costs = {30, 40, 100, 200};
        for (int tier = 1; tier <= 4; tier++) {
            spells.add(new SpellDefinition(new ResourceLocation("test", "tier" + tier), costs[tier - 1], tier));
        }
        Map<ResourceLocation, Integer> overrides = new LinkedHashMap<ResourceLocation, Integer>();
        // The tier4 override replaces that spell's formula result with 7. The override for a spell
        // not in the list is reported as the single warning checked below.
        overrides.put(new ResourceLocation("test", "tier4"), 7);
        overrides.put(new ResourceLocation("test", "unknown"), 1);
        List<String> warnings = new ArrayList<String>();

        // The comparison relies on the result map iterating in the order of the spell list.
        assertEquals(Arrays.asList(25.0, 40.0, 75.0, 7.0), new ArrayList<Double>(SpellCostCompiler.compile(
                GameplayRules.DEFAULT_COST_FORMULA, overrides, spells, warnings::add).values()));
        assertEquals(1, warnings.size());
        // Unsupported results and a formula that does not compile fall back to the original cost.
        assertEquals(Arrays.asList(30.0, 40.0, 50.0, 150.0), new ArrayList<Double>(SpellCostCompiler.compile(
                "original_cost - 50", Collections.<ResourceLocation, Integer>emptyMap(), spells, warnings::add).values()));
        assertEquals(3, warnings.size());
        // A formula that does not compile leaves all four spells at their original cost and adds a
        // single warning (3 to 4).
        assertEquals(Arrays.asList(30.0, 40.0, 100.0, 200.0), new ArrayList<Double>(SpellCostCompiler.compile(
                "tier *", Collections.<ResourceLocation, Integer>emptyMap(), spells, warnings::add).values()));
        assertEquals(4, warnings.size());
    }

    @Test
    void itemRulesParseFieldsLegacyFormAndMetadataAndDropBadEntriesWhole(@TempDir File directory) throws IOException {
        // Registers the wizardry items so that item names in the rules can be resolved.
        WizardryItems.init();
        File file = new File(directory, "jawms.cfg");
        // Only the first three lines survive: the field form (with an empty entry after ;; and an
        // uppercase key), the legacy comma form at metadata 3, and the any-metadata form with
        // element-specific keys. Each of the other twelve lines is dropped whole with one warning.
        // These include a name without a namespace, an unknown item, a repeat of magic_wand@3, a
        // repeated field, an unknown key, a legacy line with only two numbers, an empty value,
        // "yes" as a boolean, metadata 40000 and an unknown element.
        Files.write(file.toPath(), ("item_modifiers {\n    S:rules <\n"
                + "        ebwizardry:magic_wand=flat_maximum:5;FLAT_REGENERATION:0.5;;\n"
                + "        ebwizardry:magic_wand@3=5,0.5,-20\n"
                + "        ebwizardry:apprentice_wand@*=efficiency_fire:10;cost_multiplier_frost:0.5;regenerate_during_lockout:TRUE\n"
                + "        magic_wand=flat_maximum:1\n"
                + "        ebwizardry:no_such_item=flat_maximum:1\n"
                + "        ebwizardry:magic_wand@3=flat_maximum:2\n"
                + "        ebwizardry:advanced_wand=flat_maximum:1;flat_maximum:2\n"
                + "        ebwizardry:advanced_wand=maximum_percent:5;maximum_increase:1\n"
                + "        ebwizardry:advanced_wand=maximum_reduction:150\n"
                + "        ebwizardry:advanced_wand=bogus:1\n"
                + "        ebwizardry:advanced_wand=5,0.5\n"
                + "        ebwizardry:advanced_wand=\n"
                + "        ebwizardry:advanced_wand=regenerate_during_lockout:yes\n"
                + "        ebwizardry:advanced_wand@40000=flat_maximum:1\n"
                + "        ebwizardry:advanced_wand=efficiency_plasma:1\n"
                + "     >\n}\n").getBytes(StandardCharsets.UTF_8));
        List<String> warnings = new ArrayList<String>();
        GameplayRules rules = GameplayRulesLoader.load(file, GameplayRules.initialDefaults(), 1L,
                Collections.<SpellDefinition>emptyList(), warnings::add);

        assertEquals(12, warnings.size());
        List<ConfiguredItemRule> items = rules.getConfiguredItemRules();
        assertEquals(3, items.size());
        ManaContribution fields = items.get(0).getContribution();
        assertEquals(5, fields.getFlatMaximumMana());
        assertEquals(0.5, fields.getFlatRegeneration(), 0);
        ManaContribution legacy = items.get(1).getContribution();
        // In the legacy form 5,0.5,-20, the third value -20 is read as a regeneration reduction of
        // 20.
        assertEquals(5, legacy.getFlatMaximumMana());
        assertEquals(20.0, legacy.getRegenerationReduction(), 0);
        ManaContribution elements = items.get(2).getContribution();
        assertEquals(10.0, elements.getElementSpellEfficiency(Element.FIRE), 0);
        assertEquals(0.5, elements.getElementSpellCostMultiplier(Element.FROST), 0);
        assertEquals(true, elements.canRegenerateDuringPostCastLockout());

        ItemStack wand = new ItemStack(WizardryItems.magic_wand);
        // A fresh stack matches the plain magic_wand rule. Once func_77964_b(3) is applied, the
        // more specific @3 rule is found instead.
        assertSame(items.get(0), rules.findConfiguredItemRule(wand));
        wand.func_77964_b(3);
        assertSame(items.get(1), rules.findConfiguredItemRule(wand));
    }
}
