/*
 * Turns a list of spell definitions into one cost per spell id, kept in the order of that list.
 * The formula is compiled once. Each spell takes its override if one exists, otherwise the formula
 * evaluated on its original cost and tier. It falls back to its original cost when the formula
 * failed to compile or gave an unsupported value. The sink receives a warning for a bad formula,
 * for each override id that matches no spell, and for each rejected formula result.
 */
package com.veldemex.jawms.internal.rules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.util.ResourceLocation;

/**
 * Compiles configured spell costs from a formula and per-spell overrides.
 *
 * <p>Overrides win over the formula. An invalid formula makes every
 * non-overridden spell use its original cost and emits one warning string to
 * the supplied sink.</p>
 */
public final class SpellCostCompiler {
    private SpellCostCompiler() {
    }

    /**
     * An input record that always holds a non-null id, a non-negative original cost and a tier
     * from 1 to 4 inclusive.
     */
    public static final class SpellDefinition {
        private final ResourceLocation id;
        private final int originalCost;
        private final int tier;

        public SpellDefinition(ResourceLocation id, int originalCost, int tier) {
            if (id == null) {
                throw new NullPointerException("id");
            }
            if (originalCost < 0) {
                throw new IllegalArgumentException("Original cost must be non-negative.");
            }
            if (tier < 1 || tier > 4) {
                throw new IllegalArgumentException("Tier must be 1 through 4.");
            }
            this.id = id;
            this.originalCost = originalCost;
            this.tier = tier;
        }

        public ResourceLocation getId() { return id; }
        public int getOriginalCost() { return originalCost; }
        public int getTier() { return tier; }
    }

    public static Map<ResourceLocation, Double> compile(String formula,
                                                        Map<ResourceLocation, Integer> overrides,
                                                        List<SpellDefinition> spells,
                                                        Consumer<String> warning) {
        // Stays null when compilation fails, which later sends every non-overridden spell to its
        // original cost.
        ExpressionCompiler.CompiledExpression expression = null;
        try {
            expression = ExpressionCompiler.compile(formula);
        } catch (ExpressionCompiler.FormulaException e) {
            warning.accept("Invalid spells.formula; every affected spell uses original cost: "
                    + e.getMessage());
        }

        // Built only to detect unknown override ids. A repeated spell id keeps its last definition
        // here, and that has no effect on the cost loop.
        Map<ResourceLocation, SpellDefinition> definitions =
                new LinkedHashMap<ResourceLocation, SpellDefinition>();
        for (SpellDefinition spell : spells) {
            definitions.put(spell.getId(), spell);
        }
        for (ResourceLocation overrideId : overrides.keySet()) {
            if (!definitions.containsKey(overrideId)) {
                warning.accept("Ignored unknown spells.override entry '" + overrideId + "'.");
            }
        }

        Map<ResourceLocation, Double> costs = new LinkedHashMap<ResourceLocation, Double>();
        for (SpellDefinition spell : spells) {
            Integer override = overrides.get(spell.getId());
            // Override values are used exactly as given, without the isSupportedCost check applied
            // to formula results.
            if (override != null) {
                costs.put(spell.getId(), override.doubleValue());
                continue;
            }

            double result = spell.getOriginalCost();
            if (expression != null) {
                result = expression.evaluate(spell.getOriginalCost(), spell.getTier());
                if (!isSupportedCost(result)) {
                    warning.accept("Formula result for spell '" + spell.getId()
                            + "' was unsupported; using original cost "
                            + spell.getOriginalCost() + ".");
                    result = spell.getOriginalCost();
                }
            }
            // A repeated spell id overwrites its earlier cost but keeps the earlier position in
            // the LinkedHashMap.
            costs.put(spell.getId(), result);
        }
        return Collections.unmodifiableMap(costs);
    }

    /**
     * Accepts finite values from 0 up to Integer.MAX_VALUE inclusive. For example, 0.0 and
     * 2147483647.0 pass, while -0.5, NaN, infinity and 3.0e9 fail.
     */
    static boolean isSupportedCost(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= Integer.MAX_VALUE;
    }
}
