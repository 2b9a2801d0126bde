/*
 * Coordinates continuous wand casting with the server from the client side. Use input announces an
 * intent and records the input context as an Origin, and releasing the key sends a release. While
 * a continuous spell finishes, begin, defer, cooldown and end capture its operations into a
 * pending Frame on the capturing thread. The server's Close message makes the state ready, and
 * resolve then replays or discards those operations. The call order is capability first, then
 * input and started, then release, then the begin/end capture, then close. All of it shares static
 * state that is wiped by clear() whenever the connection changes or disconnects.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.internal.casting.CastCostContextManager;
import com.veldemex.jawms.internal.casting.CastingDiagnostics;
import com.veldemex.jawms.internal.casting.ClientUseState;
import com.veldemex.jawms.internal.casting.FinishContinuation;
import com.veldemex.jawms.internal.casting.ParticipantUseMessages;
import com.veldemex.jawms.internal.casting.WandBinding;
import com.veldemex.jawms.internal.casting.WandPublicationRecord;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.mana.ManaNetwork;

import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Client-side guard for continuous wand use.
 *
 * <p>Announces use intents and releases to the server, and holds the operations
 * captured while a continuous spell finishes until the server's close message
 * permits or suppresses them.
 */
public final class ClientParticipantUseGuard {
    /**
     * Replaced wholesale by clear(); a Frame keeps the instance it was created under, so a
     * replaced state marks that frame as stale.
     */
    private static ClientUseState state = new ClientUseState();
    /**
     * Handler that delivered the last capability message; close messages from any other handler
     * are ignored.
     */
    private static NetHandlerPlayClient connection;
    /**
     * Frame captured by begin and consumed by resolve, or discarded with resolve(false) when its
     * context is lost.
     */
    private static Frame pending;
    /**
     * Input context recorded when an intent is announced; finishes, closes and argument updates
     * are checked against it via matches.
     */
    private static Origin origin;
    /**
     * Volatile so any thread can compare itself to it; only this thread's defer and cooldown calls
     * are captured.
     */
    private static volatile Thread captureOwner;
    /**
     * Last sample used to compute elapsed time for state.elapse; 0 means no prior sample, so the
     * next tick counts zero.
     */
    private static long lastNanos;
    /**
     * Last intent, hand and spell actually sent, so repeated input for the same use does not
     * resend an Intent message.
     */
    private static long announced;
    private static EnumHand announcedHand;
    private static ResourceLocation announcedSpell;
    /**
     * Diagnostic log budget, capped at 128 events and reset for each new intent.
     */
    private static int traces;

    public static void capability(ParticipantUseMessages.Capability message, Object handler) {
        // Only messages from the live client connection are honoured; a different handler than
        // before first wipes all prior state.
        if (handler != Minecraft.func_71410_x().func_147114_u()) {
            return;
        }
        if (connection != handler) {
            clear();
        }
        connection = (NetHandlerPlayClient) handler;
        state.capability(message.epoch());
        ClientWandPublications.capability(connection, state.epoch());
        trace("capability");
    }

    /**
     * Returns false to reject the use; it returns true untouched when the protocol is off, the
     * held item is not a wand, or the spell is not continuous.
     */
    public static boolean input(EntityPlayer player, EnumHand hand) {
        if (!state.enabled()) {
            return true;
        }
        if (state.blocked()) {
            state.rejectInput();
            trace("input_rejected");
            return false;
        }
        ItemStack stack = player.func_184586_b(hand);
        if (!(stack.func_77973_b() instanceof ItemWand)) {
            return true;
        }
        Spell spell = WandHelper.getCurrentSpell(stack);
        if (!spell.isContinuous) {
            return true;
        }
        // While a bound use has not been released, input from any other player, stack, hand or
        // spell is rejected.
        if (state.bound() && state.unreleased()
                && origin != null && !origin.matches(player, stack, hand, spell)) {
            state.rejectInput();
            return false;
        }
        long intent = state.input(hand, spell.getRegistryName());
        // An intent of 0 means the state refused this input, so the use is blocked and nothing is
        // sent.
        if (intent == 0L) {
            return false;
        }
        // The origin and its binding are kept when the same bound intent repeats, and rebuilt on a
        // new intent or while unbound.
        if (announced != intent || !state.bound()) {
            origin = new Origin(player, stack, hand, spell);
        }
        // Sends only on a change; for example, if state.input keeps returning the same intent with
        // the same hand and spell each tick, no second message goes out.
        if (announced != intent || announcedHand != hand
                || !spell.getRegistryName().equals(announcedSpell)) {
            if (announced != intent) {
                traces = 0;
            }
            ManaNetwork.participantIntent(new ParticipantUseMessages.Intent(state.epoch(),
                    intent, hand, spell.getRegistryName()));
            announced = intent;
            announcedHand = hand;
            announcedSpell = spell.getRegistryName();
            trace("intent_sent");
        }
        return true;
    }

    public static void started(EntityPlayer player, EnumHand hand) {
        // Binds only when the player is actively using that exact hand and the held wand still
        // matches the recorded origin.
        if (state.enabled() && origin != null && player.func_184587_cr()
                && player.func_184600_cs() == hand
                && origin.matches(player, player.func_184586_b(hand), hand, WandHelper.getCurrentSpell(player.func_184586_b(hand)))) {
            state.bind(hand, origin.spell.getRegistryName());
        }
    }

    public static void release() {
        // Releases only on the live connection. The timer restarts at the moment the state first
        // becomes pending, so the confirmation timeout counts from the release.
        if (state.enabled() && connection == Minecraft.func_71410_x().func_147114_u()) {
            boolean wasPending = state.pending();
            long intent = state.release();
            if (!wasPending && state.pending()) {
                lastNanos = System.nanoTime();
            }
            if (intent != 0L) {
                ManaNetwork.participantRelease(new ParticipantUseMessages.Release(state.epoch(), intent));
                trace("release_sent");
            }
        }
    }

    public static boolean blocked() {
        return state.enabled() && state.blocked();
    }

    public static boolean suppressed(EnumHand hand, ResourceLocation spell) {
        return state.enabled() && state.suppresses(hand, spell);
    }

    public static FinishContinuation.Capture begin(EntityPlayer player,
            ItemStack stack, EnumHand hand, Spell spell) {
        // LEGACY leaves non-protocol or non-continuous finishes alone. SUPPRESSED blocks the
        // finish when capture is refused, when a close already denied it, or when the context no
        // longer matches. CAPTURED opens a frame owned by the current thread.
        if (!state.enabled() || !spell.isContinuous) {
            return FinishContinuation.Capture.LEGACY;
        }
        boolean wasPending = state.pending();
        if (!state.capture(hand, spell.getRegistryName())) {
            return FinishContinuation.Capture.SUPPRESSED;
        }
        if (!wasPending) {
            lastNanos = System.nanoTime();
        }
        // The close arrived before the finish and did not permit it, so the state is resolved now
        // and nothing is captured.
        if (state.ready() && !state.finishPermitted()) {
            resolve();
            return FinishContinuation.Capture.SUPPRESSED;
        }
        if (origin == null || !origin.matches(player, stack, hand, spell)) {
            origin = null;
            fault("released finish no longer owns its original input context");
            resolve();
            return FinishContinuation.Capture.SUPPRESSED;
        }
        // The frame reuses the origin's binding, so replayed operations target the same wand
        // binding that the intent was announced for.
        pending = new Frame(player, stack, hand, spell, origin.binding);
        captureOwner = Thread.currentThread();
        trace("finish_captured");
        return FinishContinuation.Capture.CAPTURED;
    }

    public static boolean capturing() {
        return captureOwner == Thread.currentThread();
    }

    private static Frame capture() {
        return capturing() ? pending : null;
    }

    /**
     * Returns true whenever this thread is capturing, which tells the caller not to run the action
     * itself; it is stored only if a frame exists.
     */
    public static boolean defer(Runnable action) {
        if (!capturing()) {
            return false;
        }
        Frame frame = capture();
        if (frame != null) {
            frame.continuation.capture(action);
        }
        return true;
    }

    /**
     * Stored for the deferred cooldown computation below, so a later call overwrites an earlier
     * one.
     */
    public static void baseCooldown(int value) {
        Frame frame = capture();
        if (frame != null) {
            frame.baseCooldown = value;
        }
    }

    /**
     * The cooldown is computed at replay time from the stored base times the cooldown_upgrade
     * modifier, truncated: a base of 20 with a modifier of 0.75 gives 15, applied to the binding's
     * representative stack.
     */
    public static boolean cooldown(int fallback, SpellModifiers modifiers,
            BiConsumer<ItemStack, Integer> operation) {
        if (!capturing()) {
            return false;
        }
        Frame frame = capture();
        if (frame != null) {
            frame.continuation.capture(() -> operation.accept(
                    frame.binding.representative(),
                    (int) (frame.baseCooldown * modifiers.get(WizardryItems.cooldown_upgrade))));
        }
        return true;
    }

    public static void end(boolean completed) {
        if (!capturing()) {
            return;
        }
        // Ownership is cleared before resolve, because resolve does nothing while capturing() is
        // true.
        captureOwner = null;
        if (!completed && pending != null) {
            pending.continuation.resolve(false);
            pending = null;
            origin = null;
            fault("original release failed during finish capture; captured operations discarded");
        }
        resolve();
    }

    public static void close(ParticipantUseMessages.Close message, Object handler) {
        // Requires the message to come from both the adopted handler and the live one, and lets
        // the state decide whether the message is acceptable.
        if (handler != connection || handler != Minecraft.func_71410_x().func_147114_u()
                || !state.accept(message)) {
            return;
        }
        // An invalidated close retires the binding outright; any other close must let the binding
        // adopt the server's generation or it is retired as well.
        if (origin != null && message.cause() == ParticipantUseMessages.CloseCause.INVALIDATED) {
            origin.binding.retire();
        } else if (origin != null && !origin.binding.adopt(message.generation())) {
            origin.binding.retire();
            fault("normal close does not own its original wand generation");
        }
        trace("close_" + message.cause());
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        // For every cause except a normal finish, if the origin still matches the held wand, the
        // cost and payment contexts for that hand are cleared and active use of that hand is
        // stopped.
        if (message.cause() != ParticipantUseMessages.CloseCause.NORMAL_FINISH
                && player != null && origin != null
                && origin.matches(player, player.func_184586_b(message.hand()), message.hand(),
                WandHelper.getCurrentSpell(player.func_184586_b(message.hand())))) {
            CastCostContextManager.clear(player, message.hand());
            CastPaymentContextManager.clear(player, message.hand());
            if (player.func_184587_cr() && player.func_184600_cs() == message.hand()) {
                player.func_184602_cy();
            }
        }
        // A normal finish keeps the origin so the pending frame can still be resolved; resolve
        // clears it afterwards.
        if (message.cause() != ParticipantUseMessages.CloseCause.NORMAL_FINISH) {
            origin = null;
        }
        resolve();
    }

    private static void resolve() {
        // Waits until no capture is in progress and the state reports ready, so replay happens
        // exactly once after both the close and the end of capture.
        if (capturing() || !state.ready()) {
            return;
        }
        Frame frame = pending;
        boolean permitted = state.finishPermitted();
        if (frame != null) {
            frame.use = state.use();
        }
        // Shared state is reset before the continuation runs, so a callback that throws cannot
        // leave a stale frame or origin behind.
        pending = null;
        origin = null;
        state.resolved();
        trace(permitted ? "normal_permission_consumed" : "finish_suppressed");
        if (frame == null) {
            return;
        }
        try {
            if (frame.continuation.resolve(permitted)
                    == FinishContinuation.Result.CANCELLED) {
                fault("original finish context replaced");
            }
        } catch (RuntimeException fault) {
            JustAnotherWizardryManaSystemMod.LOGGER.warn(
                    "Client continuous finish callback failed after close.", fault);
        }
    }

    private static void fault(String reason) {
        JustAnotherWizardryManaSystemMod.LOGGER.warn(
                "Client continuous close: {}. No finish was replayed.", reason);
    }

    public static boolean correlatePublication(WandPublicationRecord record,
            WandPublicationRecord.Entry entry, WandBinding binding) {
        // Refuses publications when the protocol is off or faulted, when the epoch differs, or
        // when the binding is retired.
        if (!state.enabled() || state.faulted() || !state.epoch().equals(record.epoch)
                || binding.retired()) {
            return false;
        }
        // A binding with a generation matches by generation alone; an ungenerated binding can only
        // be the origin's binding for the current intent, and the state associates the published
        // use with it.
        if (binding.generation() != 0L) {
            return binding.generation() == entry.generation;
        }
        return origin != null && origin.binding == binding && entry.intent == state.intent()
                && state.associateUse(record.epoch, entry.intent, entry.use);
    }

    public static void protocolFault(String reason) {
        // Discards the pending operations and faults the publication state as well, so nothing
        // replays until a reconnect rebuilds everything.
        state.protocolFault();
        if (pending != null) {
            pending.continuation.resolve(false);
        }
        pending = null;
        origin = null;
        ClientWandPublications.faultState();
        fault(reason);
    }

    public static void contextRetired() {
        // Only the pending frame is dropped here; the origin stays so the later close can still be
        // matched.
        if (pending != null && !pending.valid()) {
            pending.continuation.resolve(false);
            pending = null;
            fault("original wand binding retired; awaiting its authoritative close");
        }
    }

    public static void observeArgument(EntityPlayer player, ItemStack stack) {
        // Records the stack as the active argument only when it is the binding's representative
        // and still matches, which lets matches accept that stack identity later.
        if (origin != null && origin.player == player
                && origin.binding.representative() == stack
                && origin.matches(player, stack, origin.hand, origin.spell)) {
            origin.activeArgument = stack;
        }
    }

    private static void trace(String event) {
        // Counts only while diagnostics are enabled, so the budget is not spent when logging is
        // off.
        if (CastingDiagnostics.isEnabled() && traces++ < 128) {
            JustAnotherWizardryManaSystemMod.LOGGER.info(
                    "JAWMS client use: event={} epoch={} intent={} use={} pending={} blocked={} thread={}",
                    event, state.epoch(), state.intent(), state.use(),
                    state.pending(), state.blocked(), Thread.currentThread().getName());
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase and only while the protocol is enabled.
        if (event.phase != TickEvent.Phase.END || !state.enabled()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // A changed or missing connection invalidates everything without waiting for a disconnect
        // event.
        if (connection != mc.func_147114_u()) {
            clear();
            return;
        }
        ClientWandPublications.tick();
        // A new player entity or world means the origin cannot be finished; its operations are
        // discarded while the state still waits for the server's close or the timeout.
        if (origin != null
                && (mc.field_71439_g != origin.player
                || origin.player.field_70170_p != origin.world)) {
            if (pending != null) {
                pending.continuation.resolve(false);
                pending = null;
            }
            origin = null;
            fault("original player/world retired; awaiting its close or timeout");
        }
        // Use key no longer held: treat as a release.
        if (!mc.field_71474_y.field_74313_G.func_151470_d()) {
            release();
        }
        long now = System.nanoTime();
        // The first sample after a reset counts zero; each later tick adds the real gap between
        // samples.
        long elapsed = lastNanos == 0L ? 0L : now - lastNanos;
        lastNanos = now;
        if (pending != null && !pending.valid()) {
            pending.continuation.resolve(false);
            pending = null;
            origin = null;
            fault("original finish context cancelled; awaiting close or timeout");
        }
        // Time does not count toward the confirmation timeout while the game is paused.
        if (!mc.func_147113_T() && state.elapse(elapsed)) {
            protocolFault("confirmation timed out; reconnect required");
        }
        resolve();
    }

    @SubscribeEvent
    public void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        NetHandlerPlayClient old = connection;
        // Reacts only to the disconnect of the adopted connection's network manager.
        if (old == null || event.getManager() != old.func_147298_b()) {
            return;
        }
        // The clear is scheduled on the client thread and runs only if the connection is still the
        // same, so a newer connection made in the meantime survives.
        Minecraft.func_71410_x().func_152344_a(() -> {
            if (connection == old) {
                clear();
            }
        });
    }

    private static void clear() {
        // Pending operations are resolved as not permitted before the state they belong to is
        // replaced.
        if (pending != null) {
            pending.continuation.resolve(false);
        }
        state = new ClientUseState();
        connection = null;
        pending = null;
        origin = null;
        captureOwner = null;
        lastNanos = 0L;
        announced = 0L;
        announcedHand = null;
        announcedSpell = null;
        traces = 0;
        ClientWandPublications.clear();
    }

    /**
     * Input context of the current intent, holding object identities so that matching can tell a
     * fresh context from the original one.
     */
    private static final class Origin {
        final EntityPlayer player;
        final Object world;
        final WandBinding binding;
        ItemStack activeArgument;
        final EnumHand hand;
        final Spell spell;

        Origin(EntityPlayer player, ItemStack stack, EnumHand hand, Spell spell) {
            this.player = player;
            this.world = player.field_70170_p;
            this.binding = ClientWandPublications.binding(player, hand);
            this.activeArgument = stack;
            this.hand = hand;
            this.spell = spell;
        }

        /**
         * Requires identical player, world, hand and spell objects, ownership of the binding, and
         * a stack that is either the representative or the last observed argument and semantically
         * equal to the representative.
         */
        boolean matches(EntityPlayer player, ItemStack stack, EnumHand hand, Spell spell) {
            return this.player == player && world == player.field_70170_p
                    && this.hand == hand && this.spell == spell
                    && ClientWandPublications.owns(player, hand, binding)
                    && (stack == binding.representative() || stack == activeArgument)
                    && WandBinding.semanticEquals(stack, binding.representative());
        }
    }

    private static final class Frame {
        /**
         * Captured at construction, so the frame is tied to the state, intent and use that were
         * current when begin ran.
         */
        final ClientUseState owner = state;
        final long intent = state.intent();
        /**
         * Overwritten in resolve with the state's final use just before the continuation runs.
         */
        long use = state.use();
        final int slot;
        final EntityPlayer player;
        final Object world;
        final ItemStack stack;
        final ItemStack snapshot;
        final WandBinding binding;
        final EnumHand hand;
        final Spell spell;
        final FinishContinuation continuation;
        int baseCooldown;

        Frame(EntityPlayer player, ItemStack stack, EnumHand hand,
                Spell spell, WandBinding binding) {
            this.player = player;
            this.world = player.field_70170_p;
            this.stack = stack;
            this.snapshot = stack.func_77946_l();
            this.hand = hand;
            this.spell = spell;
            // Uses the selected hotbar index for the main hand and the fixed index 40 otherwise.
            this.slot = hand == EnumHand.MAIN_HAND ? player.field_71071_by.field_70461_c : 40;
            this.binding = binding;
            this.continuation = new FinishContinuation(this::valid, this::ownsContext);
        }

        boolean valid() {
            return ownsContext();
        }

        boolean ownsContext() {
            // The frame stops owning its context once clear replaces the state, the state disowns
            // this intent and use, the player or world changes, the binding is lost, or the wand's
            // current spell changes.
            return state == owner && owner.ownsFinish(intent, use)
                    && Minecraft.func_71410_x().field_71439_g == player
                    && player.field_70170_p == world
                    && ClientWandPublications.owns(player, hand, binding)
                    && WandHelper.getCurrentSpell(binding.representative()) == spell;
        }
    }
}
