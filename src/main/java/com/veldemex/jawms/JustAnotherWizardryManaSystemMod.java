/*
 * Forge lifecycle handlers set up JAWMS in a fixed order. preInit creates the config and
 * integrations directories, hands both config files to GameplayRulesManager, initializes slot
 * sources and mana, then calls the side proxy. init and loadComplete finish rule setup and freeze
 * ManaProviderRegistry and CastCostRegistry. Each server start and stop opens and clears
 * per-server state. When the jawms.enableTestCommands system property is true, an optional
 * development fixture is loaded reflectively in preInit and at server start, and if its class is
 * absent only a warning is logged.
 */
package com.veldemex.jawms;

import com.veldemex.jawms.internal.casting.CastCostRegistry;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;
import com.veldemex.jawms.internal.mana.ManaBootstrap;
import com.veldemex.jawms.internal.modifier.ActiveSlotSources;
import com.veldemex.jawms.internal.modifier.ManaProviderRegistry;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;
import com.veldemex.jawms.internal.rules.JawmsCommand;
import com.veldemex.jawms.proxy.CommonProxy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point that configures JAWMS, its registries and its server commands.
 */
@Mod(
        modid = Tags.MOD_ID,
        name = Tags.MOD_NAME,
        version = Tags.VERSION,
        acceptedMinecraftVersions = "[1.12.2]",
        dependencies = JustAnotherWizardryManaSystemMod.DEPENDENCIES,
        guiFactory = "com.veldemex.jawms.client.JawmsGuiFactory"
)
public final class JustAnotherWizardryManaSystemMod {
    /**
     * Forge dependency string: ebwizardry and mixinbooter are required and load first, while
     * baubles is only ordered before this mod when it is present.
     */
    public static final String DEPENDENCIES =
            "required-after:ebwizardry@[4.3.19,);required-after:mixinbooter@[10.7,);after:baubles@[1.5.2,)";

    public static final Logger LOGGER = LogManager.getLogger(Tags.MOD_NAME);

    /**
     * Forge injects ClientProxy or CommonProxy here depending on the physical side; preInit calls
     * it last, after the shared setup steps.
     */
    @SidedProxy(
            modId = Tags.MOD_ID,
            clientSide = "com.veldemex.jawms.proxy.ClientProxy",
            serverSide = "com.veldemex.jawms.proxy.CommonProxy"
    )
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        LOGGER.info("Initializing {}.", Tags.MOD_NAME);

        File configurationDirectory = new File(event.getModConfigurationDirectory(), Tags.MOD_ID);
        // isDirectory is checked first so an existing directory skips mkdirs; if mkdirs returns
        // false and no directory exists (for example a plain file has that name), loading stops
        // with an exception.
        if (!configurationDirectory.isDirectory() && !configurationDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create JAWMS configuration directory: " + configurationDirectory.getAbsolutePath());
        }
        File integrationsDirectory = new File(configurationDirectory, "integrations");
        if (!integrationsDirectory.isDirectory() && !integrationsDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create JAWMS integrations directory: " + integrationsDirectory.getAbsolutePath());
        }

        // Both configuration files live under the per-mod directory created above; the proxy later
        // receives that same directory.
        GameplayRulesManager.configure(
                new File(configurationDirectory, "jawms.cfg"),
                new File(integrationsDirectory, "ebwizardry.cfg")
        );
        ActiveSlotSources.initialize();
        ManaBootstrap.initialize();
        initializeDevelopmentFixture();
        proxy.preInit(configurationDirectory);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        GameplayRulesManager.initialize();
    }

    @Mod.EventHandler
    public void loadComplete(FMLLoadCompleteEvent event) {
        // Provider registration is completed before either registry's freeze call runs.
        GameplayRulesManager.completeProviderRegistration();
        ManaProviderRegistry.instance().freeze();
        CastCostRegistry.instance().freeze();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        GameplayRulesManager.serverStarted(event.getServer());
        WizardryWandBridge.beginServerRun();
        event.registerServerCommand(new JawmsCommand());
        // Boolean.getBoolean reads a JVM system property, which is true only for the text "true"
        // ignoring case; otherwise only the server command is registered.
        if (!Boolean.getBoolean("jawms.enableTestCommands")) {
            return;
        }
        try {
            // The fixture is looked up by name, so a build without it still runs: a missing class
            // only logs a warning, but a class that is present with a missing, inaccessible or
            // throwing register method fails the server start.
            Class<?> fixtureClass = Class.forName("com.veldemex.jawms.testfixture.ManaTestFixture");
            Method registrationMethod = fixtureClass.getMethod("register", FMLServerStartingEvent.class);
            registrationMethod.invoke(null, event);
            LOGGER.warn("JAWMS development test commands are enabled. They are not included in the production jar.");
        } catch (ClassNotFoundException exception) {
            LOGGER.warn("JAWMS test commands were requested but the development fixture is unavailable.");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not register the JAWMS development test fixture.", exception);
        }
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        // Clears use tracking, the rule manager's server state and the provider registry's runtime
        // state when a server stops.
        ParticipantUseService.clear();
        GameplayRulesManager.serverStopped();
        ManaProviderRegistry.instance().clearRuntimeState();
    }

    /**
     * Same reflective pattern as serverStarting, but it calls the no-argument preInitialize during
     * preInit, before the proxy runs.
     */
    private static void initializeDevelopmentFixture() {
        if (!Boolean.getBoolean("jawms.enableTestCommands")) {
            return;
        }
        try {
            Class<?> fixtureClass = Class.forName("com.veldemex.jawms.testfixture.ManaTestFixture");
            Method registrationMethod = fixtureClass.getMethod("preInitialize");
            registrationMethod.invoke(null);
        } catch (ClassNotFoundException exception) {
            LOGGER.warn("JAWMS development fixture initialization was requested but is unavailable.");
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not initialize the JAWMS development fixture.", exception);
        }
    }
}
