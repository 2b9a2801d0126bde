// Stand-in for Minecraft's NetHandlerPlayServer, written from this project's call sites; not the host's code.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class NetHandlerPlayServer implements INetHandler {
    public EntityPlayerMP field_147369_b;
    private final NetworkManager networkManager;

    /**
     * The server argument is ignored here, where Minecraft keeps it on the handler.
     */
    public NetHandlerPlayServer(MinecraftServer server, NetworkManager networkManager, EntityPlayerMP player) {
        this.networkManager = networkManager;
        this.field_147369_b = player;
        player.field_71135_a = this;
        networkManager.func_150719_a(this);
    }

    public NetworkManager func_147362_b() {
        return networkManager;
    }

    public void func_147359_a(Packet<?> packet) {
        networkManager.func_179290_a(packet);
    }
}
