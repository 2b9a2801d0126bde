/*
 * Tests the server mana service and its client copy, under the default config where a new player
 * has 60 of 60 mana and 2.4 regeneration. The static block makes one player before the mod loads,
 * then initializes, registers a contextual provider for "Adept", and starts the server. The tests
 * cover saving and loading, respawn, regeneration and its lockout, and client syncing on login,
 * respawn and dimension change. They also cover clamped mutations and their events, the thread and
 * capability guards, provider-driven maximum and spell multipliers, and how the client rejects
 * invalid or stale messages. Changes records each ManaStateChangeEvent for one player so tests can
 * count events and check their causes.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaMutationFailure;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.api.ManaStateChangeEvent;
import com.veldemex.jawms.api.client.ClientManaApi;
import com.veldemex.jawms.api.client.ClientManaSnapshot;
import com.veldemex.jawms.client.ClientGameplayRules;
import com.veldemex.jawms.internal.mana.ManaCapability;
import com.veldemex.jawms.internal.mana.ManaStateMessage;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.jupiter.api.Test;

class PlayerManaTest {
    /** Made before the mod is loaded, so nothing attaches the mana capability to it. */
    private static final EntityPlayerMP WITHOUT_CAPABILITY;

    static {
        MinecraftServer earlier = new MinecraftServer();
        WITHOUT_CAPABILITY = new EntityPlayerMP(earlier, earlier.func_71218_a(0), "Bare");
        // Initialized only after the bare player exists, so only players created later get the
        // capability.
        ModHost.initialize();
        // Another mod's provider: the player "Adept" carries 20 more mana, 0.25 spell efficiency
        // and half-price fire spells.
        ManaApi.registerContextualProvider(new ResourceLocation("othermod", "adept"),
                player -> "Adept".equals(((EntityPlayerMP) player).getName())
                        ? ManaContribution.builder().flatMaximumMana(20).globalSpellEfficiency(0.25D)
                                .elementSpellCostMultiplier(Element.FIRE, 0.5D).build()
                        : ManaContribution.EMPTY);
        // Started after the provider registration, because start freezes registration.
        ModHost.start();
    }

    private static final IManaService MANA = ManaApi.getManaService();

    /** Records every mana change posted on the Forge bus. */
    public static final class Changes {
        /**
         * Compared by identity, so an entity made by a later login or respawn is not recorded.
         */
        final EntityPlayerMP player;
        final List<ManaStateChangeEvent> events = new ArrayList<>();

        Changes(EntityPlayerMP player) {
            this.player = player;
        }

        @SubscribeEvent
        public void changed(ManaStateChangeEvent event) {
            if (event.getPlayer() == player) {
                events.add(event);
            }
        }

        static Changes of(EntityPlayerMP player) {
            Changes changes = new Changes(player);
            // Never unregistered; the identity filter keeps events from other tests' players out
            // of the list.
            MinecraftForge.EVENT_BUS.register(changes);
            return changes;
        }
    }

    @Test
    void capabilityIsSavedLoadedAndCarriedOverOnRespawn() {
        EntityPlayerMP player = ModHost.login("Saver");
        assertNotNull(player.getCapability(ManaCapability.INSTANCE, null));
        MANA.setCurrentMana(player, 25, ManaCauses.COMMAND);
        // The written capabilities hold a compound under jawms:player_mana whose currentMana is
        // 25.
        assertEquals(25, player.writeCapabilities().func_74775_l("jawms:player_mana").func_74762_e("currentMana"));

        ModHost.server.func_184103_al().logout(player);
        // Logging out and back in under the same name reloads the saved 25.
        player = ModHost.login("Saver");
        assertEquals(25, MANA.getCurrentMana(player));

        MANA.setCurrentMana(player, 30, ManaCauses.COMMAND);
        MANA.startRegenerationLockout(player, ManaCauses.COMMAND);
        // Respawn returns a new entity that carries the mana over, but the lockout started just
        // before does not survive.
        EntityPlayerMP respawned = ModHost.server.func_184103_al().respawn(player, false);
        assertEquals(30, MANA.getCurrentMana(respawned));
        assertEquals(0L, MANA.getRemainingRegenerationLockoutTicks(respawned));
    }

    @Test
    void playerTickRegeneratesToTheMaximumButNotDuringTheLockout() {
        EntityPlayerMP player = ModHost.login("Regenerator");
        MANA.setCurrentMana(player, 50, ManaCauses.COMMAND);
        // The lockout lasts 40 ticks, and until it ends the player is not eligible to regenerate.
        assertEquals(40L, MANA.startRegenerationLockout(player, ManaCauses.COMMAND));
        assertFalse(MANA.isRegenerationEligible(player));
        Changes changes = Changes.of(player);

        // After exactly the 40 lockout ticks mana is still 50, so nothing regenerated during them.
        ModHost.tick(40);
        assertEquals(50, MANA.getCurrentMana(player));
        assertEquals(0L, MANA.getRemainingRegenerationLockoutTicks(player));
        ModHost.tick(200);
        // The following 200 ticks bring mana to the 60 cap, and the client snapshot reaches 60
        // too.
        assertEquals(60, MANA.getCurrentMana(player));
        assertEquals(60, ClientManaApi.getSnapshot().getCurrentMana());
        assertEquals(ManaCauses.LOCKOUT_END, changes.events.get(0).getCause());
        assertEquals(ManaCauses.REGENERATION, changes.events.get(1).getCause());
        // One LOCKOUT_END event followed by ten REGENERATION events for the ten points gained.
        assertEquals(1 + 10, changes.events.size());
    }

    @Test
    void loginRespawnAndDimensionChangeSendTheRulesAndTheManaState() {
        // Leaving first clears what the client held, so the login has to send both again.
        ModHost.server.func_184103_al().logout(ModHost.login("Traveller"));
        // The tick lets the client handle the disconnect, clearing its copy before the second
        // login.
        ModHost.tick(1);
        EntityPlayerMP player = ModHost.login("Traveller");
        // The rules are sent again at login, at revision 1.
        assertEquals(1L, ClientGameplayRules.getRevision());
        long atLogin = ClientManaApi.getSnapshot().getRevision();

        MANA.setCurrentMana(player, 20, ManaCauses.COMMAND);
        // Respawn replaces the entity, so later calls must use the returned one.
        player = ModHost.server.func_184103_al().respawn(player, false);
        ModHost.tick(1);
        ClientManaSnapshot afterRespawn = ClientManaApi.getSnapshot();
        assertEquals(20, afterRespawn.getCurrentMana());
        // At least two revisions after login: one for setting 20 and one for the respawn.
        assertTrue(afterRespawn.getRevision() > atLogin + 1);

        ModHost.server.func_184103_al().changeDimension(player, -1);
        ModHost.tick(1);
        // A dimension change sends a newer snapshot too.
        assertTrue(ClientManaApi.getSnapshot().getRevision() > afterRespawn.getRevision());
    }

    @Test
    void consumingMoreThanTheCurrentManaAnswersInsufficientAndChangesNothing() {
        EntityPlayerMP player = ModHost.login("Spender");
        MANA.setCurrentMana(player, 10, ManaCauses.COMMAND);
        Changes changes = Changes.of(player);

        // 11 is more than the 10 held, so the call fails with a zero delta, leaves mana at 10 and
        // posts no event.
        ManaMutationResult result = MANA.consumeMana(player, 11, ManaCauses.SPELL_COST);

        assertEquals(ManaMutationFailure.INSUFFICIENT_MANA, result.getFailure());
        assertFalse(result.isSuccessful());
        assertEquals(0, result.getActualDelta());
        assertEquals(10, MANA.getCurrentMana(player));
        assertTrue(changes.events.isEmpty());
    }

    @Test
    void serviceRefusesAPlayerWithoutTheCapabilityOrOffTheServerThread() throws InterruptedException {
        EntityPlayerMP player = ModHost.login("Guarded");
        // A player with no capability is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> MANA.getCurrentMana(WITHOUT_CAPABILITY));
        // The player object held in field_71439_g is refused as well.
        assertThrows(IllegalStateException.class,
                () -> MANA.consumeMana(Minecraft.func_71410_x().field_71439_g, 1, ManaCauses.SPELL_COST));
        assertThrows(NullPointerException.class, () -> MANA.getState(null));

        AtomicReference<Throwable> offThread = new AtomicReference<>();
        // Runs the call on another thread and passes the exception back through the reference,
        // since an assertion failing inside that thread would not fail the test.
        Thread other = new Thread(() -> {
            try {
                MANA.restoreMana(player, 1, ManaCauses.COMMAND);
            } catch (Throwable refused) {
                offThread.set(refused);
            }
        });
        other.start();
        // join makes the thread's result visible here before it is checked.
        other.join();
        assertTrue(offThread.get() instanceof IllegalStateException);
    }

    @Test
    void clientSnapshotFollowsTheServerAfterLogin() {
        ModHost.login("Watcher");
        ClientManaSnapshot atLogin = ClientManaApi.getSnapshot();
        assertTrue(atLogin.isAvailable());
        assertEquals(60, atLogin.getCurrentMana());
        assertEquals(60, atLogin.getMaximumMana());
        // A fresh login starts full at 60 of 60 with 2.4 regeneration, as the client sees it.
        assertEquals(2.4D, atLogin.getEffectiveRegeneration());
    }

    @Test
    void mutationsClampToThePoolReportTheirDeltaAndPostTheirCause() {
        EntityPlayerMP player = ModHost.login("Mutator");
        Changes changes = Changes.of(player);

        // A new player starts at 60, so setting 40 gives a delta of -20.
        assertEquals(-20, MANA.setCurrentMana(player, 40, ManaCauses.COMMAND).getActualDelta());
        // Restoring 50 onto 40 is clamped at the 60 maximum, so the delta is 20.
        ManaMutationResult restored = MANA.restoreMana(player, 50, ManaCauses.FLASK);
        assertEquals(20, restored.getActualDelta());
        assertEquals(40, restored.getOldState().getCurrentMana());
        assertEquals(60, restored.getNewState().getCurrentMana());
        // 500 clamps to 60, which is no change, so the delta is 0 and no event is posted.
        assertEquals(0, MANA.setCurrentMana(player, 500, ManaCauses.COMMAND).getActualDelta());
        // Draining 100 from 60 stops at 0, so the delta is -60.
        assertEquals(-60, MANA.drainMana(player, 100, ManaCauses.WIZARDRY_SIPHON).getActualDelta());
        // A zero cost succeeds without changing mana or posting an event.
        assertTrue(MANA.consumeMana(player, 0, ManaCauses.SPELL_COST).isSuccessful());

        // A negative amount is rejected, and a null cause throws NullPointerException before
        // anything changes.
        assertThrows(IllegalArgumentException.class, () -> MANA.restoreMana(player, -1, ManaCauses.FLASK));
        assertThrows(NullPointerException.class, () -> MANA.drainMana(player, 1, null));
        assertEquals(0, MANA.getCurrentMana(player));
        // Only the three calls that changed mana posted events: set 40, restore, and drain.
        assertEquals(3, changes.events.size());
        assertEquals(ManaCauses.COMMAND, changes.events.get(0).getCause());
        assertEquals(20, changes.events.get(1).getActualManaDelta());
        assertEquals(ManaCauses.WIZARDRY_SIPHON, changes.events.get(2).getCause());
    }

    @Test
    void aFailingChangeListenerDoesNotUndoTheChange() {
        EntityPlayerMP player = ModHost.login("Observed");
        // This listener throws on every change for this player; it stays registered, but the
        // player is logged out at the end of the test.
        MinecraftForge.EVENT_BUS.register(new Object() {
            @SubscribeEvent
            public void changed(ManaStateChangeEvent event) {
                if (event.getPlayer() == player) {
                    throw new IllegalStateException("listener failure");
                }
            }
        });

        assertTrue(MANA.consumeMana(player, 5, ManaCauses.SPELL_COST).isSuccessful());
        // The exception does not roll anything back: 60 - 5 = 55.
        assertEquals(55, MANA.getCurrentMana(player));
        ModHost.server.func_184103_al().logout(player);
    }

    @Test
    void providerProfileSetsMaximumSpellEfficiencyAndCostMultiplierAndKeepsSavedManaAboveTheBase() {
        EntityPlayerMP player = ModHost.login("Adept");

        // 80 is the 60 base plus the provider's 20, and the client snapshot agrees.
        assertEquals(80, MANA.getMaximumMana(player));
        assertEquals(80, ClientManaApi.getSnapshot().getMaximumMana());
        assertEquals(0.25D, MANA.getApplicableSpellEfficiency(player, Spells.fireball));
        assertEquals(0.5D, MANA.getApplicableSpellCostMultiplier(player, Spells.fireball));
        // magic_missile is not given the provider's fire multiplier, so it stays at 1.0.
        assertEquals(1.0D, MANA.getApplicableSpellCostMultiplier(player, Spells.magic_missile));
        // Same namespace, name and element as fireball, but not the registered instance, so the
        // lookup rejects it with IllegalArgumentException.
        Spell unregistered = new Spell("ebwizardry", "fireball", Element.FIRE, Tier.APPRENTICE, 10, 15, false);
        assertThrows(IllegalArgumentException.class, () -> MANA.getApplicableSpellEfficiency(player, unregistered));
        // A null spell is rejected with IllegalArgumentException too.
        assertThrows(IllegalArgumentException.class, () -> MANA.getApplicableSpellCostMultiplier(player, null));

        // Saved mana above the base maximum is kept once the profile is applied again.
        MANA.setCurrentMana(player, 75, ManaCauses.COMMAND);
        ModHost.server.func_184103_al().logout(player);
        assertEquals(75, MANA.getCurrentMana(ModHost.login("Adept")));
    }

    @Test
    void loadedManaIsClampedToThePoolAndAbsentManaLoadsFull() {
        EntityPlayerMP player = ModHost.login("Loader");
        MANA.setCurrentMana(player, 10, ManaCauses.COMMAND);

        // Loaded values are clamped to the pool: 999 becomes 60 and -5 becomes 0.
        player.readCapabilities(saved(999));
        assertEquals(60, MANA.getCurrentMana(player));
        player.readCapabilities(saved(-5));
        assertEquals(0, MANA.getCurrentMana(player));
        NBTTagCompound empty = new NBTTagCompound();
        empty.func_74782_a("jawms:player_mana", new NBTTagCompound());
        // A compound with no currentMana loads as a full 60.
        player.readCapabilities(empty);
        assertEquals(60, MANA.getCurrentMana(player));
    }

    /**
     * Builds the nested compound, under the same key the capability writes, that readCapabilities
     * expects.
     */
    private static NBTTagCompound saved(int currentMana) {
        NBTTagCompound mana = new NBTTagCompound();
        mana.func_74768_a("currentMana", currentMana);
        NBTTagCompound player = new NBTTagCompound();
        player.func_74782_a("jawms:player_mana", mana);
        return player;
    }

    @Test
    void clientDropsInvalidOrStaleSnapshotsAndForgetsThemOnDisconnect() {
        EntityPlayerMP player = ModHost.login("Viewer");
        ClientManaSnapshot synced = ClientManaApi.getSnapshot();
        // A context as if the message had come from the server to this client.
        MessageContext fromServer = new MessageContext(Minecraft.func_71410_x().func_147114_u(), Side.CLIENT);

        // Current 70 exceeds maximum 60, so the message is dropped even though its revision is
        // newer.
        new ManaStateMessage.Handler().onMessage(new ManaStateMessage(70, 60, 2.4D, synced.getRevision() + 5), fromServer);
        // An older revision is treated as stale and dropped.
        new ManaStateMessage.Handler().onMessage(new ManaStateMessage(1, 60, 2.4D, synced.getRevision() - 1), fromServer);
        ModHost.tick(1);
        // After a tick the snapshot still equals the synced one, so neither message took effect.
        assertEquals(synced, ClientManaApi.getSnapshot());

        ModHost.server.func_184103_al().logout(player);
        ModHost.tick(1);
        // After logout and a tick, the client reports no snapshot available.
        assertFalse(ClientManaApi.getSnapshot().isAvailable());
    }
}
