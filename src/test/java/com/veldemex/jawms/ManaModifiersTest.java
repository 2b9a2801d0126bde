/*
 * Tests how maximum mana, regeneration and spell efficiency are built from worn armour, configured
 * item rules, registered item and contextual providers, and Wizardry passives. start writes a
 * config that gives the wizard robe a flat 25 and disables the provider id test:disabled, then
 * initializes the mod. It next registers providers, some of which throw, return null, change mana
 * or invalidate the cache while being evaluated, and only then starts the server. Each test logs
 * in a player with chosen armour and held stacks, ticks, and checks the computed values and the
 * per-source list from ManaApi.explainManaProfile.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaContributionFailure;
import com.veldemex.jawms.api.ManaProfileExplanation;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.registry.WizardryPotions;
import electroblob.wizardry.util.WandHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManaModifiersTest {
    /**
     * These items exist only as keys that select registered providers; none is given other
     * behaviour here.
     */
    static final Item TOKEN = new Item().setRegistryName("test", "token");
    static final Item BROKEN = new Item().setRegistryName("test", "broken");
    static final Item MISBEHAVING = new Item().setRegistryName("test", "misbehaving");
    /**
     * ItemStack.field_190927_a, used for every slot a test leaves unfilled.
     */
    static final ItemStack NONE = ItemStack.field_190927_a;
    static final IManaService MANA = ManaApi.getManaService();

    @BeforeAll
    static void start() throws IOException {
        // Files.write does not create missing directories, so the parent is made first.
        ModHost.configFile("jawms.cfg").getParentFile().mkdirs();
        // The rule gives the wizard robe a flat 25 maximum, and listing test:disabled makes that
        // provider report DISABLED instead of contributing.
        Files.write(ModHost.configFile("jawms.cfg").toPath(), ("item_modifiers {\n S:rules <\n"
                + "  ebwizardry:wizard_robe=flat_maximum:25\n >\n}\n"
                + "modifier_providers {\n S:disabledProviderIds <\n  test:disabled\n >\n}\n").getBytes("UTF-8"));
        ModHost.initialize();
        // Registrations must fall between initialize and start; after start, registration is
        // frozen and a late call throws, as the last test shows.
        ManaApi.registerItemProvider(id("token"), TOKEN,
                (player, context) -> ManaContribution.builder().flatMaximumMana(7).build());
        // Shares the token item but is disabled by config, so its 1000 never counts; a token alone
        // gives 60 + 7 = 67.
        ManaApi.registerItemProvider(id("disabled"), TOKEN,
                (player, context) -> ManaContribution.builder().flatMaximumMana(1000).build());
        // The configured robe rule takes precedence, so this provider is listed OVERRIDDEN and its
        // 1000 is ignored.
        ManaApi.registerItemProvider(id("robe"), WizardryItems.wizard_robe,
                (player, context) -> ManaContribution.builder().flatMaximumMana(1000).build());
        // Its exception is caught and recorded as PROVIDER_EXCEPTION rather than stopping the
        // profile.
        ManaApi.registerItemProvider(id("broken"), BROKEN, (player, context) -> {
            throw new IllegalStateException("broken provider");
        });
        ManaApi.registerItemProvider(id("null"), MISBEHAVING, (player, context) -> null);
        // Changing mana during evaluation is refused: the provider is reported FAILED
        // PROVIDER_EXCEPTION and its 1000 is not added.
        ManaApi.registerItemProvider(id("mutating"), MISBEHAVING, (player, context) -> {
            MANA.restoreMana(player, 5, ManaCauses.COMMAND);
            return ManaContribution.builder().flatMaximumMana(1000).build();
        });
        // Invalidating the cache while it is being built is refused the same way.
        ManaApi.registerItemProvider(id("refreshing"), MISBEHAVING, (player, context) -> {
            ManaApi.invalidateModifierCache(player);
            return ManaContribution.builder().flatMaximumMana(1000).build();
        });
        // Applies to every player, adding 50% regeneration; this is the 0.5 in the 1.6 factor
        // checked later.
        ManaApi.registerContextualProvider(id("context"),
                player -> ManaContribution.builder().regenerationIncrease(50).build());
        // Starting the server freezes provider registration.
        ModHost.start();
    }

    static ResourceLocation id(String path) {
        return new ResourceLocation("test", path);
    }

    /** A logged-in player wearing the given armour (feet first) and holding the given stacks. */
    static EntityPlayerMP player(String name, List<ItemStack> armour, ItemStack mainHand, ItemStack offHand) {
        // Logs in through the player list directly, bypassing ModHost.login's lifecycle calls, and
        // then fills the slots.
        EntityPlayerMP player = ModHost.server.func_184103_al().login(name, false);
        for (int slot = 0; slot < armour.size(); slot++) {
            player.field_71071_by.field_70460_b.set(slot, armour.get(slot));
        }
        player.field_71071_by.field_70462_a.set(0, mainHand);
        player.field_71071_by.field_184439_c.set(0, offHand);
        // One tick lets the mod see the new equipment before values are read.
        ModHost.tick(1);
        return player;
    }

    /** "KIND id DISPOSITION[ FAILURE]" for each source the explanation lists. */
    static List<String> sources(EntityPlayerMP player) {
        List<String> result = new ArrayList<String>();
        for (ManaContributionExplanation source : ManaApi.explainManaProfile(player).getContributions()) {
            // The failure is appended only when it is not NONE, so successful sources show three
            // words.
            result.add(source.getSourceKind() + " " + source.getSourceId() + " " + source.getDisposition()
                    + (source.getFailure() == ManaContributionFailure.NONE ? "" : " " + source.getFailure()));
        }
        return result;
    }

    @Test
    void wornSageSetRaisesMaximumAndGivesEfficiency() {
        EntityPlayerMP player = player("sage", Arrays.asList(new ItemStack(WizardryItems.sage_boots),
                new ItemStack(WizardryItems.sage_leggings), new ItemStack(WizardryItems.sage_robe),
                new ItemStack(WizardryItems.sage_hat)), NONE, NONE);

        // The full sage set gives 100 against the 60 base these players have (the token test
        // reaches 67 with +7), plus per-element efficiency of 80 for magic and 20 for fire.
        assertEquals(100, MANA.getMaximumMana(player));
        ManaProfileExplanation explanation = ManaApi.explainManaProfile(player);
        assertEquals(80.0, explanation.getElementSpellEfficiency().get(Element.MAGIC), 1e-9);
        assertEquals(20.0, explanation.getElementSpellEfficiency().get(Element.FIRE), 1e-9);
    }

    @Test
    void configuredItemRuleOverridesGeneratedArmourAndProviders() {
        EntityPlayerMP player = player("robed", Arrays.asList(NONE, NONE, new ItemStack(WizardryItems.wizard_robe)),
                NONE, NONE);

        // 85 is 60 plus the configured 25; the robe provider's 1000 is dropped, and no element
        // efficiency is listed.
        assertEquals(85, MANA.getMaximumMana(player));
        assertTrue(ManaApi.explainManaProfile(player).getElementSpellEfficiency().isEmpty());
        assertEquals(Arrays.asList(
                "CONFIGURED_ITEM jawms:configured_item/ebwizardry/wizard_robe/wildcard APPLIED",
                "ITEM_PROVIDER test:robe OVERRIDDEN",
                "CONTEXTUAL_PROVIDER test:context APPLIED"), sources(player));
    }

    @Test
    void wizardryPassivesFromWandRingAndPotion() {
        // A wand carrying storage upgrades, plus a condenser upgrade added to it.
        ItemStack wand = FlaskKillMeleeTest.wand(WizardryItems.storage_upgrade, 2);
        WandHelper.applyUpgrade(wand, WizardryItems.condenser_upgrade);
        EntityPlayerMP player = player("passive", Arrays.<ItemStack>asList(), wand,
                new ItemStack(WizardryItems.ring_condensing));
        // A second condensing ring in inventory slot 1 joins the off-hand one, making the two
        // rings the regeneration formula counts.
        player.field_71071_by.field_70462_a.set(1, new ItemStack(WizardryItems.ring_condensing));
        // Amplifier 1 is Font of Mana level 2, for 200 ticks.
        player.func_70690_d(new PotionEffect(WizardryPotions.font_of_mana, 200, 1));
        // The extra tick lets the ring and potion added after login be counted.
        ModHost.tick(1);

        // 72 is the 60 base raised by 20%.
        assertEquals(72, MANA.getMaximumMana(player));
        // (2.4 base + 2 rings * 0.5 + Font level 2 * 1) * (100% + 10% Condenser + 50% contextual)
        assertEquals(5.4 * 1.6, MANA.getEffectiveRegeneration(player), 1e-9);
        // With this equipment and potion the player may also regenerate during the post-cast
        // lockout.
        assertTrue(MANA.canRegenerateDuringPostCastLockout(player));
    }

    @Test
    void itemProviderAppliesAndAThrowingOneIsRecorded() {
        EntityPlayerMP player = player("provided", Arrays.<ItemStack>asList(), new ItemStack(TOKEN),
                new ItemStack(BROKEN));
        ModHost.tick(1);

        // 67 is 60 plus the token's 7; the broken provider is recorded as a failure while the
        // others still apply.
        assertEquals(67, MANA.getMaximumMana(player));
        assertTrue(sources(player).contains("ITEM_PROVIDER test:broken FAILED PROVIDER_EXCEPTION"));
    }

    @Test
    void explanationListsEachSourceAndAddsUp() {
        EntityPlayerMP player = player("explained", Arrays.asList(NONE, NONE,
                new ItemStack(WizardryItems.wizard_robe), new ItemStack(WizardryItems.wizard_hat)),
                FlaskKillMeleeTest.wand(WizardryItems.storage_upgrade, 1), new ItemStack(TOKEN));

        // One entry per source, in this fixed order; disabled and overridden providers are listed
        // even though they add nothing.
        assertEquals(Arrays.asList(
                "GENERATED_WIZARDRY_ARMOR jawms:generated_wizardry_armor APPLIED",
                "CONFIGURED_ITEM jawms:configured_item/ebwizardry/wizard_robe/wildcard APPLIED",
                "ITEM_PROVIDER test:robe OVERRIDDEN",
                "ITEM_PROVIDER test:disabled DISABLED",
                "ITEM_PROVIDER test:token APPLIED",
                "CONTEXTUAL_PROVIDER test:context APPLIED",
                "WIZARDRY_PASSIVE jawms:wizardry_held_upgrades APPLIED"), sources(player));
        ManaProfileExplanation explanation = ManaApi.explainManaProfile(player);
        // Flat parts are 10 from generated armour, 25 from the configured robe and 7 from the
        // token; the percentage is the single storage upgrade's 10%.
        assertEquals(10 + 25 + 7, explanation.getMaximumManaAggregation().getFlatTotal(), 1e-9);
        assertEquals(10.0, explanation.getMaximumManaAggregation().getIncreasePercentage(), 1e-9);
        // (60 + 42) * 1.1 = 112.2, which yields 112.
        assertEquals(112, explanation.getFinalMaximumMana());
        assertEquals(112, MANA.getMaximumMana(player));
    }

    @Test
    void misbehavingAndLateProvidersAreRefused() {
        // The misbehaving item triggers three providers at once: mutating, null and refreshing.
        EntityPlayerMP player = player("misbehaving", Arrays.<ItemStack>asList(), new ItemStack(MISBEHAVING), NONE);
        MANA.setCurrentMana(player, 10, ManaCauses.COMMAND);
        ModHost.tick(1);

        // None of the misbehaving 1000s count, so the maximum stays at the 60 base.
        assertEquals(60, MANA.getMaximumMana(player));
        // Still 10, so the restoreMana call made inside the mutating provider did not add its 5.
        assertEquals(10, MANA.getCurrentMana(player));
        assertEquals(Arrays.asList(
                "ITEM_PROVIDER test:mutating FAILED PROVIDER_EXCEPTION",
                "ITEM_PROVIDER test:null INVALID NULL_RESULT",
                "ITEM_PROVIDER test:refreshing FAILED PROVIDER_EXCEPTION",
                "CONTEXTUAL_PROVIDER test:context APPLIED"), sources(player));
        // Once the server has started, further provider registration throws IllegalStateException.
        assertTrue(ManaApi.isProviderRegistrationFrozen());
        assertThrows(IllegalStateException.class, () -> ManaApi.registerContextualProvider(id("late"),
                late -> ManaContribution.EMPTY));
    }
}
