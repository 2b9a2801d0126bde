/*
 * Works out, without touching a player, how a spell cost is split between available mana and
 * hunger drawn through a DemonicSealPolicy, and whether the cast can be paid. calculate takes mana
 * first, then prices any shortfall in hunger when the policy applies. It measures that hunger
 * against what remains above the policy's floor after hunger already reserved by other plans.
 */
package com.veldemex.jawms.internal.integration.wizardry.payment;

/**
 * Immutable cost plan. It does not mutate a player.
 */
public final class CastPaymentPlan {

	private final int cost;
	private final int mana;
	private final int hunger;
	private final int usableHunger;
	private final boolean sealConsidered;
	private final boolean affordable;

	private CastPaymentPlan(int cost, int mana, int hunger, int usableHunger, boolean sealConsidered,
			boolean affordable) {
		this.cost = cost;
		this.mana = mana;
		this.hunger = hunger;
		this.usableHunger = usableHunger;
		this.sealConsidered = sealConsidered;
		this.affordable = affordable;
	}

	public static CastPaymentPlan calculate(int cost, int availableMana, int currentHunger, int alreadyReservedHunger,
			DemonicSealPolicy policy, boolean continuous) {
		requireNonNegative(cost, "cost");
		requireNonNegative(availableMana, "availableMana");
		requireNonNegative(currentHunger, "currentHunger");
		requireNonNegative(alreadyReservedHunger, "alreadyReservedHunger");
		if (policy == null)
			throw new NullPointerException("policy");

		// Mana covers as much of the cost as it can, and the rest is the shortfall; with cost 10
		// and 4 mana, mana is 4 and the shortfall is 6.
		int mana = Math.min(cost, availableMana);
		int shortfall = cost - mana;
		boolean sealConsidered = shortfall > 0 && policy.appliesTo(continuous);
		// The hunger floor and earlier reservations are left untouched, and the result is clamped
		// at zero; with 8 current, minimum 2 and 3 reserved, 3 is usable.
		int usableHunger = sealConsidered
				? Math.max(0, currentHunger - policy.getMinimumHunger() - alreadyReservedHunger)
				: 0;
		// Rounds up so a partial hunger point still covers the leftover mana; a shortfall of 6 at
		// 4 mana per hunger needs 2 hunger.
		int hunger = sealConsidered ? ceilDivide(shortfall, policy.getManaPerHunger()) : 0;
		// A cost fully covered by mana is affordable even when the seal is not considered.
		boolean affordable = shortfall == 0 || (sealConsidered && hunger <= usableHunger);
		return new CastPaymentPlan(cost, mana, hunger, usableHunger, sealConsidered, affordable);
	}

	static CastPaymentPlan free(int cost) {
		requireNonNegative(cost, "cost");
		// Takes no mana or hunger and is always affordable.
		return new CastPaymentPlan(cost, 0, 0, 0, false, true);
	}

	private static int ceilDivide(int value, int divisor) {
		// Integer ceiling for positive values, for example 1 + (6 - 1) / 4 = 2; the policy
		// guarantees a divisor of at least one.
		return value == 0 ? 0 : 1 + ((value - 1) / divisor);
	}

	private static void requireNonNegative(int value, String name) {
		if (value < 0)
			throw new IllegalArgumentException(name + " must not be negative");
	}

	public int getCost() {
		return cost;
	}

	public int getMana() {
		return mana;
	}

	public int getHunger() {
		return hunger;
	}

	public int getUsableHunger() {
		return usableHunger;
	}

	public boolean wasSealConsidered() {
		return sealConsidered;
	}

	public boolean isAffordable() {
		return affordable;
	}
}
