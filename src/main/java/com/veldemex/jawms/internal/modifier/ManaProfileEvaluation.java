/*
 * Captures one mana evaluation of a player: the world tick and rules revision it was taken at, the
 * base values from the rules, the resolver's calculation, and every contribution record in
 * collection order. getProfile hands out only the final profile, while toPublicExplanation
 * rebuilds the whole evaluation as API explanation objects.
 */
package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaProfileExplanation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One exact per-call player mana evaluation. */
public final class ManaProfileEvaluation {
    private final long worldTick;
    private final long rulesRevision;
    private final int baseMaximum;
    private final double baseRegeneration;
    private final double baseLockoutSeconds;
    private final ManaProfileCalculation calculation;
    private final List<ContributionEvaluationRecord> records;

    ManaProfileEvaluation(long worldTick, long rulesRevision, int baseMaximum,
            double baseRegeneration, double baseLockoutSeconds,
            ManaProfileCalculation calculation, List<ContributionEvaluationRecord> records) {
        this.worldTick = worldTick;
        this.rulesRevision = rulesRevision;
        this.baseMaximum = baseMaximum;
        this.baseRegeneration = baseRegeneration;
        this.baseLockoutSeconds = baseLockoutSeconds;
        this.calculation = calculation;
        // Copying before wrapping means later changes to the caller's list, which the evaluator
        // builds by appending in place, do not reach this evaluation, and the stored list cannot
        // be modified through this class.
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
    }

    public ResolvedManaProfile getProfile() {
        return calculation.getProfile();
    }

    /**
     * Each call builds a fresh explanation: records are converted one by one in stored order, the
     * three aggregations go through toPublicAggregation, and the final values are read from the
     * resolved profile.
     */
    public ManaProfileExplanation toPublicExplanation() {
        ResolvedManaProfile profile = calculation.getProfile();
        List<ManaContributionExplanation> publicRecords =
                new ArrayList<ManaContributionExplanation>(records.size());
        for (ContributionEvaluationRecord record : records) {
            publicRecords.add(record.toPublicExplanation());
        }
        return new ManaProfileExplanation(worldTick, rulesRevision,
                baseMaximum, baseRegeneration, baseLockoutSeconds,
                calculation.getMaximumMana().toPublicAggregation(),
                calculation.getRegeneration().toPublicAggregation(),
                calculation.getLockout().toPublicAggregation(),
                profile.getMaximumMana(), profile.getRegeneration(), profile.getLockoutSeconds(),
                profile.getLockoutTicks(), profile.getGlobalSpellEfficiency(),
                profile.getElementSpellEfficiency(), profile.getGlobalSpellCostMultiplier(),
                profile.getElementSpellCostMultipliers(), profile.canRegenerateDuringPostCastLockout(),
                profile.canRegenerateDuringContinuousCasting(), publicRecords);
    }
}
