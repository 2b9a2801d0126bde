// Stand-in for Minecraft's NetworkManager, written from this project's call sites; not the host's code.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

/** One end of a connection; the other end is its remote, in this same process. */
public class NetworkManager {
    private final boolean clientSide;
    private INetHandler packetListener;
    private NetworkManager remote;
    private boolean open = true;
    /** Vanilla packets that arrived from the other end, in order. */
    public final List<Packet<?>> receivedPackets = new ArrayList<Packet<?>>();

    public NetworkManager(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public static void connect(NetworkManager server, NetworkManager client) {
        server.remote = client;
        client.remote = server;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public NetworkManager getRemote() {
        return remote;
    }

    public boolean func_150724_d() {
        return open;
    }

    public INetHandler func_150729_e() {
        return packetListener;
    }

    public void func_150719_a(INetHandler handler) {
        packetListener = handler;
    }

    public void func_179290_a(Packet<?> packet) {
        if (open && remote != null) {
            remote.receivedPackets.add(packet);
        }
    }

    public void func_150718_a() {
        open = false;
        if (remote != null) {
            remote.open = false;
        }
    }
}
