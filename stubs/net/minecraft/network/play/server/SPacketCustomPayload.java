// Stand-in for Minecraft's SPacketCustomPayload, written from this project's call sites; not the host's code.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class SPacketCustomPayload implements Packet<INetHandler> {
    private final String channel;
    private final PacketBuffer data;

    public SPacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    public String func_149169_c() {
        return channel;
    }

    public PacketBuffer func_180735_b() {
        return data;
    }
}
