// Plays Forge's part for the README's example, and no more: it loads the mod as FML would,
// starts the integrated server, logs one player in and runs each line of standard input as a
// console command. It is part of the stand-ins, not of the mod.
package example;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.client.ClientManaApi;
import com.veldemex.jawms.api.client.ClientManaSnapshot;

import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.registry.WizardryItems;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.relauncher.Side;

public final class JawmsExample {
    public static void main(String[] arguments) throws IOException {
        File gameDirectory = new File(arguments.length > 0 ? arguments[0] : "run");
        // Wizardry is loaded first and has registered its spells and items.
        Spells.init();
        WizardryItems.init();
        Loader.instance().addLoadedMods("ebwizardry", "mixinbooter");
        ModContainer mod = Loader.instance().loadMod(JustAnotherWizardryManaSystemMod.class, Side.CLIENT);
        mod.handle(new FMLPreInitializationEvent(new File(gameDirectory, "config")));
        mod.handle(new FMLInitializationEvent());
        mod.handle(new FMLLoadCompleteEvent());

        MinecraftServer server = new MinecraftServer();
        mod.handle(new FMLServerStartingEvent(server));
        server.func_184103_al().login("Player", true);
        tickOneSecond(server);
        printMana();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int seen = server.consoleMessages.size();
            server.getCommandManager().func_71556_a(server, line);
            tickOneSecond(server);
            for (int i = seen; i < server.consoleMessages.size(); i++) {
                System.out.println("> " + server.consoleMessages.get(i).func_150260_c());
            }
            printMana();
        }
        server.func_184103_al().logout(server.func_184103_al().func_181057_v().get(0));
        mod.handle(new FMLServerStoppedEvent());
    }

    private static void tickOneSecond(MinecraftServer server) {
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
            Minecraft.func_71410_x().runTick();
        }
    }

    private static void printMana() {
        ClientManaSnapshot snapshot = ClientManaApi.getSnapshot();
        System.out.println(snapshot.isAvailable()
                ? "mana " + snapshot.getCurrentMana() + "/" + snapshot.getMaximumMana()
                : "mana unavailable");
    }
}
