/*
 * Handle for one registered readiness provider that forwards every call to ManaService with its
 * stored id. Publishing calls take the generation token obtained from getGeneration and an
 * expected revision, which completeInitial fixes at 0.
 */
package com.veldemex.jawms.api;

import com.veldemex.jawms.internal.mana.ManaService;

import java.util.Optional;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public final class ManaReadinessProvider {
    private final ResourceLocation id;

    ManaReadinessProvider(ResourceLocation id) {
        this.id = id;
    }

    public Optional<ManaProfileGeneration> getGeneration(EntityPlayer player) {
        // The constructor reference lets ManaService create tokens even though the token
        // constructor is package-private to this package.
        return ManaService.getReadinessGeneration(
                player,
                id,
                ManaProfileGeneration::new);
    }

    public ManaContributionPublicationResult completeInitial(
            EntityPlayer player,
            ManaProfileGeneration generation,
            ManaContribution contribution) {
        // Passing true selects initial publication with expected revision 0, which is below the
        // minimum of 1 that any recorded revision carries.
        return ManaService.publishReadiness(
                player,
                id,
                generation,
                contribution,
                true,
                0L);
    }

    public ManaContributionPublicationResult suspend(
            EntityPlayer player,
            ManaProfileGeneration generation,
            long expectedRevision) {
        return ManaService.suspendReadiness(player, id, generation, expectedRevision);
    }

    public ManaContributionPublicationResult update(
            EntityPlayer player,
            ManaProfileGeneration generation,
            long expectedRevision,
            ManaContribution contribution) {
        return ManaService.publishReadiness(
                player,
                id,
                generation,
                contribution,
                false,
                expectedRevision);
    }
}
