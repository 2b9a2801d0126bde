package com.veldemex.jawms;

import com.veldemex.jawms.internal.mana.ManaService;

import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Joins the mod to the stand-in host as Forge does, once per test JVM (each test class runs in
 * its own): preInit and init, then, after any registrations a test makes, loadComplete, then an
 * integrated server with the local player.
 */
public final class ModHost {
    public static final File CONFIG_DIRECTORY;
    public static ModContainer mod;
    public static MinecraftServer server;

    static {
        try {
            CONFIG_DIRECTORY = new File(Files.createTempDirectory("jawms-test").toFile(), "config");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private ModHost() {
    }

    public static File configFile(String name) {
        return new File(new File(CONFIG_DIRECTORY, "jawms"), name);
    }

    /** Writes a config file the way a player left it; call it before initialize(). */
    public static void writeConfig(String name, String... lines) {
        File file = configFile(name);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), Arrays.asList(lines));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** preInit and init, with the mods the host was started with. */
    public static ModContainer initialize(String... otherMods) {
        if (mod == null) {
            // Wizardry is loaded first and has registered its spells and items.
            Spells.init();
            WizardryItems.init();
            Loader.instance().addLoadedMods("ebwizardry", "mixinbooter");
            Loader.instance().addLoadedMods(otherMods);
            mod = Loader.instance().loadMod(JustAnotherWizardryManaSystemMod.class, Side.CLIENT);
            mod.handle(new FMLPreInitializationEvent(CONFIG_DIRECTORY));
            mod.handle(new FMLInitializationEvent());
        }
        return mod;
    }

    /** Finishes loading and starts the server. */
    public static MinecraftServer start() {
        initialize();
        if (server == null) {
            mod.handle(new FMLLoadCompleteEvent());
            server = new MinecraftServer();
            mod.handle(new FMLServerStartingEvent(server));
        }
        return server;
    }

    /** The local player: its client is this process's Minecraft. */
    public static EntityPlayerMP login(String name) {
        PlayerList players = start().func_184103_al();
        EntityPlayerMP player = players.createPlayer(name);
        // PlayerListManaLifecycleMixin's calls at HEAD and RETURN of initializeConnectionToPlayer.
        ManaService.bindLogin(player);
        players.initializeConnectionToPlayer(player, true);
        ManaService.finishLogin(player);
        tick(1);
        return player;
    }

    public static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
            Minecraft.func_71410_x().runTick();
        }
    }

    /** Runs a console command and returns the last line the console was told. */
    public static String command(String line) {
        server.getCommandManager().func_71556_a(server, line);
        return server.consoleMessages.get(server.consoleMessages.size() - 1).func_150260_c();
    }
}
