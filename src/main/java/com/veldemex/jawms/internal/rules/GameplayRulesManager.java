/*
 * Builds, holds and republishes the one active GameplayRules snapshot that the rest of the mod
 * reads through current(). configure() must run before initialize() or reload(), because build()
 * reads the two files it stores. build() loads the main rules, merges the Wizardry integration
 * rules (or keeps the previous ones when they are rejected), and attaches a provider-preview
 * index. Provider-preview changes are allowed only on the thread that serverStarted recorded. Each
 * such change publishes a new revision and re-sends the rules to online players; serverStopped
 * clears that thread.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.internal.integration.wizardry.WizardryFlaskBridge;
import com.veldemex.jawms.internal.mana.ManaEvaluationGuard;
import com.veldemex.jawms.internal.mana.ManaNetwork;
import com.veldemex.jawms.internal.mana.ManaService;
import com.veldemex.jawms.internal.modifier.ProviderPreviewRegistry;

import electroblob.wizardry.spell.Spell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;

public final class GameplayRulesManager
{
    /**
     * Full rebuilds and preview-only republishes draw from this one counter, so revisions keep
     * rising across both kinds. A rebuild that throws has already taken its number, so published
     * revisions can have gaps.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong(1L);
    /**
     * Each integration candidate takes a number even if it is rejected. That number is what the
     * rejection warnings quote.
     */
    private static final AtomicLong NEXT_INTEGRATION_REVISION = new AtomicLong(1L);
    /**
     * It is volatile so that current() and configuredFlaskSnapshot() can read it without the lock.
     * Every publish assigns a new object to it.
     */
    private static volatile GameplayRules current = GameplayRules.initialDefaults();
    private static File configurationFile;
    private static File integrationConfigurationFile;

    /**
     * The calling thread is compared to this by identity to gate preview changes and flask
     * snapshots. While it is null, both are refused.
     */
    private static volatile Thread serverAuthorityThread;
    /**
     * It stays null when the no-argument serverStarted() is used. Preview publishes then update
     * the rules but push them to no player.
     */
    private static volatile MinecraftServer serverAuthority;

    private GameplayRulesManager() {}

    public static synchronized void configure(File file, File integrationFile)
    {
        if(file == null || integrationFile == null)
            throw new NullPointerException("file and integrationFile must not be null");
        configurationFile = file;
        integrationConfigurationFile = integrationFile;
    }

    /**
     * The rules live at this point (the defaults on a first call) are passed as "previous", so a
     * rejected integration file falls back to the integration rules they hold. Unlike reload, a
     * RuntimeException from build() propagates here.
     */
    public static synchronized void initialize()
    {
        if(configurationFile == null || integrationConfigurationFile == null)
            throw new IllegalStateException("Gameplay and integration rules files were not configured.");
        BuildResult result = build(current);
        current = result.rules;
        WizardryFlaskBridge.refreshCapacities(result.rules);
        JustAnotherWizardryManaSystemMod.LOGGER.info("Published initial JAWMS gameplay rules revision {}: baseMaximum={}, baseRegeneration={}, lockoutTicks={}, integrationRevision={}, spellCosts={}, itemRules={}, disabledProviders={}, warnings={}.",
                result.rules.getRevision(), result.rules.getBaseMaximum(), result.rules.getBaseRegeneration(),
                result.rules.getRegenerationLockoutTicks(), result.rules.getWizardryIntegrationRules().getRevision(),
                result.rules.getSpellCosts().size(), result.rules.getConfiguredItemRules().size(),
                result.rules.getDisabledProviderIds().size(), result.warningCount);
    }

    public static GameplayRules current()
    {
        return current;
    }

    /**
     * It only rebuilds without forcing, so the revision changes only when the declared providers
     * produce a different index.
     */
    public static synchronized void completeProviderRegistration()
    {
        if(serverAuthorityThread != null)
            throw new IllegalStateException("Provider registration must complete before a logical server starts.");
        refreshProviderPreviewIndex("provider registration completion", false);
    }

    public static ConfiguredFlaskSnapshot configuredFlaskSnapshot()
    {
        // The snapshot is read once, so all three flask sizes and the revision come from the same
        // rules object.
        GameplayRules rules = current;
        if(Thread.currentThread() != serverAuthorityThread)
            return ConfiguredFlaskSnapshot.unavailable();
        return ConfiguredFlaskSnapshot.available(rules.getSmallFlask(), rules.getMediumFlask(),
                rules.getLargeFlask(), rules.getRevision());
    }

    /**
     * The revision is always bumped and players resynced, even if the new contribution leaves the
     * index unchanged.
     */
    public static synchronized void replaceProviderPreview(ResourceLocation providerId,
            ManaContribution contribution)
    {
        requireServerAuthority();
        ProviderPreviewRegistry.instance().replaceActive(providerId, contribution);
        publishProviderPreviews();
    }

    public static synchronized void clearProviderPreview(ResourceLocation providerId)
    {
        requireServerAuthority();
        // It republishes only when the registry reports that something was actually removed.
        if(ProviderPreviewRegistry.instance().clearActive(providerId))
            publishProviderPreviews();
    }

    public static synchronized void serverStarted()
    {
        serverStarted(null);
    }

    public static synchronized void serverStarted(MinecraftServer server)
    {
        serverAuthorityThread = Thread.currentThread();
        serverAuthority = server;
        ProviderPreviewRegistry.instance().serverStarted();
    }

    /**
     * The registry is told first, so the rebuilt index uses its post-stop declarations. The
     * authority fields are cleared last.
     */
    public static synchronized void serverStopped()
    {
        ProviderPreviewRegistry.instance().serverStopped();
        refreshProviderPreviewIndex("logical-server stop", false);
        serverAuthority = null;
        serverAuthorityThread = null;
    }

    public static ReloadResult reload(MinecraftServer server)
    {
        if(server == null)
            throw new NullPointerException("server");
        // The method checks the server's own check of the calling thread; any other thread is
        // rejected before anything is built.
        if(!server.func_152345_ab())
            throw new IllegalStateException("Gameplay rules reload must run on the Minecraft server thread.");
        GameplayRules previous = current;
        BuildResult result;
        try
        {
            result = build(previous);
        }
        catch(RuntimeException exception)
        {
            JustAnotherWizardryManaSystemMod.LOGGER.error("JAWMS gameplay rules reload failed before publication; revision {} remains active.",
                    previous.getRevision(), exception);
            return new ReloadResult(false, previous.getRevision(), previous.getRevision(), 0);
        }
        // The new rules are published before the per-player loop, so per-player code that reads
        // current() sees the new revision.
        current = result.rules;
        WizardryFlaskBridge.refreshCapacities(result.rules);
        for(EntityPlayerMP player : server.func_184103_al().func_181057_v())
        {
            // Both old and new rules are passed so each player's mana state can be adjusted from
            // one to the other. The following call then sends the new rules to that player.
            ManaService.applyRulesReload(player, previous, result.rules);
            ManaNetwork.synchronizeRules(player, result.rules);
        }
        JustAnotherWizardryManaSystemMod.LOGGER.info("Published JAWMS gameplay rules reload: oldRevision={}, newRevision={}, warnings={}, players={}.",
                previous.getRevision(), result.rules.getRevision(), result.warningCount, server.func_71233_x());
        return new ReloadResult(true, previous.getRevision(), result.rules.getRevision(), result.warningCount);
    }

    private static BuildResult build(GameplayRules previous)
    {
        List<String> warnings = new ArrayList<String>();
        // This revision becomes the final revision of the combined rules. Attaching the preview
        // index below keeps it rather than drawing a new one.
        GameplayRules mainCandidate = GameplayRulesLoader.load(configurationFile, previous,
                NEXT_REVISION.getAndIncrement(), collectSpells(), warnings::add);
        long candidateRevision = NEXT_INTEGRATION_REVISION.getAndIncrement();
        WizardryIntegrationRules integration = loadIntegrationCandidate(integrationConfigurationFile,
                previous.getWizardryIntegrationRules(), candidateRevision, warnings);
        GameplayRules rules = mainCandidate.withWizardryIntegrationRules(integration);
        // The index is built from the merged rules, since preview entries are derived from the
        // rules they belong to.
        rules = rules.withRevisionAndProviderPreviews(rules.getRevision(), ProviderPreviewIndex.build(rules,
                ProviderPreviewRegistry.instance().declarations()));
        for(String warning : warnings)
            JustAnotherWizardryManaSystemMod.LOGGER.warn("JAWMS rules revision {}: {}", rules.getRevision(), warning);
        return new BuildResult(rules, warnings.size());
    }

    private static void requireServerAuthority()
    {
        if(Thread.currentThread() != serverAuthorityThread)
            throw new IllegalStateException("Provider-preview mutation requires the active logical-server thread.");
        // Changing previews while the same thread is evaluating providers is refused.
        if(ManaEvaluationGuard.isEvaluatingOnCurrentThread())
            throw new IllegalStateException("Provider-preview mutation is not allowed during provider evaluation.");
    }

    private static void publishProviderPreviews()
    {
        // The old rules are captured before the refresh so that the log line shows the old-to-new
        // revision step.
        GameplayRules previous = current;
        GameplayRules replacement = refreshProviderPreviewIndex("active preview mutation", true);
        MinecraftServer server = serverAuthority;
        if(server != null)
            for(EntityPlayerMP player : server.func_184103_al().func_181057_v())
                ManaNetwork.synchronizeRules(player, replacement);
        JustAnotherWizardryManaSystemMod.LOGGER.info("Published JAWMS provider previews: oldRevision={}, newRevision={}, entries={}.",
                previous.getRevision(), replacement.getRevision(), replacement.getProviderPreviews().size());
    }

    /**
     * Example: two previous entries, and a rebuild yielding the same two in the same order, return
     * previous unchanged and take no revision number. When forceRevision is true, the comparison
     * is skipped and a number is always consumed.
     */
    private static GameplayRules refreshProviderPreviewIndex(String reason, boolean forceRevision)
    {
        GameplayRules previous = current;
        List<ProviderPreviewEntry> previews = ProviderPreviewIndex.build(previous,
                ProviderPreviewRegistry.instance().declarations());
        if(!forceRevision && samePreviewIndex(previous.getProviderPreviews(), previews))
            return previous;
        GameplayRules replacement = previous.withRevisionAndProviderPreviews(NEXT_REVISION.getAndIncrement(),
                previews);
        current = replacement;
        JustAnotherWizardryManaSystemMod.LOGGER.info("Updated JAWMS provider-preview index during {}: oldRevision={}, newRevision={}, entries={}.",
                reason, previous.getRevision(), replacement.getRevision(), previews.size());
        return replacement;
    }

    /**
     * The comparison is order-sensitive. Contributions are compared by reference, so a distinct
     * but equal-valued contribution object counts as a change.
     */
    private static boolean samePreviewIndex(List<ProviderPreviewEntry> left, List<ProviderPreviewEntry> right)
    {
        if(left.size() != right.size())
            return false;
        for(int index = 0; index < left.size(); index++)
        {
            ProviderPreviewEntry first = left.get(index);
            ProviderPreviewEntry second = right.get(index);
            if(!first.getProviderId().equals(second.getProviderId())
                    || !first.getTargetItemId().equals(second.getTargetItemId())
                    || !first.getExcludedMetadata().equals(second.getExcludedMetadata())
                    || first.getContribution() != second.getContribution())
                return false;
        }
        return true;
    }

    /**
     * Either kind of rejection returns the previous integration rules unchanged. The candidate
     * number is still used up.
     */
    static WizardryIntegrationRules loadIntegrationCandidate(File file, WizardryIntegrationRules previous,
            long candidateRevision, List<String> warnings)
    {
        try
        {
            return WizardryIntegrationRulesLoader.load(file, candidateRevision);
        }
        catch(WizardryIntegrationRulesLoader.InvalidIntegrationRulesException exception)
        {
            // One warning is added per reported error, for example: "Rejected integration
            // candidate 7: <error>; retaining integration revision 3."
            for(String error : exception.getErrors())
                warnings.add("Rejected integration candidate " + candidateRevision + ": " + error
                        + "; retaining integration revision " + previous.getRevision() + '.');
            return previous;
        }
        catch(RuntimeException exception)
        {
            warnings.add("Rejected integration candidate " + candidateRevision + " because it could not be parsed: "
                    + exception.getMessage() + "; retaining integration revision " + previous.getRevision() + '.');
            return previous;
        }
    }

    private static List<SpellCostCompiler.SpellDefinition> collectSpells()
    {
        List<SpellCostCompiler.SpellDefinition> definitions = new ArrayList<SpellCostCompiler.SpellDefinition>();
        for(Spell spell : Spell.getAllSpells())
        {
            // Spells without a registry name are logged and left out of cost compilation.
            if(spell.getRegistryName() == null)
            {
                JustAnotherWizardryManaSystemMod.LOGGER.warn("Ignored a registered Wizardry spell without a registry name while building JAWMS rules.");
                continue;
            }
            definitions.add(new SpellCostCompiler.SpellDefinition(spell.getRegistryName(), spell.getCost(),
                    spell.getTier().ordinal() + 1));
        }
        return definitions;
    }

    /**
     * It carries the built rules plus the warning count from build() to initialize and reload.
     */
    private static final class BuildResult
    {
        private final GameplayRules rules;
        private final int warningCount;

        private BuildResult(GameplayRules rules, int warningCount)
        {
            this.rules = rules;
            this.warningCount = warningCount;
        }
    }

    /**
     * When published is false, the old and new revisions are equal and the warning count is 0.
     */
    public static final class ReloadResult
    {
        private final boolean published;
        private final long oldRevision;
        private final long newRevision;
        private final int warningCount;

        private ReloadResult(boolean published, long oldRevision, long newRevision, int warningCount)
        {
            this.published = published;
            this.oldRevision = oldRevision;
            this.newRevision = newRevision;
            this.warningCount = warningCount;
        }

        public boolean isPublished()
        {
            return published;
        }

        public long getOldRevision()
        {
            return oldRevision;
        }

        public long getNewRevision()
        {
            return newRevision;
        }

        public int getWarningCount()
        {
            return warningCount;
        }
    }
}
