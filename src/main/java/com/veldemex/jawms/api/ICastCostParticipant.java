package com.veldemex.jawms.api;

/**
 * Prepares an external mana or payment requirement during a wand cast.
 */
public interface ICastCostParticipant {

    /**
     * Prepares this participant's requirement for the given attempt.
     */
    CastCostPreparation prepare(CastAttemptContext context);

    /**
     * Called once the attempt has been resolved. Does nothing by default.
     */
    default void onAttemptResolved(CastAttemptOutcome outcome) { }
}
