/*
 * Tracks one wand binding per hand on the client and decides whether it survives inventory writes,
 * using publication records the server sends on the "JAWMS|Wand" channel. receive filters incoming
 * packets: marker payloads go to the session's receiver and never reach vanilla, while other
 * packets from the session's handler are paired with pending records through shape. apply then
 * pushes each packet with its taken record on a thread-local stack while vanilla handles it, so
 * wrote, called for inventory slot writes, can tell whether a replaced stack was published and
 * keep the binding instead of retiring it. capability creates the session per network handler, and
 * clear or faultState tear it down.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.internal.casting.WandBinding;
import com.veldemex.jawms.internal.casting.WandInventoryMutations;
import com.veldemex.jawms.internal.casting.WandPublicationReceiver;
import com.veldemex.jawms.internal.casting.WandPublicationRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.SPacketCustomPayload;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.network.play.server.SPacketWindowItems;
import net.minecraft.util.EnumHand;

public final class ClientWandPublications {
    private ClientWandPublications() {}
    /**
     * Every user reads this once into a local so a concurrent replacement does not change it
     * mid-call, and scheduled tasks compare against it to drop work left over from a replaced
     * session.
     */
    private static volatile Session session;
    /**
     * A new session is built only when the handler differs, so a repeat call with the same handler
     * keeps the old session and its epoch even if another epoch is passed; clear runs first so the
     * old bindings and receiver are released before the new session is installed.
     */
    public static void capability(NetHandlerPlayClient handler, UUID epoch) { if (session == null || session.handler != handler) { clear(); session = new Session(handler, epoch); } }

    // Index 0 is the main hand, index 1 the offhand (inventory slot 40).
    private static final Binding[] bindings = new Binding[2];
    /**
     * tick runs first, so a stale binding is retired and replaced by a fresh generation-0 binding
     * instead of being returned; a new binding also starts watching the player's inventory, which
     * retire stops once no binding references that player.
     */
    public static WandBinding binding(EntityPlayer player, EnumHand hand) {
        tick();
        int handIndex = hand.ordinal();
        // The main hand records the inventory's current index field at creation, and owns, tick
        // and wrote retire the binding once that index differs; the offhand is always slot 40.
        int slot = hand == EnumHand.MAIN_HAND ? player.field_71071_by.field_70461_c : 40;
        Binding bound = bindings[handIndex];
        if (bound == null) {
            bound = new Binding(player, slot, new WandBinding(player.func_184586_b(hand), 0L));
            bindings[handIndex] = bound;
            WandInventoryMutations.watch(player.field_71071_by);
        }
        return bound.identity;
    }

    /**
     * True only if this exact binding object is still installed, its player and world are
     * unchanged, the player is the client's own, the main-hand slot still matches and the identity
     * accepts the held stack; unlike binding it neither ticks nor creates anything.
     */
    public static boolean owns(EntityPlayer player, EnumHand hand, WandBinding identity) {
        Binding bound = bindings[hand.ordinal()];
        return bound != null && bound.identity == identity && bound.player.get() == player && bound.world.get() == player.field_70170_p && Minecraft.func_71410_x().field_71439_g == player
            && (hand != EnumHand.MAIN_HAND || bound.slot == player.field_71071_by.field_70461_c)
            && identity.valid(player.func_184586_b(hand));
    }

    /**
     * A null client player retires every existing binding, because either the stored player
     * differs or the null check itself triggers.
     */
    public static void tick() {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        for (int index = 0; index < bindings.length; index++) {
            Binding bound = bindings[index];
            if (bound != null && (bound.player.get() != player || player == null || bound.world.get() != player.field_70170_p || (index == 0 && bound.slot != player.field_71071_by.field_70461_c) || !bound.identity.valid(player.field_71071_by.func_70301_a(bound.slot)))) retire(index);
        }
    }

    /**
     * The identity is retired before the slot is cleared, so holders of that WandBinding see it
     * end even though the array no longer references it.
     */
    private static void retire(int handIndex) {
        Binding bound = bindings[handIndex];
        if (bound != null) {
            bound.identity.retire();
            bindings[handIndex] = null;
            EntityPlayer player = bound.player.get();
            boolean retained = false;
            for (Binding other : bindings) if (other != null && other.player.get() == player) retained = true;
            // Stop watching the inventory only once no binding refers to this player anymore.
            if (player != null && !retained) WandInventoryMutations.unwatch(player.field_71071_by);
        }
    }

    public static void faultBindings() { for (int index = 0; index < bindings.length; index++) retire(index); }
    /**
     * Setting faultNotified first means a later fault call for this session posts no
     * protocol-fault message; all bindings are then dropped.
     */
    public static void faultState() { Session current = session; if (current != null) { current.faultNotified.set(true); current.receiver.fault(); } faultBindings(); }

    /**
     * Unwatches every bound inventory, retires both hands, detaches the session before clearing
     * its receiver so queued tasks that compare against session skip, and empties this thread's
     * application stack.
     */
    public static void clear() {
        for (Binding bound : bindings) {
            EntityPlayer player = bound == null ? null : bound.player.get();
            if (player != null) WandInventoryMutations.unwatch(player.field_71071_by);
        }
        faultBindings();
        Session old = session;
        session = null;
        if (old != null) old.receiver.clear();
        APPLYING.remove();
    }

    /**
     * Returns whether vanilla should still handle the packet. Marker payloads always return false
     * and have their buffer released in finally, even when unparsable or from another handler; a
     * malformed one faults only the matching session. Only an accepted record of kind 0 schedules
     * retired on the client thread, and only if the session is unchanged when it runs.
     */
    public static boolean receive(INetHandler handler, Packet<?> packet) {
        Session current = session;
        if (packet instanceof SPacketCustomPayload && "JAWMS|Wand".equals(((SPacketCustomPayload) packet).func_149169_c())) {
            SPacketCustomPayload marker = (SPacketCustomPayload) packet;
            try {
                WandPublicationRecord record = WandPublicationRecord.read(marker.func_180735_b());
                if (current != null && current.handler == handler) {
                    boolean accepted = current.receiver.record(record);
                    if (current.receiver.faulted()) fault(current);
                    else if (accepted && record.kind == 0) Minecraft.func_71410_x().func_152344_a(() -> { if (session == current) retired(record); });
                }
            } catch (RuntimeException malformed) { if (current != null && current.handler == handler) { current.receiver.fault(); fault(current); } }
            finally { marker.func_180735_b().release(); }
            return false;
        }
        // Other packets from the session's handler are paired with pending records: FAULT reports
        // a fault but still lets the packet through, DISCARD drops it, and packets from any other
        // handler pass untouched.
        if (current != null && current.handler == handler) {
            WandPublicationReceiver.Delivery delivery = current.receiver.packet(packet, ClientWandPublications::shape);
            if (delivery == WandPublicationReceiver.Delivery.FAULT) fault(current);
            return delivery != WandPublicationReceiver.Delivery.DISCARD;
        }
        return true;
    }

    // Reports a protocol fault once per session, on the client thread.
    private static void fault(Session current) {
        // compareAndSet lets only the first caller post the message, and the task again checks
        // that the session is unchanged before reporting.
        if (!current.faultNotified.compareAndSet(false, true)) return;
        Minecraft.func_71410_x().func_152344_a(() -> { if (session == current) ClientParticipantUseGuard.protocolFault("inventory publication association failed; reconnect required"); });
    }

    // Checks that a publication record matches the shape of the vanilla packet it is paired with.
    private static boolean shape(WandPublicationRecord record, Packet<?> packet) {
        // Kind 1 needs a single-slot packet with the same window id whose slot equals the first
        // entry's window slot; kind 2 needs a window packet with the same id where every entry
        // slot is below the item count, e.g. slot 45 fails against a 45-item list; any other
        // pairing returns false.
        if (record.kind == 1 && packet instanceof SPacketSetSlot) {
            SPacketSetSlot slot = (SPacketSetSlot) packet;
            return record.window == slot.func_149175_c() && record.entries()[0].windowSlot == slot.func_149173_d();
        }
        if (record.kind == 2 && packet instanceof SPacketWindowItems) {
            SPacketWindowItems window = (SPacketWindowItems) packet;
            if (record.window != window.func_148911_c()) return false;
            for (WandPublicationRecord.Entry entry : record.entries()) if (entry.windowSlot >= window.func_148910_d().size()) return false;
            return true;
        }
        return false;
    }

    /**
     * Records from another epoch are ignored. Slot 40 maps to the offhand and any other slot to
     * the main hand; that binding is retired only if its slot matches and either its generation
     * equals the entry's or, still at generation 0, the participant guard correlates it.
     * contextRetired runs even when nothing was retired.
     */
    private static void retired(WandPublicationRecord record) {
        Session current = session;
        if (current == null || !current.epoch.equals(record.epoch)) return;
        for (WandPublicationRecord.Entry entry : record.entries()) {
            int handIndex = entry.inventorySlot == 40 ? 1 : 0;
            Binding bound = bindings[handIndex];
            if (bound != null && bound.slot == entry.inventorySlot && (bound.identity.generation() == entry.generation || bound.identity.generation() == 0L && ClientParticipantUseGuard.correlatePublication(record, entry, bound.identity))) retire(handIndex);
        }
        ClientParticipantUseGuard.contextRetired();
    }

    // Packets currently being applied by vanilla on this thread, innermost first.
    private static final ThreadLocal<Deque<Application>> APPLYING = ThreadLocal.withInitial(ArrayDeque::new);
    private static final class Application { final Packet<?> packet; final WandPublicationRecord record; Application(Packet<?> packet, WandPublicationRecord record) { this.packet = packet; this.record = record; } }

    /**
     * The record is taken before vanilla runs so wrote, invoked during vanilla's slot writes, can
     * peek it; the finally pop keeps the stack balanced if vanilla throws, and nested applications
     * leave the innermost on top.
     */
    public static void apply(Packet<?> packet, NetHandlerPlayClient handler, Runnable vanilla) {
        Session current = session;
        WandPublicationRecord record = current == null || current.handler != handler ? null : current.receiver.take(packet);
        Application application = new Application(packet, record);
        APPLYING.get().push(application);
        try { vanilla.run(); } finally { APPLYING.get().pop(); }
    }

    /**
     * Only bindings for the written slot of the same player react: a changed world, a different
     * client player or a moved main-hand slot retires; rewriting the same stack object keeps the
     * binding while the identity still accepts it; a new object keeps it only if publish succeeds.
     */
    public static void wrote(InventoryPlayer inventory, int index, ItemStack previous, ItemStack installed) {
        for (int handIndex = 0; handIndex < bindings.length; handIndex++) {
            Binding bound = bindings[handIndex];
            if (bound != null && bound.player.get() == inventory.field_70458_d && bound.slot == index) {
                if (bound.world.get() != inventory.field_70458_d.field_70170_p || Minecraft.func_71410_x().field_71439_g != inventory.field_70458_d || (handIndex == 0 && bound.slot != inventory.field_70461_c)) retire(handIndex);
                else if (previous == installed) {
                    if (!bound.identity.valid(installed)) retire(handIndex);
                } else {
                    // A replaced stack keeps the binding only if the packet being applied published it.
                    Application apply = APPLYING.get().peek();
                    boolean transferred = false;
                    if (apply != null && apply.record != null && session != null && session.epoch.equals(apply.record.epoch)) {
                        for (WandPublicationRecord.Entry entry : apply.record.entries()) {
            // A single-slot packet supplies its one stack; any other packet is treated as a window
            // packet and indexed by the entry's window slot.
            ItemStack actualPacketStack = apply.packet instanceof SPacketSetSlot ? ((SPacketSetSlot) apply.packet).func_149174_e() : ((SPacketWindowItems) apply.packet).func_148910_d().get(entry.windowSlot);
                        // The == check requires the installed stack to be the very object the
                        // packet carried, not an equal copy; when several entries match, the last
                        // publish result wins.
                        if (entry.inventorySlot == index && actualPacketStack == installed && ClientParticipantUseGuard.correlatePublication(apply.record, entry, bound.identity)) transferred = bound.identity.publish(previous, installed, entry.generation);
                    }
                    }
                    if (!transferred) retire(handIndex);
                }
            }
        }
    }

    /**
     * One per network handler; the epoch ties records to this connection and is handed to the
     * receiver at construction.
     */
    private static final class Session {
        final NetHandlerPlayClient handler;
        final UUID epoch;
        final AtomicBoolean faultNotified = new AtomicBoolean();
        final WandPublicationReceiver<Packet<?>> receiver = new WandPublicationReceiver<>();
        Session(NetHandlerPlayClient handler, UUID epoch) { this.handler = handler; this.epoch = epoch; receiver.capability(epoch); }
    }

    /**
     * Weak references let a dropped player or world be collected; a collected referent reads as
     * null and fails the identity comparisons in owns, tick and wrote.
     */
    private static final class Binding { final WeakReference<EntityPlayer> player; final WeakReference<Object> world; final int slot; final WandBinding identity; Binding(EntityPlayer player, int slot, WandBinding identity) { this.player = new WeakReference<>(player); this.world = new WeakReference<>(player.field_70170_p); this.slot = slot; this.identity = identity; } }
}
