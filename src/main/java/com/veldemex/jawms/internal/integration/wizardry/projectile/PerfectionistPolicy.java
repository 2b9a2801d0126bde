/*
 * Captures the perfectionist refund settings when a projectile is cast, so its refund later uses
 * the values read at capture. refundFor turns a paid mana amount into a refund by flooring a
 * percentage of it.
 */
package com.veldemex.jawms.internal.integration.wizardry.projectile;

import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Immutable perfectionist refund policy captured for a single projectile.
 */
public final class PerfectionistPolicy
{
	private final long rulesRevision;
	private final boolean active;
	private final double refundPercent;

	private PerfectionistPolicy(long rulesRevision, boolean active, double refundPercent)
	{
		this.rulesRevision = rulesRevision;
		this.active = active;
		this.refundPercent = refundPercent;
	}

	/**
	 * Active only when the rules enable perfectionist and an artefact is held; the revision and
	 * percent are copied even when inactive.
	 */
	public static PerfectionistPolicy capture(WizardryIntegrationRules rules, boolean heldArtefactPresent)
	{
		return new PerfectionistPolicy(rules.getRevision(),
				rules.isPerfectionistEnabled() && heldArtefactPresent,
				rules.getPerfectionistRefund());
	}

	public static PerfectionistPolicy inactive(long rulesRevision)
	{
		return new PerfectionistPolicy(rulesRevision, false, 0);
	}

	static PerfectionistPolicy create(long rulesRevision, boolean active, double refundPercent)
	{
		return new PerfectionistPolicy(rulesRevision, active, refundPercent);
	}

	public int refundFor(int reservedMana)
	{
		// An inactive policy, a non-positive payment or a non-positive percent all give 0.
		if (!active || reservedMana <= 0 || refundPercent <= 0) return 0;
		// Worked in BigDecimal: 37 mana at 25.0 percent gives 925, shifted two places to 9.25 and
		// floored to 9.
		BigDecimal refund = BigDecimal.valueOf(reservedMana)
				.multiply(BigDecimal.valueOf(refundPercent))
				.movePointLeft(2)
				.setScale(0, RoundingMode.FLOOR);
		// Results at or above Integer.MAX_VALUE, e.g. a percent far above 100 on a large payment,
		// are capped instead of wrapping in intValue.
		if (refund.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0)
		{
			return Integer.MAX_VALUE;
		}
		return Math.max(0, refund.intValue());
	}

	public long getRulesRevision()
	{
		return rulesRevision;
	}

	public boolean isActive()
	{
		return active;
	}

	public double getRefundPercent()
	{
		return refundPercent;
	}
}
