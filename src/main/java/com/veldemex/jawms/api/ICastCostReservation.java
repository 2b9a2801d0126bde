package com.veldemex.jawms.api;

/**
 * Reservation created by a cast-cost participant.
 */
public interface ICastCostReservation {

    /** Checks whether the reservation is still valid. */
    boolean isValid();

    /** Consumes the reserved amount. */
    CastCostSettlement settle();

    /** Releases the reservation without consuming it. */
    void release(CastCostReleaseReason reason);
}
