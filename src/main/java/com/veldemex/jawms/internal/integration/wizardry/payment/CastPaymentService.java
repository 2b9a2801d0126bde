/*
 * Plans, reserves, commits and releases cast payments that mix mana and hunger. Hunger held by
 * pending reservations is summed per player in one claim tied to the newest mana reservation's
 * generation. Each plan is computed against that sum, so two pending casts cannot both count on
 * the same hunger. The usual path is preview, then reserve, which takes mana through ManaService
 * and adds to the hunger claim, then commit, commitParticipating or release. Each step stores a
 * PaymentRecord under the player's UUID for describeLastPayment. All shared state is touched under
 * the class lock.
 */
package com.veldemex.jawms.internal.integration.wizardry.payment;

import com.veldemex.jawms.internal.mana.ManaReservation;
import com.veldemex.jawms.internal.mana.ManaService;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/**
 * Integration-only facade which owns reserved hunger and exact payment outcomes.
 */
public final class CastPaymentService {

    /**
     * Hunger claims are keyed by player object identity, while payment records are keyed by UUID.
     * A new player object with the same UUID therefore starts with no claim but keeps the last
     * record.
     */
    private static final Map<EntityPlayer, HungerClaim> RESERVED_HUNGER =
            new IdentityHashMap<EntityPlayer, HungerClaim>();
    private static final Map<UUID, PaymentRecord> LAST_PAYMENT =
            new HashMap<UUID, PaymentRecord>();

    private CastPaymentService() {}

    public static synchronized CastPaymentPlan preview(
            EntityPlayer player, int cost, DemonicSealPolicy policy,
            boolean continuous, EnumHand hand, ResourceLocation spellId) {
        ManaService.requireState(player);
        CastPaymentPlan plan = plan(player, cost, policy, continuous, reservedHunger(player));
        // Preview only records the outcome, and neither mana nor hunger is reserved.
        record(player, policy, plan, hand, spellId,
                plan.isAffordable() ? "preflight_affordable" : "preflight_rejected");
        return plan;
    }

    public static synchronized CastPaymentReservation reserve(
            EntityPlayer player, int cost, DemonicSealPolicy policy,
            boolean continuous, EnumHand hand, ResourceLocation spellId) {
        ManaService.requireState(player);
        // The plan is computed again rather than reused from a preview, so it reflects current
        // mana, current hunger and the current claim.
        CastPaymentPlan plan = plan(player, cost, policy, continuous, reservedHunger(player));
        if (!plan.isAffordable()) {
            record(player, policy, plan, hand, spellId, "reservation_rejected");
            return null;
        }

        ManaReservation mana = ManaService.reserveMana(player, plan.getMana());
        // A null mana reservation is recorded as a race rejection, apart from an unaffordable
        // plan, and no hunger is claimed.
        if (mana == null) {
            record(player, policy, plan, hand, spellId, "reservation_race_rejected");
            return null;
        }
        if (plan.getHunger() > 0) {
            // The claim is replaced by one tied to the newest mana reservation and holding the
            // summed amount. Example: an existing claim of 2 plus this plan's 3 gives a claim of
            // 5.
            RESERVED_HUNGER.put(player, new HungerClaim(mana,
                    saturatedAdd(reservedHunger(player), plan.getHunger())));
        }
        CastPaymentReservation reservation =
                new CastPaymentReservation(mana, plan, policy, hand, spellId, continuous);
        record(player, policy, plan, hand, spellId, "reserved");
        return reservation;
    }

    public static synchronized void commit(
            EntityPlayer player, CastPaymentReservation reservation,
            boolean continuous, EnumHand hand, ResourceLocation spellId) {
        requireActive(reservation);
        // Commit must use the same continuous flag, hand and spell as the reservation. Otherwise
        // it throws before mana or hunger is touched.
        if (continuous != reservation.isContinuous()
                || hand != reservation.getHand()
                || !equals(spellId, reservation.getSpellId())) {
            throw new IllegalStateException("Cast payment context did not match its reservation.");
        }

        // Hunger claimed by other reservations is the total minus this one's share. Example: a
        // total of 5 and a paid amount of 3 leaves 2.
        int otherReserved = reservedHunger(player) - reservation.getPaidHunger();
        if (otherReserved < 0) {
            throw new IllegalStateException("Reserved hunger accounting was corrupted.");
        }
        int currentHunger = player.func_71024_bL().func_75116_a();
        // Paying must leave at least the minimum plus the other claims. Example: with minimum 4,
        // others 2 and paid 3, current hunger 10 gives 7, which passes against 6, while current
        // hunger 8 gives 5 and throws.
        if (currentHunger - reservation.getPaidHunger()
                < reservation.getPolicy().getMinimumHunger() + otherReserved) {
            throw new IllegalStateException(
                    "Demonic Seal resources changed before the successful payment boundary.");
        }

        // If this call throws, the lines below never run: the reservation stays active and its
        // hunger claim stays held.
        ManaService.completeSuccessfulCastPayment(player, reservation.getManaReservation(),
                reservation.getPaidHunger(), reservation.getPolicy().getMinimumHunger(),
                continuous, hand, spellId);
        releaseHungerClaim(player, reservation);
        reservation.resolveCommitted();
        record(player, reservation.getPolicy(), reservation.getPlan(), hand, spellId, "committed");
    }

    public static synchronized boolean isValid(
            EntityPlayer player, CastPaymentReservation reservation) {
        if (reservation == null || !reservation.isActive()) return false;
        // A zero-hunger reservation skips the hunger test. Otherwise, current hunger minus the
        // whole claimed total, including this reservation's own share, must still reach the
        // minimum.
        return ManaService.isReservationValid(player, reservation.getManaReservation())
                && (reservation.getPaidHunger() == 0
                || player.func_71024_bL().func_75116_a()
                - reservedHunger(player) >= reservation.getPolicy().getMinimumHunger());
    }

    public static synchronized void commitParticipating(
            EntityPlayer player, CastPaymentReservation reservation) {
        requireActive(reservation);
        if (!isValid(player, reservation)) {
            throw new IllegalStateException("Participating payment claim was invalidated.");
        }
        try {
            // Releasing the claim, resolving and recording happen in the callback, so they run
            // only when ManaService invokes it.
            ManaService.commitParticipatingCastPayment(player,
                    reservation.getManaReservation(), reservation.getPaidHunger(),
                    reservation.getPolicy().getMinimumHunger(), () -> {
                releaseHungerClaim(player, reservation);
                reservation.resolveCommitted();
                record(player, reservation.getPolicy(), reservation.getPlan(),
                        reservation.getHand(), reservation.getSpellId(), "committed");
            });
        } catch (RuntimeException | Error fault) {
            reservation.recordInterruptedCommit();
            throw fault;
        }
    }

    public static synchronized void release(
            EntityPlayer player, CastPaymentReservation reservation) {
        if (reservation == null || !reservation.isActive()) return;
        // A reservation from an older generation is only marked resolved: no mana is released, no
        // claim is changed and nothing is recorded.
        if (!reservation.getManaReservation().isCurrentGeneration()) {
            reservation.resolve();
            return;
        }
        ManaService.releaseReservation(reservation.getManaReservation());
        releaseHungerClaim(player, reservation);
        reservation.resolve();
        record(player, reservation.getPolicy(), reservation.getPlan(),
                reservation.getHand(), reservation.getSpellId(), "released");
    }

    /**
     * Unlike the other operations, this one takes no class lock and only delegates to ManaService.
     */
    public static void flushPendingProfileEvaluation(
            EntityPlayer player, CastPaymentReservation reservation) {
        ManaService.flushPendingProfileEvaluation(player, reservation.getManaReservation());
    }

    public static synchronized int getReservedHunger(EntityPlayer player) {
        ManaService.requireState(player);
        return reservedHunger(player);
    }

    public static synchronized void clear(EntityPlayer player) {
        if (player != null) {
            // Drops both the hunger claim and the last payment record.
            RESERVED_HUNGER.remove(player);
            LAST_PAYMENT.remove(player.func_110124_au());
        }
    }

    public static synchronized void recordCreative(EntityPlayer player, int cost,
                                                   DemonicSealPolicy policy, boolean continuous,
                                                   EnumHand hand, ResourceLocation spellId,
                                                   boolean successful) {
        // Creative casts are recorded with a free plan, and nothing is reserved or charged.
        CastPaymentPlan plan = CastPaymentPlan.free(cost);
        record(player, policy, plan, hand, spellId,
                successful ? "creative_success" : "creative_failed");
    }

    public static synchronized void clearLastPayment(EntityPlayer player) {
        if (player != null) LAST_PAYMENT.remove(player.func_110124_au());
    }

    public static synchronized String describeLastPayment(EntityPlayer player) {
        if (player == null) throw new NullPointerException("player");
        PaymentRecord record = LAST_PAYMENT.get(player.func_110124_au());
        return record == null ? "none" : record.describe();
    }

    private static CastPaymentPlan plan(EntityPlayer player, int cost, DemonicSealPolicy policy,
                                        boolean continuous, int reservedHunger) {
        return CastPaymentPlan.calculate(cost, ManaService.getAvailableMana(player),
                player.func_71024_bL().func_75116_a(), reservedHunger, policy, continuous);
    }

    private static int reservedHunger(EntityPlayer player) {
        HungerClaim claim = RESERVED_HUNGER.get(player);
        if (claim == null) return 0;
        // A claim whose generation no longer matches the player's mana state is dropped here on
        // read, so the tally reads as 0 from then on.
        if (!claim.generation.matchesGeneration(ManaService.requireState(player))) {
            RESERVED_HUNGER.remove(player);
            return 0;
        }
        return claim.amount;
    }

    private static void releaseHungerClaim(EntityPlayer player,
                                           CastPaymentReservation reservation) {
        int amount = reservation.getPaidHunger();
        // reserve adds to the claim only when hunger is above zero, so a zero amount has nothing
        // to release.
        if (amount == 0) return;
        HungerClaim claim = RESERVED_HUNGER.get(player);
        // A claim that belongs to a different generation is left as it is.
        if (claim == null || !claim.generation.sharesGeneration(reservation.getManaReservation())) {
            return;
        }
        int remaining = claim.amount - amount;
        if (remaining < 0) {
            throw new IllegalStateException("Reserved hunger accounting was corrupted.");
        }
        // An emptied claim is removed rather than kept at zero. Example: 5 minus 3 keeps a claim
        // of 2.
        if (remaining == 0) RESERVED_HUNGER.remove(player);
        else claim.amount = remaining;
    }

    private static final class HungerClaim {
        private final ManaReservation generation;
        private int amount;

        private HungerClaim(ManaReservation generation, int amount) {
            this.generation = generation;
            this.amount = amount;
        }
    }

    private static int saturatedAdd(int first, int second) {
        long sum = (long) first + second;
        // The sum is clamped instead of wrapping: MAX_VALUE - 1 plus 5 gives MAX_VALUE.
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    private static void requireActive(CastPaymentReservation reservation) {
        if (reservation == null || !reservation.isActive()) {
            throw new IllegalStateException("No active cast payment reservation.");
        }
    }

    private static void record(EntityPlayer player, DemonicSealPolicy policy,
                               CastPaymentPlan plan, EnumHand hand,
                               ResourceLocation spellId, String outcome) {
        LAST_PAYMENT.put(player.func_110124_au(),
                new PaymentRecord(policy, plan, hand, spellId, outcome));
    }

    private static final class PaymentRecord {
        private final DemonicSealPolicy policy;
        private final CastPaymentPlan plan;
        private final EnumHand hand;
        private final ResourceLocation spellId;
        private final String outcome;

        private PaymentRecord(DemonicSealPolicy policy, CastPaymentPlan plan,
                              EnumHand hand, ResourceLocation spellId, String outcome) {
            this.policy = policy;
            this.plan = plan;
            this.hand = hand;
            this.spellId = spellId;
            this.outcome = outcome;
        }

        private String describe() {
            // Paid amounts are shown only for the committed outcome, and every other outcome
            // prints 0 next to the planned amounts.
            boolean committed = "committed".equals(outcome);
            return "outcome=" + outcome
                    + ", spell=" + spellId
                    + ", hand=" + hand
                    + ", policyActive=" + policy.isActive()
                    + ", policyRevision=" + policy.getRulesRevision()
                    + ", manaPerHunger=" + policy.getManaPerHunger()
                    + ", minimumHunger=" + policy.getMinimumHunger()
                    + ", allowContinuous=" + policy.isContinuousAllowed()
                    + ", cost=" + plan.getCost()
                    + ", affordable=" + plan.isAffordable()
                    + ", sealConsidered=" + plan.wasSealConsidered()
                    + ", plannedMana=" + plan.getMana()
                    + ", plannedHunger=" + plan.getHunger()
                    + ", paidMana=" + (committed ? plan.getMana() : 0)
                    + ", paidHunger=" + (committed ? plan.getHunger() : 0)
                    + ", usableHunger=" + plan.getUsableHunger();
        }
    }

    private static boolean equals(Object first, Object second) {
        // A null-safe comparison, used to match spell ids at commit.
        return first == null ? second == null : first.equals(second);
    }
}
