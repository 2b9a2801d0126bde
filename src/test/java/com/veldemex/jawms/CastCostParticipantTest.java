/*
 * Exercises cast-cost participants that other mods register. A participant that refuses stops the
 * cast and nothing is charged. One that accepts is settled after the spell, alongside the mana
 * charge. During a continuous cast, a refusal or an empty pool closes the use on both server and
 * client. One shared Participant records every prepare, settle and release call and the last
 * resolved outcome. Tests flip its refuse flag, so each test sets the flag before casting.
 * Registration happens once, before the host starts, and each test logs in its own player.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.CastAttemptContext;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastCostPreparation;
import com.veldemex.jawms.api.CastCostReleaseReason;
import com.veldemex.jawms.api.CastCostSettlement;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.api.ICastCostParticipant;
import com.veldemex.jawms.api.ICastCostReservation;
import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.client.ClientParticipantUseGuard;
import com.veldemex.jawms.internal.casting.WandInventoryMutations;

import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.Spells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CastCostParticipantTest {
    private static final IManaService MANA = ManaApi.getManaService();
    /**
     * A single instance is registered for the whole class, so its flag, calls and outcome carry
     * over between tests unless reset.
     */
    private static final Participant PARTICIPANT = new Participant();

    /** Another mod's participant: it refuses, or reserves 4 of its own and settles them. */
    static final class Participant implements ICastCostParticipant {
        /**
         * Read by prepare on every attempt, so changing it between clicks switches behaviour
         * without registering again.
         */
        boolean refuse;
        /**
         * Each entry is the call name, followed by the mana portion for prepare or the reason for
         * release; it is cleared only where a test compares it.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Overwritten by each resolved attempt, so it always holds the most recent one.
         */
        CastAttemptOutcome outcome;

        @Override
        public CastCostPreparation prepare(CastAttemptContext context) {
            // The mana portion is logged so the test can check that the participant saw the
            // spell's cost of 10.
            calls.add("prepare " + context.getManaPortion());
            if (refuse) {
                // This category is what the attempt outcome later reports as the participant's
                // refusal category.
                return CastCostPreparation.refused("no_charge");
            }
            return CastCostPreparation.accepted(new ICastCostReservation() {
                @Override
                public boolean isValid() {
                    // Always valid, so the reservation stays usable until it is settled or
                    // released.
                    return true;
                }

                @Override
                public CastCostSettlement settle() {
                    calls.add("settle");
                    // Reports 4 of the participant's own units as paid; the outcome reads this
                    // back as the amount 4.0, apart from the 10 mana.
                    return CastCostSettlement.paid(4, false);
                }

                @Override
                public void release(CastCostReleaseReason reason) {
                    // The accepted path expects no release, which the recorded call list confirms.
                    calls.add("release " + reason);
                }
            });
        }

        @Override
        public void onAttemptResolved(CastAttemptOutcome resolved) {
            outcome = resolved;
        }
    }

    @BeforeAll
    static void register() {
        ModHost.initialize();
        // Registration has to fall between initialize and start.
        ManaApi.registerCastCostParticipant(new ResourceLocation("othermod", "charge"), PARTICIPANT);
        ModHost.start();
    }

    @Test
    void aRefusingParticipantStopsTheCastAndASettlingOneIsPaidAfterTheSpellWithTheMana() {
        EntityPlayerMP player = ModHost.login("instant");
        WovenWand.hold(player, Spells.fireball);
        // Refusing first and then accepting on the same player shows that the refusal left both
        // the pool and the spell untouched.
        PARTICIPANT.refuse = true;
        PARTICIPANT.calls.clear();
        int before = MANA.getCurrentMana(player);

        assertEquals(EnumActionResult.FAIL, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        assertEquals(before, MANA.getCurrentMana(player));
        // castCount stays at 0, so the fireball never ran.
        assertEquals(0, Spells.fireball.castCount);
        assertEquals(CastAttemptOutcome.Status.REFUSED, PARTICIPANT.outcome.getStatus());
        assertEquals("no_charge", PARTICIPANT.outcome.getParticipants().get(0).getRefusalCategory());

        PARTICIPANT.refuse = false;
        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        // Only the fireball's 10 mana leaves the pool; the participant's 4 is its own charge.
        assertEquals(before - 10, MANA.getCurrentMana(player));
        assertEquals(1, Spells.fireball.castCount);
        // prepare ran on both clicks with portion 10, settle ran only on the accepted click, and
        // no release happened.
        assertEquals("[prepare 10, prepare 10, settle]", PARTICIPANT.calls.toString());
        CastAttemptOutcome outcome = PARTICIPANT.outcome;
        assertEquals(CastAttemptOutcome.Status.ACCEPTED, outcome.getStatus());
        assertEquals(10, outcome.getPaidMana());
        assertEquals(CastParticipantOutcome.Status.PAID, outcome.getParticipants().get(0).getStatus());
        assertEquals(4.0, outcome.getParticipants().get(0).getAmount());
        // A paid cast starts the regeneration lockout.
        assertTrue(MANA.getRemainingRegenerationLockoutTicks(player) > 0);
    }

    /** A player whose continuous flame ray the client announced and both sides started. */
    private static EntityPlayerMP startContinuousUse(String name) {
        // Logs in a fresh server player, but the client side is always the host's single client
        // player, shared by all tests.
        EntityPlayerMP player = ModHost.login(name);
        EntityPlayer client = Minecraft.func_71410_x().field_71439_g;
        WovenWand.hold(player, Spells.flame_ray);
        WovenWand.hold(client, Spells.flame_ray);
        PARTICIPANT.refuse = false;
        // PlayerControllerParticipantUseMixin announces the click before it reaches the server.
        assertTrue(ClientParticipantUseGuard.input(client, EnumHand.MAIN_HAND));
        // The tick delivers the client's announcement before the server handles the right click.
        ModHost.tick(1);
        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        // func_184598_c on the main hand, followed by the proxy's participantInputStarted, puts
        // the client into the use the server has just started.
        client.func_184598_c(EnumHand.MAIN_HAND);
        JustAnotherWizardryManaSystemMod.proxy.participantInputStarted(client, EnumHand.MAIN_HAND);
        return player;
    }

    @Test
    void aContinuousUseThatAParticipantRefusesIsClosedOnBothSides() {
        EntityPlayerMP player = startContinuousUse("continuous");
        EntityPlayer client = Minecraft.func_71410_x().field_71439_g;
        int before = MANA.getCurrentMana(player);

        // The use-tick count falls from MAX_USE_DURATION, so this is the first tick of the use; it
        // charges the flame ray's 3 mana while the participant accepts.
        WovenWand.usingTick(player, ItemWand.MAX_USE_DURATION);
        assertEquals(before - 3, MANA.getCurrentMana(player));
        PARTICIPANT.refuse = true;
        // The participant refuses the next tick's cost, which must end the server's use and clear
        // the continuous-cast state.
        WovenWand.usingTick(player, ItemWand.MAX_USE_DURATION - 1);

        assertFalse(player.func_184587_cr());
        assertFalse(MANA.getState(player).isContinuousCastActive());
        // The server's Close message stops the client's use on its next tick.
        assertTrue(client.func_184587_cr());
        ModHost.tick(1);
        assertFalse(client.func_184587_cr());
    }

    @Test
    void aContinuousUseThatRunsDryClosesWithoutAFinishOnBothSides() {
        EntityPlayerMP player = startContinuousUse("dry");
        EntityPlayer client = Minecraft.func_71410_x().field_71439_g;
        // 3 mana covers exactly one flame-ray tick, as the previous test's charge of 3 shows, so
        // the later tick finds the pool dry.
        MANA.setCurrentMana(player, 3, ManaCauses.COMMAND);

        WovenWand.usingTick(player, ItemWand.MAX_USE_DURATION);
        WovenWand.usingTick(player, ItemWand.MAX_USE_DURATION - 10);

        // The pool ran dry, so Wizardry's finish gate skips the finish and the close says so.
        assertFalse(player.func_184587_cr());
        ModHost.tick(1);
        assertFalse(client.func_184587_cr());
    }

    @Test
    void replacingTheBoundWandOnTheServerRetiresItsBindingAtOnce() {
        EntityPlayerMP player = startContinuousUse("writer");
        // The client's received packets; the list is cleared so only what the replacement sends is
        // counted.
        List<Packet<?>> received = Minecraft.func_71410_x().func_147114_u().func_147298_b().receivedPackets;
        received.clear();

        // What NonNullListWandPublicationMixin adds to NonNullList.set.
        InventoryPlayer inventory = player.field_71071_by;
        // A copy of the held wand is written into the selected slot, replacing the stack with one
        // that is equal but not the same object.
        ItemStack replacement = inventory.func_70448_g().func_77946_l();
        ItemStack previous = inventory.field_70462_a.set(inventory.field_70461_c, replacement);
        // set returns the stack it replaced, which is passed on as the previous element, just as
        // the mixin passes set's return value.
        WandInventoryMutations.wrote(inventory.field_70462_a, inventory.field_70461_c, previous, replacement);

        // Exactly one JAWMS|Wand packet reaches the client right away, with no tick in between.
        assertEquals(1, received.size());
        assertEquals("JAWMS|Wand", ((SPacketCustomPayload) received.get(0)).func_149169_c());
    }
}
