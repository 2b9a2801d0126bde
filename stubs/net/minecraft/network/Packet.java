// Stand-in for Minecraft's Packet, written from this project's call sites; not the host's code.
package net.minecraft.network;

public interface Packet<T extends INetHandler> {
    void func_148837_a(PacketBuffer buffer) throws java.io.IOException;

    void func_148840_b(PacketBuffer buffer) throws java.io.IOException;

    void func_148833_a(T handler);
}
