// Stand-in for Forge's ByteBufUtils, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class ByteBufUtils {
    /**
     * No check that maxSize lies between 1 and 5 here, unlike Forge, which rejects any other size
     * with an IllegalArgumentException.
     */
    public static int readVarInt(ByteBuf buffer, int maxSize) {
        int value = 0;
        int position = 0;
        byte current;
        do {
            if (position >= maxSize) {
                throw new IllegalArgumentException("VarInt longer than " + maxSize + " bytes");
            }
            current = buffer.readByte();
            value |= (current & 0x7F) << (7 * position++);
        } while ((current & 0x80) != 0);
        return value;
    }

    public static void writeVarInt(ByteBuf buffer, int value, int maxSize) {
        int rest = value;
        for (int i = 0; i < maxSize; i++) {
            if ((rest & ~0x7F) == 0) {
                buffer.writeByte(rest);
                return;
            }
            buffer.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        throw new IllegalArgumentException("VarInt " + value + " needs more than " + maxSize + " bytes");
    }

    public static String readUTF8String(ByteBuf buffer) {
        int length = readVarInt(buffer, 2);
        String text = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.skipBytes(length);
        return text;
    }

    public static void writeUTF8String(ByteBuf buffer, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buffer, bytes.length, 2);
        buffer.writeBytes(bytes);
    }
}
