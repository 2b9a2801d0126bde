// Stand-in for Minecraft's PacketThreadUtil, written from this project's call sites; not the host's code.
package net.minecraft.network;

import net.minecraft.util.IThreadListener;

public class PacketThreadUtil {
    /** Off the main thread, hands the packet to the main thread and stops the caller. */
    public static <T extends INetHandler> void func_180031_a(final Packet<T> packet, final T handler,
            IThreadListener thread) {
        if (!thread.func_152345_ab()) {
            thread.func_152344_a(new Runnable() {
                @Override
                public void run() {
                    packet.func_148833_a(handler);
                }
            });
            throw new IllegalStateException("Packet handed to the main thread");
        }
    }
}
