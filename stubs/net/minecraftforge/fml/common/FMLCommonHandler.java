// Stand-in for Forge's FMLCommonHandler, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IThreadListener;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    /**
     * This field stays null until setMinecraftServerInstance is called. Forge asks its side
     * delegate for the running server instead.
     */
    private MinecraftServer server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** FML's bus is Forge's bus. */
    public EventBus bus() {
        return MinecraftForge.EVENT_BUS;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }

    public void setMinecraftServerInstance(MinecraftServer server) {
        this.server = server;
    }

    /** The main thread of the side that the connection belongs to. */
    public IThreadListener getWorldThread(INetHandler handler) {
        if (handler instanceof NetHandlerPlayServer) {
            return ((NetHandlerPlayServer) handler).field_147369_b.func_184102_h();
        }
        return Minecraft.func_71410_x();
    }

    public void firePlayerLoggedIn(EntityPlayer player) {
        bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void firePlayerLoggedOut(EntityPlayer player) {
        bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public void firePlayerRespawnEvent(EntityPlayer player, boolean endConquered) {
        bus().post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
    }

    /**
     * The stub drops fromDim and toDim. Forge's PlayerChangedDimensionEvent carries both as public
     * fields.
     */
    public void firePlayerChangedDimensionEvent(EntityPlayer player, int fromDim, int toDim) {
        bus().post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }
}
