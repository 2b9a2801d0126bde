package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;

/** Verifies a provider's initial contribution before it is first accepted. */
@FunctionalInterface
public interface ManaFirstAcceptanceVerifier {
    /** Returns true if the initial contribution may be accepted. */
    boolean verify(
            EntityPlayer player,
            ManaProfileGeneration generation,
            long expectedRevision,
            ManaContribution initialContribution);
}
