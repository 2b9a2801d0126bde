/*
 * Result of settling a reservation, built only through its factories: PAID carries a finite
 * positive amount, FREE carries zero, and INVALIDATED carries NaN with no stop request.
 */
package com.veldemex.jawms.api;

/** Result of settling a reservation. */
public final class CastCostSettlement {

    public enum Status {
        PAID,
        FREE,
        INVALIDATED
    }

    private final Status status;
    private final double amount;
    private final boolean stopAfterSuccess;

    private CastCostSettlement(Status status, double amount, boolean stopAfterSuccess) {
        this.status = status;
        this.amount = amount;
        this.stopAfterSuccess = stopAfterSuccess;
    }

    public static CastCostSettlement paid(double amount, boolean stopAfterSuccess) {
        // Zero is rejected, so a payment of nothing must use free; NaN and infinity fail the
        // finiteness check, and paid(0.0, false) throws.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            throw new IllegalArgumentException("Paid amount must be finite and positive; use free for exemption.");
        }
        return new CastCostSettlement(Status.PAID, amount, stopAfterSuccess);
    }

    public static CastCostSettlement free(boolean stopAfterSuccess) {
        return new CastCostSettlement(Status.FREE, 0.0D, stopAfterSuccess);
    }

    public static CastCostSettlement invalidated() {
        // NaN marks the amount as unknown, which isAmountKnown reports; the stop-after-success
        // flag is always false for this case.
        return new CastCostSettlement(Status.INVALIDATED, Double.NaN, false);
    }

    public Status getStatus() { return status; }
    public boolean isAmountKnown() { return status != Status.INVALIDATED; }
    public double getAmount() { return amount; }
    public boolean mustStopAfterSuccess() { return stopAfterSuccess; }
}
