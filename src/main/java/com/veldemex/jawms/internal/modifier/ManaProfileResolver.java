/*
 * Combines a base maximum, base regeneration and base lockout with a list of contributions into a
 * final mana profile. For each of the three numbers, flat amounts are summed into a subtotal,
 * percent increases are summed, and percent reductions are multiplied as remaining factors; the
 * result is subtotal × (1 + increase/100) × factor. Spell efficiencies add up, spell cost
 * multipliers multiply in BigDecimal, and each regeneration permission is true if any contribution
 * grants it. resolve returns only the profile, while calculate also keeps the aggregations for
 * explanation output.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.internal.rules.GameplayRules;

import electroblob.wizardry.constants.Element;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Deterministic, immutable resolver for the final per-player mana profile. */
public final class ManaProfileResolver {

    private ManaProfileResolver() {
    }

    public static ResolvedManaProfile resolve(int baseMaximum, double baseRegeneration,
            double baseLockoutSeconds, List<ManaContribution> contributions) {
        return calculate(baseMaximum, baseRegeneration, baseLockoutSeconds, contributions).getProfile();
    }

    static ManaProfileCalculation calculate(int baseMaximum, double baseRegeneration,
            double baseLockoutSeconds, List<ManaContribution> contributions) {
        // Base values are checked before any contribution; a null list throws
        // NullPointerException, and a null or invalid entry throws IllegalArgumentException, so
        // one bad entry fails the whole call.
        if (baseMaximum < 1) {
            throw new IllegalArgumentException("Base maximum must be positive.");
        }
        requireNonNegativeFinite(baseRegeneration, "baseRegeneration");
        requireNonNegativeFinite(baseLockoutSeconds, "baseLockoutSeconds");
        if (contributions == null) {
            throw new NullPointerException("contributions");
        }

        // The flat variable sums only the flat amounts for reporting, while the subtotal starts at
        // the base and is what the percentages act on; the same pairing holds for regeneration and
        // lockout.
        double maximumFlat = 0.0D;
        double maximumSubtotal = baseMaximum;
        double maximumIncrease = 0.0D;
        // Reduction factors start at 1 and multiply, so reductions compound rather than add: two
        // 50% reductions leave 1 × 0.5 × 0.5 = 0.25, not 0.
        double maximumReductionFactor = 1.0D;

        double regenerationFlat = 0.0D;
        double regenerationSubtotal = baseRegeneration;
        double regenerationIncrease = 0.0D;
        double regenerationReductionFactor = 1.0D;

        double lockoutFlat = 0.0D;
        double lockoutSubtotal = baseLockoutSeconds;
        double lockoutIncrease = 0.0D;
        double lockoutReductionFactor = 1.0D;

        // The element maps gain only keys that some contribution names; a missing efficiency stays
        // absent, and a missing cost multiplier counts as 1 later.
        double globalEfficiency = 0.0D;
        EnumMap<Element, Double> elementEfficiency = new EnumMap<Element, Double>(Element.class);
        BigDecimal globalSpellCostMultiplier = BigDecimal.ONE;
        EnumMap<Element, BigDecimal> elementSpellCostMultiplier =
                new EnumMap<Element, BigDecimal>(Element.class);
        boolean postCastPermission = false;
        boolean continuousPermission = false;

        for (ManaContribution contribution : contributions) {
            if (contribution == null) {
                throw new IllegalArgumentException("Contribution list contains null.");
            }
            validateContribution(contribution);

            // saturatedAdd keeps each running sum finite, capping it at ±Double.MAX_VALUE.
            maximumFlat = saturatedAdd(maximumFlat, contribution.getFlatMaximumMana());
            maximumSubtotal = saturatedAdd(maximumSubtotal, contribution.getFlatMaximumMana());
            maximumIncrease = saturatedAdd(maximumIncrease, contribution.getMaximumManaIncrease());
            // remainingFactor turns a percent reduction into the share left over: 25 gives 0.75,
            // and 100 gives 0.
            maximumReductionFactor *= remainingFactor(contribution.getMaximumManaReduction());

            regenerationFlat = saturatedAdd(regenerationFlat, contribution.getFlatRegeneration());
            regenerationSubtotal = saturatedAdd(regenerationSubtotal,
                    contribution.getFlatRegeneration());
            regenerationIncrease = saturatedAdd(regenerationIncrease,
                    contribution.getRegenerationIncrease());
            regenerationReductionFactor *= remainingFactor(contribution.getRegenerationReduction());

            lockoutFlat = saturatedAdd(lockoutFlat, contribution.getFlatLockoutSeconds());
            lockoutSubtotal = saturatedAdd(lockoutSubtotal, contribution.getFlatLockoutSeconds());
            lockoutIncrease = saturatedAdd(lockoutIncrease, contribution.getLockoutIncrease());
            lockoutReductionFactor *= remainingFactor(contribution.getLockoutReduction());

            globalEfficiency = saturatedAdd(globalEfficiency,
                    contribution.getGlobalSpellEfficiency());
            for (Map.Entry<Element, Double> entry
                    : contribution.getElementSpellEfficiency().entrySet()) {
                elementEfficiency.put(entry.getKey(), saturatedAdd(elementEfficiency.getOrDefault(
                        entry.getKey(), 0.0D).doubleValue(), entry.getValue().doubleValue()));
            }
            // BigDecimal.valueOf takes the double's canonical decimal form, and BigDecimal
            // products neither overflow nor underflow to zero the way repeated double
            // multiplication could.
            globalSpellCostMultiplier = globalSpellCostMultiplier.multiply(
                    BigDecimal.valueOf(contribution.getGlobalSpellCostMultiplier()));
            for (Map.Entry<Element, Double> entry
                    : contribution.getElementSpellCostMultipliers().entrySet()) {
                elementSpellCostMultiplier.put(entry.getKey(),
                        elementSpellCostMultiplier.getOrDefault(entry.getKey(), BigDecimal.ONE)
                                .multiply(BigDecimal.valueOf(entry.getValue().doubleValue())));
            }

            // Permissions are OR-ed, so one granting contribution enables a flag and no
            // contribution can clear it.
            postCastPermission |= contribution.canRegenerateDuringPostCastLockout();
            continuousPermission |= contribution.canRegenerateDuringContinuousCasting();
        }

        // Flat regeneration and lockout may be negative, so a subtotal can fall below zero;
        // clamping to 0 keeps resolveNumeric's results non-negative and lets its zero shortcut
        // apply.
        maximumSubtotal = Math.max(0.0D, maximumSubtotal);
        regenerationSubtotal = Math.max(0.0D, regenerationSubtotal);
        lockoutSubtotal = Math.max(0.0D, lockoutSubtotal);

        double resolvedMaximum = resolveNumeric(maximumSubtotal,
                maximumIncrease, maximumReductionFactor);
        // Example: base 100, flat +20, increase 50 and one 10% reduction give 120 × 1.5 × 0.9 =
        // 162. The result is floored and never below 1, even when the subtotal clamped to 0, and
        // anything at or above Integer.MAX_VALUE is pinned there.
        int maximum = resolvedMaximum >= Integer.MAX_VALUE ? Integer.MAX_VALUE
                : Math.max(1, (int) Math.floor(resolvedMaximum));
        double regeneration = resolveNumeric(regenerationSubtotal,
                regenerationIncrease, regenerationReductionFactor);
        double lockoutSeconds = resolveNumeric(lockoutSubtotal,
                lockoutIncrease, lockoutReductionFactor);
        // Lockout ticks come from the final lockout seconds. The global cost multiplier is
        // reported on its own, while the per-element map holds, for every Element, the global
        // multiplier times that element's product.
        ResolvedManaProfile profile = new ResolvedManaProfile(maximum, regeneration, lockoutSeconds,
                GameplayRules.secondsToTicks(lockoutSeconds), globalEfficiency, elementEfficiency,
                positiveDouble(globalSpellCostMultiplier),
                applicableSpellCostMultipliers(globalSpellCostMultiplier, elementSpellCostMultiplier),
                postCastPermission, continuousPermission);
        // Each aggregation holds the original base, the flat sum, the clamped subtotal, the
        // increase sum, the reduction factor and the result; for maximum mana that result is the
        // unfloored resolvedMaximum, not the int in the profile.
        return new ManaProfileCalculation(profile,
                new NumericAggregation(baseMaximum, maximumFlat, maximumSubtotal,
                        maximumIncrease, maximumReductionFactor, resolvedMaximum),
                new NumericAggregation(baseRegeneration, regenerationFlat, regenerationSubtotal,
                        regenerationIncrease, regenerationReductionFactor, regeneration),
                new NumericAggregation(baseLockoutSeconds, lockoutFlat, lockoutSubtotal,
                        lockoutIncrease, lockoutReductionFactor, lockoutSeconds));
    }

    private static double resolveNumeric(double subtotal, double increase, double reductionFactor) {
        // A zero subtotal or a 100% reduction yields exactly 0 without going through the
        // multiplications.
        if (subtotal == 0.0D || reductionFactor == 0.0D) {
            return 0.0D;
        }
        // The increase is a percent, so 50 becomes a factor of 1.5. Increases are validated
        // non-negative, reductions stay within 0 to 100 and the subtotal is clamped, so both
        // products are non-negative.
        double increaseFactor = saturatedAdd(1.0D, increase / 100.0D);
        double increased = saturatedMultiply(subtotal, increaseFactor);
        return saturatedMultiply(increased, reductionFactor);
    }

    private static double remainingFactor(double reduction) {
        return 1.0D - (reduction / 100.0D);
    }

    /**
     * An overflowing positive sum returns Double.MAX_VALUE and a negative one returns
     * -Double.MAX_VALUE. Finite inputs cannot give NaN, so the sign test is enough.
     */
    private static double saturatedAdd(double left, double right) {
        double result = left + right;
        if (Double.isFinite(result)) {
            return result;
        }
        return result < 0.0D ? -Double.MAX_VALUE : Double.MAX_VALUE;
    }

    /**
     * Any non-finite product maps to positive Double.MAX_VALUE, which fits its only caller, whose
     * operands are non-negative.
     */
    private static double saturatedMultiply(double left, double right) {
        double result = left * right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * Flat maximum mana is not checked here. Flat regeneration and lockout need only be finite, so
     * they may be negative; increases and efficiencies must be non-negative, reductions 0 to 100,
     * and cost multipliers strictly positive, so a BigDecimal product can never reach zero or flip
     * sign.
     */
    static void validateContribution(ManaContribution contribution) {
        requireFinite(contribution.getFlatRegeneration(), "flatRegeneration");
        requireFinite(contribution.getFlatLockoutSeconds(), "flatLockoutSeconds");
        requireNonNegativeFinite(contribution.getMaximumManaIncrease(), "maximumManaIncrease");
        requireReduction(contribution.getMaximumManaReduction(), "maximumManaReduction");
        requireNonNegativeFinite(contribution.getRegenerationIncrease(), "regenerationIncrease");
        requireReduction(contribution.getRegenerationReduction(), "regenerationReduction");
        requireNonNegativeFinite(contribution.getLockoutIncrease(), "lockoutIncrease");
        requireReduction(contribution.getLockoutReduction(), "lockoutReduction");
        requireNonNegativeFinite(contribution.getGlobalSpellEfficiency(), "globalSpellEfficiency");
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellEfficiency().entrySet()) {
            if (entry.getKey() == null) {
                throw new IllegalArgumentException("Element efficiency key must not be null.");
            }
            requireNonNegativeFinite(entry.getValue().doubleValue(), "elementSpellEfficiency");
        }
        requirePositiveFinite(contribution.getGlobalSpellCostMultiplier(), "globalSpellCostMultiplier");
        for (Map.Entry<Element, Double> entry : contribution.getElementSpellCostMultipliers().entrySet()) {
            if (entry.getKey() == null) {
                throw new IllegalArgumentException("Element cost-multiplier key must not be null.");
            }
            requirePositiveFinite(entry.getValue().doubleValue(), "elementSpellCostMultiplier");
        }
    }

    private static EnumMap<Element, Double> applicableSpellCostMultipliers(
            BigDecimal globalMultiplier, EnumMap<Element, BigDecimal> elementMultipliers) {
        EnumMap<Element, Double> result = new EnumMap<Element, Double>(Element.class);
        // Every Element gets an entry, so the profile never lacks one; an element that no
        // contribution named carries just the global multiplier.
        for (Element element : Element.values()) {
            BigDecimal elementMultiplier = elementMultipliers.getOrDefault(element, BigDecimal.ONE);
            result.put(element, positiveDouble(globalMultiplier.multiply(elementMultiplier)));
        }
        return result;
    }

    /**
     * Pins values above Double.MAX_VALUE to that maximum and replaces an underflow to 0.0 with
     * Double.MIN_VALUE, so a positive product always reports as a strictly positive double.
     */
    private static double positiveDouble(BigDecimal value) {
        if (value.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) > 0) {
            return Double.MAX_VALUE;
        }
        double result = value.doubleValue();
        return result == 0.0D ? Double.MIN_VALUE : result;
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite.");
        }
    }

    private static void requirePositiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and positive.");
        }
    }

    /**
     * A reduction is a percentage from 0 to 100 inclusive, so its remaining factor stays between 0
     * and 1.
     */
    private static void requireReduction(double value, String name) {
        requireNonNegativeFinite(value, name);
        if (value > 100.0D) {
            throw new IllegalArgumentException(name + " must not exceed 100.");
        }
    }

    private static void requireNonNegativeFinite(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative.");
        }
    }
}
