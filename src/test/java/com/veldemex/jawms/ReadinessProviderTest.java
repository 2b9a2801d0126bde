/*
 * Tests that a readiness provider registered by another mod keeps a player's mana profile pending
 * until it publishes a contribution its verifier accepts, and that the accepted contribution then
 * sets the maximum mana on the server and in the client snapshot. The setup writes a config that
 * disables one provider id, initializes the host, registers both providers, and only then starts
 * the host. Each test logs in a player under a new name, so no test sees another test's profile.
 * The providers are static and shared by all tests.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawms.api.ManaPublicState;
import com.veldemex.jawms.api.ManaReadinessProvider;
import com.veldemex.jawms.api.client.ClientManaApi;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReadinessProviderTest {
    /**
     * Adds 40 to the flat maximum, which the ring's verifier accepts because 40 is at most 100.
     */
    private static final ManaContribution PLUS_40 = ManaContribution.builder().flatMaximumMana(40).build();
    private static ManaReadinessProvider ring;
    private static ManaReadinessProvider disabled;

    @BeforeAll
    static void registerProvidersOfAnotherMod() throws IOException {
        // Creates the config directory so the write below does not fail on a missing parent.
        ModHost.configFile("jawms.cfg").getParentFile().mkdirs();
        // Lists othermod:disabled under disabledProviderIds, so the second provider registered
        // below is the disabled one and the ring stays active.
        Files.write(ModHost.configFile("jawms.cfg").toPath(), ("modifier_providers {\n"
                + "    S:disabledProviderIds <\n        othermod:disabled\n     >\n}\n")
                .getBytes(StandardCharsets.UTF_8));
        ModHost.initialize();
        // The other mod vouches only for contributions of at most 100 maximum mana.
        ring = ManaApi.registerReadinessProvider(new ResourceLocation("othermod", "ring"),
                (player, generation, revision, contribution) -> contribution.getFlatMaximumMana() <= 100);
        // Registered without a verifier, under the id that the config disables.
        disabled = ManaApi.registerReadinessProvider(new ResourceLocation("othermod", "disabled"));
        ModHost.start();
    }

    /**
     * Reads the ring's current generation for the player, records the initial contribution for it,
     * then ticks once so the recorded contribution can take effect before the caller checks
     * readiness. It returns the generation because later update calls must pass it again. The
     * get() call assumes the provider is enabled and has a generation for this player.
     */
    private static ManaProfileGeneration publishInitial(EntityPlayerMP player, ManaContribution contribution) {
        ManaProfileGeneration generation = ring.getGeneration(player).get();
        assertEquals(ManaContributionPublicationStatus.INITIAL_RECORDED,
                ring.completeInitial(player, generation, contribution).getStatus());
        ModHost.tick(1);
        return generation;
    }

    private static ManaPublicState state(EntityPlayer player) {
        return ManaApi.getManaService().getState(player);
    }

    @Test
    void publishedContributionMakesTheHeldProfileReadyWithItsMaximumOnServerAndClient() {
        EntityPlayerMP player = ModHost.login("Alex");
        int base = GameplayRulesManager.current().getBaseMaximum();
        // Before the ring publishes, the profile is pending and the player has 0 current mana at
        // the base maximum. The client has no snapshot yet.
        assertEquals(ManaProfileReadiness.PENDING, ManaApi.getProfileReadiness(player));
        assertEquals(0, state(player).getCurrentMana());
        assertEquals(base, state(player).getMaximumMana());
        assertFalse(ClientManaApi.getSnapshot().isAvailable());

        publishInitial(player, PLUS_40);

        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
        assertEquals(base + 40, state(player).getMaximumMana());
        assertEquals(base + 40, ClientManaApi.getSnapshot().getMaximumMana());
    }

    @Test
    void refusingVerifierHoldsTheProfileUntilAnUpdateItAccepts() {
        EntityPlayerMP player = ModHost.login("Bea");
        // The recording itself succeeds, but 500 is over the verifier's limit of 100, so the
        // profile is still held as PENDING.
        ManaProfileGeneration generation =
                publishInitial(player, ManaContribution.builder().flatMaximumMana(500).build());
        assertEquals(ManaProfileReadiness.PENDING, ManaApi.getProfileReadiness(player));

        // Revision 1 carrying 40 passes the verifier, so after one tick the profile becomes READY
        // at base + 40.
        ring.update(player, generation, 1L, PLUS_40);
        ModHost.tick(1);
        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
        assertEquals(GameplayRulesManager.current().getBaseMaximum() + 40, state(player).getMaximumMana());
    }

    @Test
    void updateCountsAtOnceAndOneWithAStaleRevisionIsRefused() {
        EntityPlayerMP player = ModHost.login("Cal");
        int base = GameplayRulesManager.current().getBaseMaximum();
        ManaProfileGeneration generation = publishInitial(player, PLUS_40);

        // The update changes the maximum to base + 10 without a tick. Sending revision 1 a second
        // time is then refused, and the maximum stays at base + 10.
        ring.update(player, generation, 1L, ManaContribution.builder().flatMaximumMana(10).build());
        assertEquals(base + 10, state(player).getMaximumMana());
        assertEquals(ManaContributionPublicationStatus.REVISION_MISMATCH,
                ring.update(player, generation, 1L, PLUS_40).getStatus());
        assertEquals(base + 10, state(player).getMaximumMana());
    }

    @Test
    void providerDisabledInTheConfigHasNoGenerationAndHoldsNothing() {
        EntityPlayerMP player = ModHost.login("Dana");
        // The disabled provider never gets a generation, so it cannot hold the profile.
        assertFalse(disabled.getGeneration(player).isPresent());

        // The ring is the only active provider, so publishing an empty contribution is enough for
        // READY, and the maximum stays at the base value.
        publishInitial(player, ManaContribution.EMPTY);
        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
        assertEquals(GameplayRulesManager.current().getBaseMaximum(), state(player).getMaximumMana());
        // Published empty, the ring's contribution is explained as EMPTY and carries nothing.
        ManaContributionExplanation published = ManaApi.explainManaProfile(player).getContributions().get(0);
        assertEquals(new ResourceLocation("othermod", "ring"), published.getSourceId());
        assertEquals(ManaContributionDisposition.EMPTY, published.getDisposition());
        assertFalse(published.hasAcceptedContribution());
    }

    @Test
    void deadlineMakesTheProfileUnavailableUntilALatePublication() {
        EntityPlayerMP player = ModHost.login("Eli");
        // After 98 ticks the profile is still pending. The 99th tick reaches the deadline and the
        // profile becomes UNAVAILABLE.
        ModHost.tick(98);
        assertEquals(ManaProfileReadiness.PENDING, ManaApi.getProfileReadiness(player));
        ModHost.tick(1);
        assertEquals(ManaProfileReadiness.UNAVAILABLE, ManaApi.getProfileReadiness(player));

        // A publication that arrives after the deadline still moves the profile from UNAVAILABLE
        // to READY.
        publishInitial(player, PLUS_40);
        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
    }
}
