/*
 * Drives spell casts on a server player through a wand helper and checks what each cast costs in
 * mana: an instant cast with an item rule, a cast in wizard armour, a refused cast, a held
 * continuous cast, hunger paid through the Demonic Seal, and refunds for Force Arrows that miss.
 * The setup writes cost overrides of 10 for magic missile and 20 for flame ray, a melee upgrade
 * rule, and a perfectionist refund of 50 percent. It also subscribes this class to the Forge event
 * bus before starting the host, so every Force Arrow that spawns is captured. Each test logs in
 * its own player, while ARROWS is shared across all tests.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;
import com.veldemex.jawms.internal.integration.wizardry.projectile.ForceArrowRefundTracker;
import com.veldemex.jawms.internal.mana.ManaService;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.entity.projectile.EntityForceArrow;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.util.SpellModifiers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpellCastingTest {
    private static final IManaService MANA = ManaApi.getManaService();
    private static final ResourceLocation TEST = new ResourceLocation("jawms", "test");
    /**
     * Every Force Arrow that joins the world, in spawn order. Tests read the last entry right
     * after each cast.
     */
    private static final List<EntityForceArrow> ARROWS = new ArrayList<EntityForceArrow>();

    @BeforeAll
    static void configure() throws IOException {
        // Creates the integrations directory, which is also the parent of jawms.cfg, before either
        // file is written.
        ModHost.configFile("integrations/ebwizardry.cfg").getParentFile().mkdirs();
        Files.write(ModHost.configFile("jawms.cfg").toPath(), String.join("\n",
                "spells {", " S:overrides <", "  ebwizardry:magic_missile=10", "  ebwizardry:flame_ray=20", " >", "}",
                "item_modifiers {", " S:rules <", "  ebwizardry:melee_upgrade=cost_multiplier_magic:1.5;efficiency_magic:20",
                " >", "}", "").getBytes(StandardCharsets.UTF_8));
        Files.write(ModHost.configFile("integrations/ebwizardry.cfg").toPath(),
                "artefacts {\n S:perfectionistRefundPercent=50\n}\n".getBytes(StandardCharsets.UTF_8));
        // Registering the class rather than an instance is what makes the static arrowSpawned
        // handler receive events.
        MinecraftForge.EVENT_BUS.register(SpellCastingTest.class);
        ModHost.start();
    }

    /** Stands in for ForceArrowMixin: Force Arrow spawns its arrow just after addArrowExtras. */
    @SubscribeEvent
    public static void arrowSpawned(EntityJoinWorldEvent event) {
        if (event.getEntity() instanceof EntityForceArrow) {
            EntityForceArrow arrow = (EntityForceArrow) event.getEntity();
            // Links the arrow to its caster, so the refund tracker can later return mana to that
            // caster.
            WizardryWandBridge.capturePendingForceArrow(arrow, arrow.getCaster());
            ARROWS.add(arrow);
        }
    }

    @Test
    void instantCastIsPaidFromThePlayersManaAsTheClientPredicts() {
        EntityPlayerMP player = ModHost.login("instant");
        ItemStack wand = WovenWand.hold(player, Spells.magic_missile);
        // The melee upgrade carries the configured rule with cost multiplier 1.5 and magic
        // efficiency 20. One tick lets the mana profile pick it up.
        player.field_71071_by.field_184439_c.set(0, new ItemStack(WizardryItems.melee_upgrade));
        ModHost.tick(1);
        int before = MANA.getCurrentMana(player);

        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());

        // 10 x 1.5 x 100 / (100 + 20) = 12.5, rounded up.
        assertEquals(before - 13, MANA.getCurrentMana(player));
        assertEquals(0, wand.func_77952_i());
        // A paid cast starts the post-cast regeneration lockout.
        assertTrue(MANA.getRemainingRegenerationLockoutTicks(player) > 0);
        // With field_75098_d set, a second cast still succeeds but takes no mana.
        player.field_71075_bZ.field_75098_d = true;
        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        assertEquals(before - 13, MANA.getCurrentMana(player));
        // After one tick the client's predicted cost of 13 and its available mana match the
        // server.
        ModHost.tick(1);
        assertEquals(13, JustAnotherWizardryManaSystemMod.proxy.getClientFinalSpellCost(
                Spells.magic_missile, new SpellModifiers(), 0));
        assertEquals(before - 13, JustAnotherWizardryManaSystemMod.proxy.getClientAvailableMana(0));
    }

    @Test
    void aCastInWizardArmourIsPricedByTheArmourRulesAlone() {
        EntityPlayerMP player = ModHost.login("armoured");
        WovenWand.hold(player, Spells.magic_missile);
        player.field_71071_by.field_70460_b.set(2, new ItemStack(WizardryItems.wizard_robe));
        player.field_71071_by.field_70460_b.set(3, new ItemStack(WizardryItems.sage_hat));
        ModHost.tick(1);
        int before = MANA.getCurrentMana(player);

        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());

        // 10 x 100 / (100 + 30), rounded up: the armour's own cost cuts are dropped, or it would be 7.
        assertEquals(30.0, ManaApi.explainManaProfile(player).getElementSpellEfficiency().get(Element.MAGIC), 1e-9);
        assertEquals(before - 8, MANA.getCurrentMana(player));
    }

    @Test
    void tooLittleManaRefusesTheCastAndSaysSoOnTheActionBar() {
        EntityPlayerMP player = ModHost.login("refused");
        WovenWand.hold(player, Spells.magic_missile);
        // 5 mana is below the magic missile's cost of 10.
        MANA.setCurrentMana(player, 5, TEST);

        assertEquals(EnumActionResult.FAIL, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());

        // A refused cast takes no mana and starts no lockout.
        assertEquals(5, MANA.getCurrentMana(player));
        assertEquals(0, MANA.getRemainingRegenerationLockoutTicks(player));
        TextComponentTranslation message = (TextComponentTranslation)
                player.receivedMessages.get(player.receivedMessages.size() - 1);
        assertEquals("message.jawms.insufficient_mana", message.func_150268_i());
        // The message carries the cost of 10 and the 5 mana on hand. The matching flag shows it
        // was sent to the action bar.
        assertArrayEquals(new Object[] {10, 5}, message.func_150271_j());
        assertTrue(player.receivedOnActionBar.get(player.receivedOnActionBar.size() - 1));
    }

    @Test
    void continuousCastIsChargedWhileHeldStoppedAtExhaustionAndReleasedWithTheKey() {
        EntityPlayerMP player = ModHost.login("continuous");
        WovenWand.hold(player, Spells.flame_ray);
        // Both the server player and the client player hold flame ray, and the use key is pressed,
        // so the client keeps the cast going.
        WovenWand.hold(Minecraft.func_71410_x().field_71439_g, Spells.flame_ray);
        KeyBinding useKey = Minecraft.func_71410_x().field_71474_y.field_74313_G;
        KeyBinding.func_74510_a(useKey, true);
        // 30 mana at 20 mana a second lasts 30 ticks.
        MANA.setCurrentMana(player, 30, TEST);

        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        int[] mana = new int[40];
        int tick = 0;
        // Each pass sends one using tick, with the remaining duration counting down from
        // MAX_USE_DURATION, then records mana and advances the host one tick. The loop ends once
        // the player stops using the wand.
        for (; player.func_184587_cr(); tick++) {
            WovenWand.usingTick(player, ItemWand.MAX_USE_DURATION - tick);
            mana[tick] = MANA.getCurrentMana(player);
            ModHost.tick(1);
        }

        // 20 a second: 10 at every 20th tick and 10 at every 10th, none between.
        assertEquals(20, mana[0]);
        assertEquals(20, mana[9]);
        assertEquals(10, mana[10]);
        // Mana reads 30 - 10 = 20 at tick 0, 10 at tick 10 and 0 at tick 20. The loop leaves tick
        // at 31, so there were 31 passes and 30 casts of the spell.
        assertEquals(0, mana[20]);
        assertEquals(30, tick - 1);
        assertEquals(30, Spells.flame_ray.castCount);
        // Exhaustion ends the continuous cast and starts the lockout. While the key stays held,
        // both the client and the server block retrying the same spell in the same hand.
        assertFalse(MANA.getState(player).isContinuousCastActive());
        assertTrue(MANA.getRemainingRegenerationLockoutTicks(player) > 0);
        ModHost.tick(1);
        assertTrue(JustAnotherWizardryManaSystemMod.proxy.isClientContinuousCastBlocked(
                Spells.flame_ray, EnumHand.MAIN_HAND));
        assertTrue(ManaService.isContinuousCastRetryBlocked(player, EnumHand.MAIN_HAND,
                Spells.flame_ray.getRegistryName()));

        // Releasing the key and waiting two ticks lifts the retry block on both sides.
        KeyBinding.func_74510_a(useKey, false);
        ModHost.tick(2);
        assertFalse(JustAnotherWizardryManaSystemMod.proxy.isClientContinuousCastBlocked(
                Spells.flame_ray, EnumHand.MAIN_HAND));
        assertFalse(ManaService.isContinuousCastRetryBlocked(player, EnumHand.MAIN_HAND,
                Spells.flame_ray.getRegistryName()));
    }

    @Test
    void demonicSealPaysTheShortfallWithHungerAboveTheMinimum() {
        EntityPlayerMP player = ModHost.login("seal");
        WovenWand.hold(player, Spells.magic_missile);
        player.field_71071_by.field_70462_a.set(1, new ItemStack(WizardryItems.charm_hunger_casting));
        // 3 mana against a cost of 10 leaves a shortfall of 7.
        MANA.setCurrentMana(player, 3, TEST);

        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        // 7 short at 5 mana a hunger point: 2 points.
        assertEquals(0, MANA.getCurrentMana(player));
        assertEquals(18, player.func_71024_bL().func_75116_a());

        // The default minimum of 6 leaves one usable point, too few for 10 mana.
        player.func_71024_bL().func_75114_a(7);
        assertEquals(EnumActionResult.FAIL, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        assertEquals(7, player.func_71024_bL().func_75116_a());
        TextComponentTranslation message = (TextComponentTranslation)
                player.receivedMessages.get(player.receivedMessages.size() - 1);
        assertEquals("message.jawms.insufficient_seal_payment", message.func_150268_i());
    }

    @Test
    void perfectionistRefundsTheConfiguredShareOfAForceArrowThatMisses() {
        EntityPlayerMP player = ModHost.login("perfectionist");
        WovenWand.hold(player, Spells.force_arrow);
        player.field_71071_by.field_70462_a.set(1, new ItemStack(WizardryItems.ring_mana_return));
        // The ring is the Perfectionist artefact, refunding the 50 percent set in the integration
        // config.
        int before = MANA.getCurrentMana(player);

        WovenWand.rightClick(player, EnumHand.MAIN_HAND);
        EntityForceArrow hit = ARROWS.get(ARROWS.size() - 1);
        WovenWand.rightClick(player, EnumHand.MAIN_HAND);
        EntityForceArrow missed = ARROWS.get(ARROWS.size() - 1);
        // Two Force Arrow casts cost 15 each.
        assertEquals(before - 30, MANA.getCurrentMana(player));

        // One arrow hits a living target and the other hits a block, so only the missed arrow is
        // refunded.
        ForceArrowRefundTracker.onLivingHit(hit);
        ForceArrowRefundTracker.onBlockHit(missed);
        // Half of the 15 paid, rounded down; the arrow that hit gives nothing back.
        assertEquals(before - 30 + 7, MANA.getCurrentMana(player));
    }
}
