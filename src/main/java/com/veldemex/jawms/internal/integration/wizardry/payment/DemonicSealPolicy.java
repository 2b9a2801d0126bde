/*
 * Holds a snapshot of the seal settings from WizardryIntegrationRules, taken at capture time, so a
 * payment calculation works with consistent values. capture returns the shared inactive instance
 * unless rules exist, the seal is enabled and the artefact is active. appliesTo is the gate
 * CastPaymentPlan uses before charging hunger.
 */
package com.veldemex.jawms.internal.integration.wizardry.payment;

import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

/**
 * Immutable Demonic Seal policy.
 */
public final class DemonicSealPolicy {

	/**
	 * The inactive instance uses a mana-per-hunger of 1 so that it passes the constructor's check,
	 * and its revision is 0.
	 */
	private static final DemonicSealPolicy INACTIVE = new DemonicSealPolicy(false, 0L, 1, 0, false);

	private final boolean active;
	private final long rulesRevision;
	private final int manaPerHunger;
	private final int minimumHunger;
	private final boolean allowContinuous;

	public DemonicSealPolicy(boolean active, long rulesRevision, int manaPerHunger, int minimumHunger,
			boolean allowContinuous) {
		// Keeping this at one or more prevents a division by zero in CastPaymentPlan's hunger
		// rounding.
		if (manaPerHunger < 1)
			throw new IllegalArgumentException("manaPerHunger must be at least one");
		// Limits the floor to the range 0 to 20.
		if (minimumHunger < 0 || minimumHunger > 20)
			throw new IllegalArgumentException("minimumHunger must be 0..20");
		this.active = active;
		this.rulesRevision = rulesRevision;
		this.manaPerHunger = manaPerHunger;
		this.minimumHunger = minimumHunger;
		this.allowContinuous = allowContinuous;
	}

	public static DemonicSealPolicy inactive() {
		return INACTIVE;
	}

	public static DemonicSealPolicy capture(WizardryIntegrationRules rules, boolean artefactActive) {
		// Null rules are treated the same way as disabled rules.
		if (rules == null || !rules.isDemonicSealEnabled() || !artefactActive)
			return INACTIVE;
		return new DemonicSealPolicy(true, rules.getRevision(), rules.getDemonicSealManaPerHunger(),
				rules.getDemonicSealMinimumHunger(), rules.isDemonicSealContinuous());
	}

	public boolean appliesTo(boolean continuous) {
		// An inactive policy never applies. An active one always applies to single casts, and to
		// continuous casts only when they are allowed.
		return active && (!continuous || allowContinuous);
	}

	public boolean isActive() {
		return active;
	}

	public long getRulesRevision() {
		return rulesRevision;
	}

	public int getManaPerHunger() {
		return manaPerHunger;
	}

	public int getMinimumHunger() {
		return minimumHunger;
	}

	public boolean isContinuousAllowed() {
		return allowContinuous;
	}
}
