/*
 * Encodes and decodes a fixed binary record that ties one or two inventory slots to window slots
 * under an epoch UUID and a positive serial. The record constructor checks the overall shape and
 * each Entry checks its own numbers, and read rebuilds through both constructors, so decoded data
 * passes the same checks as data built in code. write emits the version byte, epoch halves,
 * serial, kind, window and entry count, then each entry in order; read consumes the same layout
 * and rejects any byte left over.
 */
package com.veldemex.jawms.internal.casting;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/**
 * Versioned publication metadata binding one or two inventory slots to window slots.
 *
 * <p>Every numeric field is range-validated both when a record is constructed
 * and when it is read, so corrupted or hostile metadata cannot select an
 * arbitrary inventory slot.
 */
public final class WandPublicationRecord
{
    public static final int VERSION = 2;
    public static final int MAX_BYTES = 256;
    public static final int MAX_PENDING = 256;

    public static final int RETIRE = 0;
    public static final int SLOT = 1;
    public static final int WINDOW = 2;

    public final UUID epoch;
    public final long serial;
    public final int kind;
    public final int window;
    private final Entry[] entries;

    public WandPublicationRecord(UUID epoch, long serial, int kind, int window,
            Entry... entries)
    {
        this.epoch = Objects.requireNonNull(epoch, "epoch");
        // RETIRE records must carry window -1 and WINDOW records a window of 0 to 255; a SLOT
        // record holds exactly one entry, while the other kinds may hold one or two.
        if(serial <= 0L || kind < RETIRE || kind > WINDOW || window < -2 || window > 255
                || entries.length < 1 || entries.length > 2
                || (kind == SLOT && entries.length != 1) || (kind == RETIRE && window != -1)
                || (kind == WINDOW && window < 0))
        {
            throw new IllegalArgumentException("Publication record shape");
        }
        this.serial = serial; this.kind = kind; this.window = window;
        // Copying the varargs array keeps later changes by the caller from reaching the record.
        this.entries = entries.clone();
        for(int i = 0; i < this.entries.length; i++)
        {
            Entry e = Objects.requireNonNull(this.entries[i], "entry");
            // Retiring entries must use window slot -1 and all other entries a real slot, so the
            // kind decides which form every entry takes.
            if((kind == RETIRE) != (e.windowSlot == -1)) throw new IllegalArgumentException("Publication slot");
            // Window slots are compared only outside RETIRE, because every retiring entry shares
            // -1 and would otherwise count as a duplicate.
            for(int j = 0; j < i; j++)
                if(this.entries[j].inventorySlot == e.inventorySlot
                        || (kind != RETIRE && this.entries[j].windowSlot == e.windowSlot))
                    throw new IllegalArgumentException("Duplicate publication mapping");
        }
    }

    /**
     * Returns a copy so callers cannot swap entries inside the record.
     */
    public Entry[] entries() { return entries.clone(); }

    public void write(ByteBuf out)
    {
        out.writeByte(VERSION).writeLong(epoch.getMostSignificantBits())
                .writeLong(epoch.getLeastSignificantBits());
        out.writeLong(serial).writeByte(kind).writeInt(window).writeByte(entries.length);
        // Each entry takes 29 bytes after a 31-byte header, so a two-entry record is 89 bytes,
        // well under MAX_BYTES.
        for(Entry e : entries)
            out.writeByte(e.inventorySlot).writeInt(e.windowSlot).writeLong(e.generation)
                    .writeLong(e.intent).writeLong(e.use);
    }

    public static WandPublicationRecord read(ByteBuf in)
    {
        // The size limit is checked before any field is read, so an oversized buffer fails without
        // being parsed; a buffer that is too short instead fails inside the ByteBuf read calls.
        if(in.readableBytes() > MAX_BYTES || in.readUnsignedByte() != VERSION)
            throw new IllegalArgumentException("Publication metadata version/size");
        UUID epoch = new UUID(in.readLong(), in.readLong());
        long serial = in.readLong();
        int kind = in.readUnsignedByte();
        int window = in.readInt();
        int count = in.readUnsignedByte();
        if(count < 1 || count > 2) throw new IllegalArgumentException("Publication entry count");
        Entry[] entries = new Entry[count];
        for(int i = 0; i < count; i++)
            entries[i] = new Entry(in.readUnsignedByte(), in.readInt(), in.readLong(),
                    in.readLong(), in.readLong());
        if(in.isReadable()) throw new IllegalArgumentException("Trailing publication metadata");
        return new WandPublicationRecord(epoch, serial, kind, window, entries);
    }

    public static final class Entry
    {
        public final int inventorySlot, windowSlot;
        public final long generation, intent, use;

        public Entry(int inventorySlot, int windowSlot, long generation, long intent, long use)
        {
            // Hotbar slots 0-8 or the offhand slot 40
            if((inventorySlot < 0 || inventorySlot >= 9) && inventorySlot != 40
                    || windowSlot < -1 || windowSlot > Short.MAX_VALUE || generation <= 0L
                    || intent <= 0L || use <= 0L)
                throw new IllegalArgumentException("Publication binding");
            this.inventorySlot = inventorySlot; this.windowSlot = windowSlot; this.generation = generation;
            this.intent = intent; this.use = use;
        }
    }
}
