// Stand-in for Minecraft's Minecraft, written from this project's call sites; not the host's code.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetworkManager;
import net.minecraft.util.IThreadListener;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/** The client: its connection to the integrated server, its player, and its main-thread queue. */
public class Minecraft implements IThreadListener {
    private static final Minecraft INSTANCE = new Minecraft();

    public EntityPlayerSP field_71439_g;
    public World field_71441_e;
    public final FontRenderer field_71466_p = new FontRenderer();
    public final GameSettings field_71474_y = new GameSettings();
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    private NetHandlerPlayClient connection;
    private boolean paused;
    private final ConcurrentLinkedQueue<Runnable> scheduledTasks = new ConcurrentLinkedQueue<Runnable>();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    public NetHandlerPlayClient func_147114_u() {
        return connection;
    }

    public boolean func_147113_T() {
        return paused;
    }

    @Override
    public void func_152344_a(Runnable task) {
        // This stub always queues the task until the next runTick. Minecraft runs a task at once
        // when it is called on its main thread, which func_152345_ab below always claims to be.
        scheduledTasks.add(task);
    }

    @Override
    public boolean func_152345_ab() {
        // This stub always returns true, whatever the calling thread. Minecraft returns true only
        // when the current thread is its main thread.
        return true;
    }

    /** Joins this client to a server player's connection, with a client world and player. */
    public void connect(EntityPlayerMP serverPlayer) {
        NetworkManager clientEnd = new NetworkManager(true);
        NetworkManager.connect(serverPlayer.field_71135_a.func_147362_b(), clientEnd);
        connection = new NetHandlerPlayClient(clientEnd);
        field_71441_e = new World(new WorldProvider(serverPlayer.field_71093_bK), true);
        field_71439_g = new EntityPlayerSP(field_71441_e, connection);
        field_71439_g.setUniqueId(serverPlayer.func_110124_au());
        field_71441_e.func_72838_d(field_71439_g);
    }

    public void disconnect() {
        NetHandlerPlayClient closed = connection;
        closed.func_147298_b().func_150718_a();
        connection = null;
        field_71439_g = null;
        field_71441_e = null;
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(closed.func_147298_b(), closed));
    }

    public void runTick() {
        Runnable task;
        while ((task = scheduledTasks.poll()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
