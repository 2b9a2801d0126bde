/*
 * Checks the server's gameplay rules files, jawms.cfg and integrations/ebwizardry.cfg. It covers
 * the defaults written on first start, the /jawms reload command, the handling of bad values, and
 * how rules reach the client. Each file's first-written text is read once and kept. reload
 * rebuilds both files from that text with edits applied, so every reload starts from the defaults,
 * not the previous test's edits. One logged-in player is shared by all tests and is replaced by
 * respawn or by a new login. Each accepted reload raises the rules revision by one, and the client
 * compares revisions when rules arrive.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;
import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.client.ClientManaApi;
import com.veldemex.jawms.client.ClientGameplayRules;
import com.veldemex.jawms.internal.casting.SpellCostService;
import com.veldemex.jawms.internal.mana.ManaNetwork;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import electroblob.wizardry.item.ItemManaFlask;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.util.SpellModifiers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GameplayRulesTest {
    /**
     * Registered at start: the advanced wand gets 11 flat maximum until a reload disables this
     * provider id.
     */
    private static final ResourceLocation WAND_BONUS = new ResourceLocation("testmod", "wand_bonus");
    /**
     * Contributes nothing to the pool but carries a contribution preview, which a later test
     * replaces and clears.
     */
    private static final ResourceLocation STORAGE_PREVIEW = new ResourceLocation("testmod", "storage_preview");
    /**
     * The text of each file as first written, used as the base for every reload.
     */
    private static String mainDefaults;
    private static String integrationDefaults;
    /**
     * Replaced when a test respawns the player or logs in again.
     */
    private static EntityPlayerMP player;

    @BeforeAll
    static void start() throws IOException {
        ModHost.initialize();
        mainDefaults = read("jawms.cfg");
        integrationDefaults = read("integrations/ebwizardry.cfg");
        ManaApi.registerItemProvider(WAND_BONUS, WizardryItems.advanced_wand,
                (holder, context) -> ManaContribution.builder().flatMaximumMana(11).build());
        ManaApi.registerItemProvider(STORAGE_PREVIEW, WizardryItems.storage_upgrade,
                (holder, context) -> ManaContribution.EMPTY, maximum(5));
        player = ModHost.login("Alex");
    }

    @Test
    void firstStartWritesEveryKeyWithItsDefaultAndComment() {
        // outline lists each category's keys with their defaults in file order, with lists shown
        // as <>, and fails if any key lacks a comment.
        assertEquals("flasks{small=20 medium=50 large=100} item_modifiers{rules<>} mana{baseMaximum=60"
                + " baseRegeneration=2.4 regenerationLockoutSeconds=2.0} modifier_providers{disabledProviderIds<>}"
                + " spell_efficiency{scale=100.0 wizardryArmorEnabled=true wizardPoints=10 sagePoints=20"
                + " battlemagePoints=5 warlockPoints=10 sageFullSetNonmatchingPoints=20} spells{formula=min(original_cost,"
                + " tier * 25) overrides<>} wizardry_armor_defaults{enabled=true helmetMaximum=10"
                + " helmetFlatRegeneration=0.4 chestMaximum=10 chestFlatRegeneration=0.4 legsMaximum=10"
                + " legsFlatRegeneration=0.4 bootsMaximum=10 bootsFlatRegeneration=0.4}", outline(mainDefaults));
        assertEquals("artefacts{condensingEnabled=true condensingRegenPerRing=0.5 siphoningEnabled=true"
                + " siphoningIncreasePercent=30.0 extractionEnabled=true extractionMana=5 perfectionistEnabled=true"
                + " perfectionistRefundPercent=100.0} demonic_seal{enabled=true manaPerHunger=5 minimumHunger=6"
                + " allowContinuous=false} font_of_mana{enabled=true regenPerLevel=1.0 regenerateDuringLockout=true"
                + " regenerateDuringContinuous=false} wand_upgrades{storageEnabled=true"
                + " storageManaIncreasePercentPerLevel=10.0 condenserEnabled=true"
                + " condenserRegenIncreasePercentPerLevel=10.0 siphonEnabled=true siphonManaPerLevel=3"
                + " heldWandAggregation=HIGHEST meleeEnabled=true meleeDamagePerLevel=2.0 meleeManaPerLevel=4}",
                outline(integrationDefaults));
        // Also checks a comment's exact wording and indentation, and that the comment sits
        // directly above its key.
        assertTrue(mainDefaults.contains("    # Spell cost expression. Variables: original_cost and tier."
                + " Per-spell overrides win.\n    S:formula=min(original_cost, tier * 25)\n"));
        assertTrue(integrationDefaults.contains("    # Minimum hunger retained after payment. Range: 0 through 20.\n"
                + "    S:minimumHunger=6\n"));
    }

    @Test
    void reloadAppliesEditedRulesToALoggedInPlayer() throws IOException {
        // The wizard hat, the basic wand and the advanced wand give the hat defaults, the
        // magic_wand item rule and the disabled provider each an item to act on.
        player.field_71071_by.field_70460_b.set(3, new ItemStack(WizardryItems.wizard_hat));
        player.field_71071_by.field_70462_a.set(0, new ItemStack(WizardryItems.magic_wand));
        player.field_71071_by.field_184439_c.set(0, new ItemStack(WizardryItems.advanced_wand));
        ModHost.tick(1);
        // Read before the reload, so the reply can be checked for a rise of exactly one.
        long revision = GameplayRulesManager.current().getRevision();
        // Under a Turkish default locale, FLAT_MAXIMUM and highest change case into other letters.
        Locale locale = Locale.getDefault();
        // Set before reload so the file is parsed under it, and restored in finally so later tests
        // are unaffected.
        Locale.setDefault(new Locale("tr"));
        try {
            // The edits set base maximum 150, base regeneration 5, a 3.5 s lockout, a new formula,
            // a meteor override of 42 and a small flask of 33. They also add a magic_wand rule of
            // 7 maximum and 1 regeneration in mixed case, set hat maximum 25 and wizard points 50,
            // lower-case the aggregation, and disable wand_bonus. None of them warns.
            assertEquals("JAWMS rules reloaded: revision " + revision + " -> " + (revision + 1) + ", warnings=0.",
                    reload("S:baseMaximum=60", "S:baseMaximum=150",
                    "S:baseRegeneration=2.4", "S:baseRegeneration=5",
                    "S:regenerationLockoutSeconds=2.0", "S:regenerationLockoutSeconds=3.5",
                    "S:formula=min(original_cost, tier * 25)", "S:formula=original_cost * 2 + tier",
                    "S:overrides <\n", "S:overrides <\n        ebwizardry:meteor=42\n",
                    "S:small=20", "S:small=33",
                    "S:rules <\n", "S:rules <\n        ebwizardry:magic_wand=FLAT_MAXIMUM:7;flat_regeneration:1\n",
                    "S:helmetMaximum=10", "S:helmetMaximum=25",
                    "S:wizardPoints=10", "S:wizardPoints=50",
                    "S:heldWandAggregation=HIGHEST", "S:heldWandAggregation=highest",
                    "S:disabledProviderIds <\n", "S:disabledProviderIds <\n        testmod:wand_bonus\n"));
        } finally {
            Locale.setDefault(locale);
        }
        // The tick lets the new rules reach the player's state and the client snapshot.
        ModHost.tick(1);

        IManaService mana = ManaApi.getManaService();
        // 150 base, 25 from the hat, 7 from the wand rule; the disabled provider's 11 is gone.
        assertEquals(150 + 25 + 7, mana.getMaximumMana(player));
        assertEquals(150 + 25 + 7, ClientManaApi.getSnapshot().getMaximumMana());
        // 5 base, plus the hat's default 0.4 flat regeneration, plus the wand rule's 1.
        assertEquals(5 + 0.4 + 1, mana.getEffectiveRegeneration(player), 1e-9);
        // 3.5 seconds at 20 ticks per second gives 70 ticks.
        assertEquals(70L, mana.getEffectiveRegenerationLockoutTicks(player));
        // The efficiency follows the edited wizardPoints of 50 at the unchanged scale of 100.
        assertEquals(50.0, mana.getApplicableSpellEfficiency(player, Spells.magic_missile), 1e-9);
        // The per-spell override wins over the formula.
        assertEquals(42, SpellCostService.getFinalCost(player, Spells.meteor, new SpellModifiers()));
        // The new formula gives original cost 10 times 2 plus tier, which is 22, so the fireball's
        // tier counts as 2.
        assertEquals(22, SpellCostService.getFinalCost(player, Spells.fireball, new SpellModifiers()));
        // The flask size's capacity is updated in place by the reload.
        assertEquals(33, ItemManaFlask.Size.SMALL.capacity);
    }

    @Test
    void reloadAnswersUsagePermissionAndFailure() throws IOException {
        long revision = GameplayRulesManager.current().getRevision();
        // Extra arguments get the usage text back.
        assertEquals("/jawms reload", ModHost.command("/jawms reload now"));
        // Run as the player rather than through ModHost.command, the reload is refused with the
        // permission message.
        ModHost.server.getCommandManager().func_71556_a(player, "/jawms reload");
        assertEquals("commands.generic.permission", last(player.receivedMessages));

        // A category left open makes the file corrupt, and Forge's parser throws.
        Files.write(ModHost.configFile("jawms.cfg").toPath(),
                "mana {\n    S:baseMaximum=90\n".getBytes(StandardCharsets.UTF_8));
        // The reply names the revision still active, and that revision really is unchanged.
        assertEquals("JAWMS reload failed; rules revision " + revision + " remains active. See the server log.",
                ModHost.command("/jawms reload"));
        assertEquals(revision, GameplayRulesManager.current().getRevision());
        // Rewrites valid default files and reloads, so later tests start from readable files.
        reload();
    }

    @Test
    void badValuesKeepThePreviousValueOrTheWholeIntegrationRules() throws IOException {
        GameplayRules before = GameplayRulesManager.current();
        // -4 for base maximum and 25 for minimum hunger (range 0 to 20) are the two warnings; 51
        // and 7 are valid values.
        assertTrue(reload("S:baseMaximum=60", "S:baseMaximum=-4", "S:medium=50", "S:medium=51",
                "S:minimumHunger=6", "S:minimumHunger=25", "S:siphonManaPerLevel=3", "S:siphonManaPerLevel=7")
                .endsWith(", warnings=2."));
        GameplayRules after = GameplayRulesManager.current();
        // The bad base maximum keeps its previous value, while the valid medium flask change in
        // the same file applies.
        assertEquals(before.getBaseMaximum(), after.getBaseMaximum());
        assertEquals(51, after.getMediumFlask());
        // The one bad integration key discards the whole integration set, including the valid
        // siphon change.
        assertEquals(before.getWizardryIntegrationRules(), after.getWizardryIntegrationRules());
        // The file itself keeps the rejected text.
        assertTrue(read("integrations/ebwizardry.cfg").contains("S:minimumHunger=25"));
    }

    @Test
    void clientTakesRulesOnReloadAndLoginAndIgnoresARevisionItHasSeen() throws IOException {
        GameplayRules before = GameplayRulesManager.current();
        // A fireball override of 3 reaches the client after one tick.
        reload("S:overrides <\n", "S:overrides <\n        ebwizardry:fireball=3\n");
        ModHost.tick(1);
        long revision = GameplayRulesManager.current().getRevision();
        assertEquals(revision, ClientGameplayRules.getRevision());
        assertEquals(3.0, ClientGameplayRules.getSpellCost(Spells.fireball.getRegistryName(), 10), 0);

        // Resending the older rules object does not roll the client back; it keeps the newer
        // revision and the cost of 3.
        ManaNetwork.synchronizeRules(player, before);
        ModHost.tick(1);
        assertEquals(revision, ClientGameplayRules.getRevision());
        assertEquals(3.0, ClientGameplayRules.getSpellCost(Spells.fireball.getRegistryName(), 10), 0);

        // Once the client has forgotten its rules, both a respawn and a dimension change send them
        // again.
        forgetClientRules();
        player = ModHost.server.func_184103_al().respawn(player, false);
        ModHost.tick(1);
        assertEquals(revision, ClientGameplayRules.getRevision());
        forgetClientRules();
        ModHost.server.func_184103_al().changeDimension(player, -1);
        ModHost.tick(1);
        assertEquals(revision, ClientGameplayRules.getRevision());

        // Logout clears the client's rules at once, and a new login sends them again without a
        // tick.
        ModHost.server.func_184103_al().logout(player);
        assertEquals(Long.MIN_VALUE, ClientGameplayRules.getRevision());
        player = ModHost.login("Alex");
        assertEquals(revision, ClientGameplayRules.getRevision());
    }

    @Test
    void providerPreviewsAndFlaskSnapshotsReachTheClient() {
        ItemStack storage = new ItemStack(WizardryItems.storage_upgrade);
        long revision = GameplayRulesManager.current().getRevision();
        // Setting a preview raises the revision by one and sends it to the client after a tick;
        // clearing it does the same.
        ManaApi.setItemProviderContributionPreview(STORAGE_PREVIEW, maximum(9));
        ModHost.tick(1);
        assertEquals(revision + 1, ClientGameplayRules.getRevision());
        assertEquals(9, ClientGameplayRules.getProviderPreviews(storage).get(0).getContribution().getFlatMaximumMana());

        ManaApi.clearItemProviderContributionPreview(STORAGE_PREVIEW);
        ModHost.tick(1);
        assertEquals(revision + 2, ClientGameplayRules.getRevision());
        assertTrue(ClientGameplayRules.getProviderPreviews(storage).isEmpty());

        GameplayRules rules = GameplayRulesManager.current();
        // The snapshot holds the three flask sizes and the current revision, and it is the same on
        // the server and the client.
        ConfiguredFlaskSnapshot expected = ConfiguredFlaskSnapshot.available(rules.getSmallFlask(),
                rules.getMediumFlask(), rules.getLargeFlask(), revision + 2);
        assertEquals(expected, ManaApi.getConfiguredFlaskSnapshot());
        assertEquals(expected, ClientManaApi.getConfiguredFlaskSnapshot());
        // The large flask's capacity also follows the rules.
        assertEquals(rules.getLargeFlask(), ItemManaFlask.Size.LARGE.capacity);
    }

    private static ManaContribution maximum(int value) {
        return ManaContribution.builder().flatMaximumMana(value).build();
    }

    /** Writes both files as first written, with each (text, replacement) pair applied, and reloads. */
    private static String reload(String... edits) throws IOException {
        String main = mainDefaults;
        String integration = integrationDefaults;
        // Edits come in (text, replacement) pairs. A pair goes to the main file if that file
        // contains the text; otherwise the integration file must contain it.
        for (int i = 0; i < edits.length; i += 2) {
            if (main.contains(edits[i])) {
                // replace changes every occurrence, so each search text must match only the key it
                // is meant to edit.
                main = main.replace(edits[i], edits[i + 1]);
            } else {
                assertTrue(integration.contains(edits[i]), edits[i]);
                integration = integration.replace(edits[i], edits[i + 1]);
            }
        }
        Files.write(ModHost.configFile("jawms.cfg").toPath(), main.getBytes(StandardCharsets.UTF_8));
        Files.write(ModHost.configFile("integrations/ebwizardry.cfg").toPath(),
                integration.getBytes(StandardCharsets.UTF_8));
        // Returns the reply text of the command.
        return ModHost.command("/jawms reload");
    }

    /** Posts the client's disconnection event, on which it forgets the rules it holds. */
    private static void forgetClientRules() {
        NetHandlerPlayClient connection = Minecraft.func_71410_x().func_147114_u();
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(
                connection.func_147298_b(), connection));
        // Long.MIN_VALUE is the revision the client reports while it holds no rules.
        assertEquals(Long.MIN_VALUE, ClientGameplayRules.getRevision());
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(ModHost.configFile(name).toPath()), StandardCharsets.UTF_8);
    }

    private static String last(List<ITextComponent> messages) {
        // The text of the player's latest message.
        return messages.get(messages.size() - 1).func_150260_c();
    }

    /** "category{key=default ... list<>}" for every category; fails unless each key has a comment. */
    private static String outline(String cfg) {
        List<String> parts = new ArrayList<String>();
        // Group 1 matches a category header; groups 2 to 4 match an optional indented # comment
        // line followed by an S: or B: key with either =value or an empty list; a lone } closes
        // the category. Other lines, such as I: keys or lists with entries, are not matched.
        Matcher matcher = Pattern.compile("(\\w+) \\{\\n|(    # .+\\n)?    [SB]:(\\w+)(=.*| <\\n     >)\\n|}\\n")
                .matcher(cfg);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                // Categories are separated by one space, with none before the first.
                out.append(out.length() == 0 ? "" : " ").append(matcher.group(1)).append('{');
            } else if (matcher.group(3) != null) {
                assertTrue(matcher.group(2) != null, matcher.group(3) + " has no comment");
                // Empty lists are shown as <> and other keys as key=value.
                parts.add(matcher.group(3) + (matcher.group(4).startsWith("=") ? matcher.group(4) : "<>"));
            } else {
                // A closing brace writes out the keys gathered for the category and starts the
                // next one empty.
                out.append(String.join(" ", parts)).append('}');
                parts.clear();
            }
        }
        return out.toString();
    }
}
