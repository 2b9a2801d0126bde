package com.veldemex.jawms.internal.modifier;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaContributionSourceKind;
import com.veldemex.jawms.internal.integration.wizardry.WizardryPassiveContributionAdapter;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.rules.GameplayRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

/** Evaluates the exact mana profile for one player. */
public final class ManaProfileEvaluator {

    private ManaProfileEvaluator() {
    }

    public static ManaProfileEvaluation evaluate(EntityPlayer player, GameplayRules rules) {
        if (player == null || rules == null) {
            throw new NullPointerException("player and rules must not be null");
        }
        // Records are gathered in this order: active stack, then registered contextual providers,
        // then readiness providers, then Wizardry passives. The list returned here is extended in
        // place, so it must be mutable.
        List<ContributionEvaluationRecord> records =
                ActiveStackCollector.collectRecords(player, rules);
        records.addAll(ManaProviderRegistry.instance().evaluateContextualRecords(player, rules));
        // Published contributions are read fresh, not from the per-tick cache, because a
        // publication re-evaluates within the same tick. One not yet published, or published
        // empty, is EMPTY with no contribution.
        for (ResourceLocation id : ManaProviderRegistry.instance().eligibleReadinessProviders(rules)) {
            ManaContribution published = ManaService.readinessContribution(player, id);
            boolean empty = published == null || published.isEmpty();
            records.add(ContributionEvaluationRecord.playerWide(id,
                    ManaContributionSourceKind.CONTEXTUAL_PROVIDER,
                    empty ? ManaContributionDisposition.EMPTY : ManaContributionDisposition.APPLIED,
                    ManaContributionFailure.NONE, empty ? null : published));
        }
        records.addAll(WizardryPassiveContributionAdapter.collectRecords(
                player, rules.getWizardryIntegrationRules()));

        // Only APPLIED records feed the resolver. Every record, including rejected ones, is still
        // kept for the explanation.
        List<ManaContribution> accepted = new ArrayList<ManaContribution>();
        for (ContributionEvaluationRecord record : records) {
            if (record.getDisposition() == ManaContributionDisposition.APPLIED) {
                accepted.add(record.getContribution());
            }
        }
        // The same rule values go to the resolver and into the evaluation, so the explanation
        // shows exactly the base values that were resolved.
        ManaProfileCalculation calculation = ManaProfileResolver.calculate(
                rules.getBaseMaximum(), rules.getBaseRegeneration(),
                rules.getRegenerationLockoutSeconds(), accepted);
        return new ManaProfileEvaluation(player.field_70170_p.func_82737_E(), rules.getRevision(),
                rules.getBaseMaximum(), rules.getBaseRegeneration(), rules.getRegenerationLockoutSeconds(),
                calculation, records);
    }
}
