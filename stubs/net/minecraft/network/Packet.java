// Stand-in for Minecraft's Packet, written from this project's call sites; not the host's code.
package net.minecraft.network;

/** Packets cross the stand-in's connections as objects, so none is read, written or processed. */
public interface Packet<T extends INetHandler> {
    default void func_148837_a(PacketBuffer buffer) throws java.io.IOException {
        throw new UnsupportedOperationException("The stand-in passes packets as objects");
    }

    default void func_148840_b(PacketBuffer buffer) throws java.io.IOException {
        throw new UnsupportedOperationException("The stand-in passes packets as objects");
    }

    default void func_148833_a(T handler) {
        throw new UnsupportedOperationException("The stand-in passes packets as objects");
    }
}
