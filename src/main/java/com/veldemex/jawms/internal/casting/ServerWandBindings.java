/*
 * Tracks, per server player, which stack object in each hand is bound as a wand, and tags outgoing
 * inventory packets with publication records that name those bindings. bind creates or refreshes a
 * hand's binding and starts inventory watching. tick runs at the start of most operations and is
 * also called by WandInventoryMutations; it retires any binding whose player, world, selected slot
 * or stack no longer matches. Callers capture a Source while the stack is still live, and send
 * rechecks each Source before sending the packet alone or pairing it with a record under a fresh
 * serial. A thread-local stack of copy scopes lets a Source follow a copy of its stack between
 * matching beginCopies and endCopies calls.
 */
package com.veldemex.jawms.internal.casting;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;
import net.minecraft.util.EnumHand;

public final class ServerWandBindings {
    /**
     * One identity map per open copy scope, newest at the head. Keys are copied stacks compared by
     * reference, so two equal copies never share an entry.
     */
    private static final ThreadLocal<Deque<Map<ItemStack, Source>>> COPIES =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Held weakly and replaced by bind when a different player object arrives. Once the reference
     * is cleared, tick retires every binding.
     */
    private WeakReference<EntityPlayerMP> player;
    private final UUID epoch;
    /**
     * Indexed by EnumHand ordinal; a null entry means that hand has no live binding.
     */
    private final Binding[] bindings = new Binding[2];
    /**
     * Both counters start at 0 and hand out 1, 2, 3 and so on, so a generation or serial is never
     * 0 and is never reused within this object.
     */
    private long generations;
    private long publications;

    ServerWandBindings(EntityPlayerMP player, UUID epoch) {
        this.player = new WeakReference<>(player);
        this.epoch = epoch;
    }

    /**
     * Always returns a generation, even when nothing gets bound. If the hand does not hold this
     * exact stack object, or func_190926_b is true, a fresh generation is used up and returned
     * that no binding carries, so a later valid check with it fails. An existing binding for the
     * hand keeps its generation; only its intent and use are replaced.
     */
    long bind(EntityPlayerMP actual, EnumHand hand, ItemStack stack, long intent, long use) {
        // A different player object means the old bindings describe another entity. They are
        // dropped without retire markers, and the old inventory is unwatched.
        if (player.get() != actual) {
            clear();
            player = new WeakReference<>(actual);
        }
        // Stale bindings are retired first, so a binding for a moved or changed stack is replaced
        // below rather than refreshed.
        tick();
        int handIndex = hand.ordinal();
        // Slot 40 stands for the off hand here and in every other slot comparison in this class.
        int slot = hand == EnumHand.MAIN_HAND
                ? actual.field_71071_by.field_70461_c
                : 40;
        if (actual.func_184586_b(hand) != stack || stack.func_190926_b()) return nextGeneration();
        Binding binding = bindings[handIndex];
        if (binding == null) {
            binding = new Binding(new WandBinding(stack, nextGeneration()),
                    slot, actual.field_70170_p);
            bindings[handIndex] = binding;
        }
        binding.intent = intent;
        binding.use = use;
        WandInventoryMutations.watch(actual.field_71071_by);
        return binding.identity.generation();
    }

    /**
     * Ticks first, so a binding that went stale since the last check fails here. A mismatching
     * stack also retires the binding for good through WandBinding.valid.
     */
    boolean valid(EnumHand hand, ItemStack stack, long generation) {
        tick();
        Binding binding = bindings[hand.ordinal()];
        return binding != null
                && binding.identity.generation() == generation
                && binding.identity.valid(stack);
    }

    /**
     * A binding is retired when the player is gone, or the player's world differs from the one
     * recorded at bind time. It is also retired when the main hand's selected index has moved off
     * the bound slot, or the stack now in the bound slot fails identity.valid.
     */
    void tick() {
        EntityPlayerMP current = player.get();
        for (int index = 0; index < bindings.length; index++) {
            Binding binding = bindings[index];
            if (binding != null && (current == null
                    || binding.world.get() != current.field_70170_p
                    || index == EnumHand.MAIN_HAND.ordinal()
                    && current.field_71071_by.field_70461_c != binding.slot
                    || !binding.identity.valid(current.field_71071_by.func_70301_a(binding.slot)))) retire(index);
        }
    }

    /**
     * Unlike clear, this sends a retire marker for each binding that carried a positive intent and
     * use.
     */
    void retireAll() { for (int i = 0; i < bindings.length; i++) retire(i); }

    /**
     * Drops all bindings without any retire marker; their identities are still retired.
     */
    void clear() {
        EntityPlayerMP current = player.get();
        if (current != null) WandInventoryMutations.unwatch(current.field_71071_by);
        for (int i = 0; i < bindings.length; i++) {
            if (bindings[i] != null) bindings[i].identity.retire();
            bindings[i] = null;
        }
    }

    /**
     * The entry is nulled first so the both-hands-empty test below sees it gone. A RETIRE record,
     * with window slot -1, goes out on its own only when intent and use are both above zero.
     * Watching stops once neither hand holds a binding.
     */
    private void retire(int hand) {
        Binding binding = bindings[hand];
        if (binding == null) return;
        bindings[hand] = null;
        binding.identity.retire();
        EntityPlayerMP current = player.get();
        if (current != null && binding.intent > 0L && binding.use > 0L) {
            current.field_71135_a.func_147359_a(WandPublicationPair.marker(new WandPublicationRecord(
                    epoch, nextPublication(), WandPublicationRecord.RETIRE, -1,
                    new WandPublicationRecord.Entry(binding.slot, -1,
                            binding.identity.generation(), binding.intent, binding.use))));
        }
        if (current != null && bindings[0] == null && bindings[1] == null) {
            WandInventoryMutations.unwatch(current.field_71071_by);
        }
    }

    /**
     * Throws instead of wrapping, so a serial can never repeat or fall back below one a receiver
     * has already passed.
     */
    private long nextPublication() {
        if (publications == Long.MAX_VALUE) {
            throw new IllegalStateException("Publication sequence exhausted");
        }
        return ++publications;
    }

    private long nextGeneration() {
        if (generations == Long.MAX_VALUE) {
            throw new IllegalStateException("Wand generation exhausted");
        }
        return ++generations;
    }

    /**
     * Returns a Source only if all of these hold: the inventory belongs to the current player, the
     * slot still holds original as the same object, a binding sits on that slot whose identity is
     * valid for original, and snapshot still matches original by value. The Source stores the
     * binding's current generation, intent and use.
     */
    Source witness(InventoryPlayer inventory, int slot, ItemStack original, ItemStack snapshot) {
        EntityPlayerMP current = player.get();
        tick();
        if (current == null || current.field_71071_by != inventory || inventory.func_70301_a(slot) != original) {
            return null;
        }
        for (Binding binding : bindings) {
            if (binding != null && binding.slot == slot
                    && binding.identity.valid(original)
                    && WandBinding.semanticEquals(original, snapshot)) {
                return new Source(this, binding, original, snapshot);
            }
        }
        return null;
    }

    /**
     * Rechecks a captured Source at send time. The owner and world must be unchanged, and the
     * binding must still be the current one for its hand, compared by reference, so a newer
     * binding fails. The main hand must still be selected, the slot must still hold the original
     * object, and the snapshot must still match it by value.
     */
    private boolean valid(Source source) {
        EntityPlayerMP current = player.get();
        if (current == null || source.owner != this || source.binding.world.get() != current.field_70170_p) {
            return false;
        }
        Binding binding = source.binding;
        int handIndex = binding.slot == 40 ? EnumHand.OFF_HAND.ordinal() : EnumHand.MAIN_HAND.ordinal();
        return bindings[handIndex] == binding
                && (handIndex != EnumHand.MAIN_HAND.ordinal() || current.field_71071_by.field_70461_c == binding.slot)
                && current.field_71071_by.func_70301_a(binding.slot) == source.original
                && binding.identity.valid(source.original)
                && WandBinding.semanticEquals(source.original, source.snapshot);
    }

    /**
     * sources and windowSlots are parallel arrays, and null or stale sources are skipped. With no
     * surviving entry the packet goes out alone; otherwise one record carrying every entry is
     * paired with it under the next serial. If the player is gone, nothing is sent.
     */
    void send(Packet<?> packet, int kind, int window, Source[] sources, int[] windowSlots) {
        EntityPlayerMP current = player.get();
        List<WandPublicationRecord.Entry> entries = new ArrayList<>(2);
        for (int i = 0; i < sources.length; i++) {
            Source source = sources[i];
            if (source == null || !valid(source)) continue;
            Binding binding = source.binding;
            entries.add(new WandPublicationRecord.Entry(binding.slot, windowSlots[i], source.generation,
                    source.intent, source.use));
        }
        if (current == null) return;
        // Any retire markers this tick sends draw their serials before the pair's serial, so they
        // reach the receiver first.
        tick();
        if (entries.isEmpty()) {
            current.field_71135_a.func_147359_a(packet);
        } else {
            current.field_71135_a.func_147359_a(new WandPublicationPair(new WandPublicationRecord(
                    epoch, nextPublication(), kind, window, entries.toArray(new WandPublicationRecord.Entry[0])),
                    packet));
        }
    }

    /**
     * Each beginCopies needs a matching endCopies on the same thread; endCopies on an empty stack
     * throws from ArrayDeque.pop.
     */
    public static void beginCopies() { COPIES.get().push(new IdentityHashMap<>()); }
    public static void endCopies() { COPIES.get().pop().clear(); }

    /**
     * Returns null outside any copy scope, or when the slot's inventory is not an InventoryPlayer
     * owned by a server player. Otherwise original is witnessed against itself, so it only has to
     * be the bound stack in its slot.
     */
    public static Source beforeCopy(Slot slot, ItemStack original) {
        if (COPIES.get().isEmpty() || !(slot.field_75224_c instanceof InventoryPlayer)
                || !(((InventoryPlayer) slot.field_75224_c).field_70458_d instanceof EntityPlayerMP)) return null;
        InventoryPlayer inventory = (InventoryPlayer) slot.field_75224_c;
        ServerWandBindings owner = ParticipantUseService.wands((EntityPlayerMP) inventory.field_70458_d);
        return owner == null ? null : owner.witness(inventory, slot.getSlotIndex(), original, original);
    }

    /**
     * The copy is recorded in the innermost open scope only if the source still checks out and the
     * copy matches the original by value. The new Source keeps the original stack and the captured
     * generation, intent and use.
     */
    public static void copied(Source before, ItemStack snapshot) {
        if (before == null || COPIES.get().isEmpty() || !before.owner.valid(before)
                || !WandBinding.semanticEquals(before.original, snapshot)) return;
        COPIES.get().peek().put(snapshot, new Source(before, snapshot));
    }

    /**
     * Scopes are searched from newest to oldest and the first hit is returned, so an inner scope
     * shadows an outer one for the same stack object.
     */
    public static Source copiedSource(ItemStack snapshot) {
        for (Map<ItemStack, Source> scope : COPIES.get()) {
            Source source = scope.get(snapshot);
            if (source != null) return source;
        }
        return null;
    }

    /**
     * windowSlot indexes the container's slot list. Returns null when it is out of range, when the
     * slot is not backed by the player's own inventory, or when the slot does not hold live as the
     * same object.
     */
    public static Source liveSource(EntityPlayerMP player, Container container, int windowSlot, ItemStack live) {
        if (windowSlot < 0 || windowSlot >= container.field_75151_b.size()) return null;
        Slot slot = container.func_75139_a(windowSlot);
        if (slot.field_75224_c != player.field_71071_by || slot.func_75211_c() != live) return null;
        return directSource(player.field_71071_by, slot.getSlotIndex(), live);
    }

    public static Source directSource(InventoryPlayer inventory, int slot, ItemStack live) {
        if (!(inventory.field_70458_d instanceof EntityPlayerMP)) return null;
        ServerWandBindings owner = ParticipantUseService.wands((EntityPlayerMP) inventory.field_70458_d);
        return owner == null ? null : owner.witness(inventory, slot, live, live);
    }

    /**
     * Falls back to a plain send when the player has no bindings owner, there is no source, or the
     * source was captured by another owner.
     */
    public static void sendSlot(EntityPlayerMP player, int window, int windowSlot, Source source, Packet<?> packet) {
        ServerWandBindings owner = ParticipantUseService.wands(player);
        if (owner == null || source == null || source.owner != owner) player.field_71135_a.func_147359_a(packet);
        else owner.send(packet, WandPublicationRecord.SLOT, window, new Source[]{source}, new int[]{windowSlot});
    }

    /**
     * Uses window -2, and the binding's own inventory slot as the window slot.
     */
    public static void sendDirect(EntityPlayerMP player, Source source, Packet<?> packet) {
        sendSlot(player, -2, source == null ? 0 : source.binding.slot, source, packet);
    }

    /**
     * sources[i] is taken to sit at window slot i.
     */
    public static void sendWindow(EntityPlayerMP player, int window, Source[] sources, Packet<?> packet) {
        ServerWandBindings owner = ParticipantUseService.wands(player);
        if (owner == null) {
            player.field_71135_a.func_147359_a(packet);
            return;
        }
        int[] slots = new int[sources.length];
        for (int i = 0; i < slots.length; i++) slots[i] = i;
        owner.send(packet, WandPublicationRecord.WINDOW, window, sources, slots);
    }

    /**
     * Fixed record of a bound stack, captured at witness or copy time. send uses its stored
     * generation, intent and use, not the binding's later values.
     */
    public static final class Source {
        private final ServerWandBindings owner;
        private final Binding binding;
        private final ItemStack original;
        private final ItemStack snapshot;
        private final long generation;
        private final long intent;
        private final long use;
        private Source(ServerWandBindings owner, Binding binding, ItemStack original, ItemStack snapshot) {
            this.owner = owner;
            this.binding = binding;
            this.original = original;
            this.snapshot = snapshot;
            this.generation = binding.identity.generation();
            this.intent = binding.intent;
            this.use = binding.use;
        }

        private Source(Source before, ItemStack snapshot) {
            this.owner = before.owner;
            this.binding = before.binding;
            this.original = before.original;
            this.snapshot = snapshot;
            this.generation = before.generation;
            this.intent = before.intent;
            this.use = before.use;
        }
    }

    /**
     * world is held weakly and compared by reference in tick. intent and use are overwritten by
     * each bind for the same hand.
     */
    private static final class Binding {
        final WandBinding identity;
        final int slot;
        final WeakReference<Object> world;
        long intent;
        long use;
        Binding(WandBinding identity, int slot, Object world) {
            this.identity = identity;
            this.slot = slot;
            this.world = new WeakReference<>(world);
        }
    }
}
