/*
 * Matches incoming publication records to the packet that follows each one, keyed by packet
 * identity until take claims the record. A record waits in a single slot. A second record before
 * its packet, a packet that fails the shape test, a duplicate packet, or too many open
 * associations puts the receiver into a fault state that lasts until clear. Records from another
 * epoch, or with a serial not above the latest accepted one, are discarded along with their
 * packet.
 */
package com.veldemex.jawms.internal.casting;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;

public final class WandPublicationReceiver<P> {
    public enum Delivery { APPLY, DISCARD, FAULT }

    private final Map<P, WandPublicationRecord> associated = new IdentityHashMap<>();
    private UUID epoch;
    private long latest;
    private Pending waiting;
    private boolean faulted;

    public synchronized void capability(UUID value) {
        // Only the first epoch sticks; later calls are ignored until clear.
        if (epoch == null) epoch = Objects.requireNonNull(value, "epoch");
    }

    public synchronized boolean record(WandPublicationRecord record) {
        if (waiting != null) {
            waiting = null;
            fault();
        }
        // Example: with latest at 5, serial 5 is discarded and serial 7 is accepted, moving latest
        // to 7. With no epoch set, every record is discarded.
        boolean discard = epoch == null || !epoch.equals(record.epoch)
                || record.serial <= latest;
        if (!discard) latest = record.serial;
        // Retirements are never paired with a following packet.
        if (record.kind == WandPublicationRecord.RETIRE) return !faulted && !discard;
        if (associated.size() >= WandPublicationRecord.MAX_PENDING) fault();
        // A record is parked even when faulted, so the following packet call still consumes it in
        // step.
        waiting = new Pending(record, discard);
        return !faulted;
    }

    public synchronized Delivery packet(P packet, BiPredicate<WandPublicationRecord, P> shape) {
        // A packet with no waiting record is a plain one and is applied.
        if (waiting == null) return Delivery.APPLY;
        Pending pending = waiting;
        waiting = null;
        WandPublicationRecord record = pending.record;
        if (!shape.test(record, packet)) {
            fault();
            return Delivery.FAULT;
        }
        if (pending.discard) return Delivery.DISCARD;
        // While faulted, paired packets still apply, but no record is kept for them.
        if (faulted) return Delivery.APPLY;
        if (associated.containsKey(packet) || associated.size() >= WandPublicationRecord.MAX_PENDING) {
            fault();
            return Delivery.FAULT;
        }
        associated.put(packet, record);
        return Delivery.APPLY;
    }

    public synchronized WandPublicationRecord take(P packet) {
        return associated.remove(packet);
    }

    public synchronized int pending() { return associated.size() + (waiting == null ? 0 : 1); }
    public synchronized boolean faulted() { return faulted; }

    public synchronized void fault() {
        if (faulted) return;
        faulted = true;
        waiting = null;
        associated.clear();
    }

    public synchronized void clear() {
        associated.clear();
        waiting = null;
        epoch = null;
        latest = 0L;
        faulted = false;
    }

    private static final class Pending {
        final WandPublicationRecord record;
        final boolean discard;
        Pending(WandPublicationRecord record, boolean discard) {
            this.record = record;
            this.discard = discard;
        }
    }
}
