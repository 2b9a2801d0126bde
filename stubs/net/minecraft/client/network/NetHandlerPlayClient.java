// Stand-in for Minecraft's NetHandlerPlayClient, written from this project's call sites; not the host's code.
package net.minecraft.client.network;

import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;

public class NetHandlerPlayClient implements INetHandler {
    private final NetworkManager networkManager;

    public NetHandlerPlayClient(NetworkManager networkManager) {
        this.networkManager = networkManager;
        networkManager.func_150719_a(this);
    }

    public NetworkManager func_147298_b() {
        return networkManager;
    }
}
