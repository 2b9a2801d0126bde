/*
 * Bundles a serialized publication record, sent as a custom-payload marker on CHANNEL, with the
 * packet it describes, so both can be handed over as one object. The pair itself cannot be
 * written, read or handled: each of its Packet methods throws.
 */
package com.veldemex.jawms.internal.casting;

import io.netty.buffer.Unpooled;

import java.util.Objects;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.SPacketCustomPayload;

/** Local-only pairing of a wand publication marker with the packet it describes. */
public final class WandPublicationPair implements Packet<INetHandler> {
    public static final String CHANNEL = "JAWMS|Wand";

    public final Packet<?> marker;
    public final Packet<?> original;

    public WandPublicationPair(WandPublicationRecord record, Packet<?> original) {
        // RETIRE records travel alone through marker, so pairing one is refused.
        if (record.kind == WandPublicationRecord.RETIRE) {
            throw new IllegalArgumentException("Retirement has no partner");
        }
        this.marker = marker(record);
        this.original = Objects.requireNonNull(original, "original");
    }

    public static SPacketCustomPayload marker(WandPublicationRecord record) {
        // 256 is only the initial capacity; the buffer grows if the record needs more room.
        PacketBuffer data = new PacketBuffer(Unpooled.buffer(256));
        record.write(data);
        return new SPacketCustomPayload(CHANNEL, data);
    }

    @Override public void func_148837_a(PacketBuffer buffer) {
        throw new UnsupportedOperationException("Local dispatch only");
    }
    @Override public void func_148840_b(PacketBuffer buffer) {
        throw new UnsupportedOperationException("Local dispatch only");
    }
    @Override public void func_148833_a(INetHandler handler) {
        throw new UnsupportedOperationException("Local dispatch only");
    }
}
