// Stand-in for Forge's FMLNetworkEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Not generic here, unlike Forge, whose FMLNetworkEvent takes its handler type as a type
 * parameter.
 */
public class FMLNetworkEvent extends Event {
    private final NetworkManager manager;
    private final INetHandler handler;

    public FMLNetworkEvent(NetworkManager manager, INetHandler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    public NetworkManager getManager() {
        return manager;
    }

    public INetHandler getHandler() {
        return handler;
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent(NetworkManager manager, INetHandler handler) {
            super(manager, handler);
        }
    }
}
