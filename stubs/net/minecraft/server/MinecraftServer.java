// Stand-in for Minecraft's MinecraftServer, written from this project's call sites; not the host's code.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.IThreadListener;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * The integrated server: its thread is the one that created it; each tick runs the queued tasks,
 * then ticks each world and the players in it. It is also the console, with every permission.
 */
public class MinecraftServer implements IThreadListener, ICommandSender {
    /**
     * The thread that built this server, where Minecraft uses the thread running its server loop.
     */
    private final Thread serverThread = Thread.currentThread();
    private final Map<Integer, WorldServer> worlds = new LinkedHashMap<Integer, WorldServer>();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandHandler commandManager = new CommandHandler(this);
    private final ConcurrentLinkedQueue<Runnable> scheduledTasks = new ConcurrentLinkedQueue<Runnable>();
    /** What the console was told, in order. */
    public final List<ITextComponent> consoleMessages = new ArrayList<ITextComponent>();
    private int tickCounter;

    public MinecraftServer() {
        for (int dimension : new int[] {0, -1, 1}) {
            worlds.put(dimension, new WorldServer(this, dimension));
        }
        FMLCommonHandler.instance().setMinecraftServerInstance(this);
    }

    public PlayerList func_184103_al() {
        return playerList;
    }

    public CommandHandler getCommandManager() {
        return commandManager;
    }

    public int func_71259_af() {
        return tickCounter;
    }

    public WorldServer func_71218_a(int dimension) {
        // An unloaded dimension gives null here, where Forge first tries to load it.
        return worlds.get(dimension);
    }

    public int func_71233_x() {
        return playerList.func_181057_v().size();
    }

    @Override
    public boolean func_152345_ab() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void func_152344_a(Runnable task) {
        // Queues the task even on the server thread, where Minecraft runs it at once.
        scheduledTasks.add(task);
    }

    /**
     * Posts no ServerTickEvent, unlike Forge, and a player's tick here only counts down its
     * cooldowns.
     */
    public void tick() {
        tickCounter++;
        Runnable task;
        while ((task = scheduledTasks.poll()) != null) {
            task.run();
        }
        for (WorldServer world : worlds.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.START, world));
            world.tick();
            for (EntityPlayerMP player : new ArrayList<EntityPlayerMP>(playerList.func_181057_v())) {
                if (player.field_70170_p == world) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                    player.func_184811_cZ().tick();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
        }
    }

    @Override
    public void func_145747_a(ITextComponent message) {
        consoleMessages.add(message);
    }

    @Override
    public boolean canUseCommand(int permissionLevel, String command) {
        return true;
    }
}
