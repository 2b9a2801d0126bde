/*
 * Tracks continuous spell uses on the server for each connection, matching numbered intent and
 * release messages (kept in ParticipantUseState) with the physical item use that started a cast
 * and with nested cast scopes held on per-thread stacks. login creates a Connection, and remove or
 * clear drops it. enterOrigin/exitOrigin and enterCast/exitCast must be called in nested pairs on
 * the same thread. A release runs as beginRelease, then permitsFinish, finishedBody and endFinish,
 * then endRelease. Every path that ends a use goes through close, which marks the state, emits
 * diagnostics, clears cost and payment contexts and sends a Close message.
 */
package com.veldemex.jawms.internal.casting;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.mana.ManaNetwork;
import com.veldemex.jawms.internal.mana.ManaService;

import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.WandHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentString;

public final class ParticipantUseService {
    /**
     * Keyed by the identity of each player's field_71135_a object rather than by equals, so a new
     * handler object always gets a fresh Connection.
     */
    private static final Map<Object, Connection> CONNECTIONS =
            new IdentityHashMap<>();
    /**
     * Stack of physical-use origins for the calling thread; the innermost entry is the one
     * bindStarted and physicalOrigin read.
     */
    private static final ThreadLocal<Deque<Origin>> ORIGINS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Stack of cast scopes for the calling thread; only a cast entered while it is empty can
     * inherit an origin.
     */
    private static final ThreadLocal<Deque<Scope>> CASTS = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Counter behind networkReceipt; its first value is 1, and receipts are only written to trace
     * logs here.
     */
    private static final AtomicLong RECEIPTS = new AtomicLong();
    /**
     * Prefix of every scope id, regenerated by clear so that ids issued before a clear cannot
     * collide with later ones.
     */
    private static UUID run = UUID.randomUUID();
    /**
     * Last use id handed out by nextUse; ids start at 1 because bind rejects ids of zero or less.
     */
    private static long uses;

    private ParticipantUseService() {
    }

    /**
     * Emits CANCELLED diagnostics for each connection's current use but sends no Close messages;
     * the thread-local removals only reset the calling thread's stacks.
     */
    public static void clear() {
        for (Connection connection : CONNECTIONS.values()) {
            finishDiagnostics(connection.state.current(),
                    ParticipantUseMessages.CloseCause.CANCELLED);
            connection.wands.clear();
        }
        CastingDiagnostics.clear();
        CONNECTIONS.clear();
        ORIGINS.remove();
        CASTS.remove();
        run = UUID.randomUUID();
        uses = 0L;
    }

    public static long networkReceipt() { return RECEIPTS.incrementAndGet(); }

    /**
     * Throws instead of wrapping around, so an id can never return to zero or go negative, which
     * bind would refuse.
     */
    private static synchronized long nextUse() {
        if (uses == Long.MAX_VALUE) {
            throw new IllegalStateException("Use sequence exhausted");
        }
        return ++uses;
    }

    /**
     * Only server players are tracked, and only while the cost registry holds entries; an existing
     * Connection for the same handler is reused, so its epoch stays stable across repeated calls.
     */
    public static void login(EntityPlayer player) {
        if (!(player instanceof EntityPlayerMP) || CastCostRegistry.instance().isEmpty()) {
            return;
        }
        EntityPlayerMP mp = (EntityPlayerMP) player;
        Connection connection = CONNECTIONS.get(mp.field_71135_a);
        if (connection == null) {
            connection = new Connection(mp);
            CONNECTIONS.put(mp.field_71135_a, connection);
        }
        ManaNetwork.participantCapability(mp, connection.state.epoch());
    }

    /**
     * Closes the current use as CANCELLED without reset, since the player is leaving; close
     * ignores a use that is null or already ended.
     */
    public static void remove(EntityPlayer player) {
        Connection connection = player instanceof EntityPlayerMP
                ? CONNECTIONS.remove(((EntityPlayerMP)player).field_71135_a) : null;
        if (connection != null) {
            close(player, connection, connection.state.current(),
                    ParticipantUseMessages.CloseCause.CANCELLED, false);
            connection.wands.clear();
        }
    }

    /**
     * Returns the connection only while its handler's field_147369_b is this exact player object,
     * so a different player instance on the same handler gets null.
     */
    private static Connection connection(EntityPlayer player) {
        if (!(player instanceof EntityPlayerMP)) {
            return null;
        }
        Connection result = CONNECTIONS.get(((EntityPlayerMP)player).field_71135_a);
        return result != null && ((NetHandlerPlayServer) result.handler).field_147369_b == player ? result : null;
    }

    public static ServerWandBindings wands(EntityPlayerMP player) {
        Connection connection = connection(player);
        return connection == null ? null : connection.wands;
    }

    /**
     * Looks the connection up without the player-identity check of connection(), retires every
     * wand binding, and then closes with reset.
     */
    public static void cancelUse(EntityPlayer player) {
        Connection connection = player instanceof EntityPlayerMP
                ? CONNECTIONS.get(((EntityPlayerMP)player).field_71135_a) : null;
        if (connection != null) {
            connection.wands.retireAll();
            close(player, connection, connection.state.current(),
                    ParticipantUseMessages.CloseCause.CANCELLED, true);
        }
    }

    /**
     * The newest intent and current use are captured before state.intent runs, because an accepted
     * newer intent clears the current use; that displaced use's diagnostics are then emitted as
     * CANCELLED.
     */
    public static void intent(EntityPlayerMP player,
            ParticipantUseMessages.Intent message, long receipt) {
        Connection c = connection(player);
        long previous = c == null ? 0L : c.state.newestIntent();
        ParticipantUseState.Use old =
                c == null ? null : c.state.current();
        if (c != null && c.state.intent(message.epoch(),
                message.intent(), message.hand(), message.spell())) {
            if (old != null && old != c.state.current()) {
                finishDiagnostics(old,
                        ParticipantUseMessages.CloseCause.CANCELLED);
            }
            // The trace budget resets only when the sequence grows, e.g. previous 5 and message 6;
            // a repeated intent 5 keeps the old count.
            if (message.intent() > previous) c.traces = 0;
            trace(c, "intent", receipt, c.state.current());
        }
    }

    public static void release(EntityPlayerMP player,
            ParticipantUseMessages.Release message, long receipt) {
        Connection c = connection(player);
        if (c != null && c.state.release(message.epoch(), message.intent())) {
            ParticipantUseState.Use released = c.state.current();
            // After an accepted release, the retry block for that hand and spell is lifted in
            // ManaService.
            if (released != null) {
                ManaService.releaseContinuousCastRetryBlock(player,
                        released.hand, released.spell);
            }
            trace(c, "release", receipt, released);
        }
    }

    public static void enterOrigin(EntityPlayer player, ItemStack stack,
            EnumHand hand, boolean start) {
        // When field_72995_K of the player's world is set, no connection is looked up, so the
        // origin carries none and later binding is skipped.
        Connection c = player.field_70170_p.field_72995_K ? null : connection(player);
        ParticipantUseState.Use use = c == null ? null : c.state.current();
        ORIGINS.get().push(new Origin(player, stack, hand, c, use));
    }

    /**
     * Acts only on the innermost origin, and only when func_184587_cr holds and func_184600_cs is
     * this hand; non-continuous spells are left unbound.
     */
    public static void bindStarted(EntityPlayer player, EnumHand hand) {
        Origin o = ORIGINS.get().peek();
        if (o == null || o.connection == null || !player.func_184587_cr()
                || player.func_184600_cs() != hand) {
            return;
        }
        Spell spell = WandHelper.getCurrentSpell(o.stack);
        if (!spell.isContinuous) {
            return;
        }
        // nextUse is consumed even when bind refuses or returns an existing use, so use ids can
        // have gaps.
        o.use = o.connection.state.bind(hand, spell.getRegistryName(),
                o.stack, nextUse());
        bindWand(player, o.connection, o.use, o.stack);
        trace(o.connection, "vanilla_bind", 0L, o.use);
    }

    /**
     * ArrayDeque.pop throws when the stack is empty, so each call must match an earlier
     * enterOrigin.
     */
    public static void exitOrigin() { ORIGINS.get().pop(); }

    /**
     * The origin is kept only if its player, stack and hand are the very same objects; otherwise
     * the scope is synthetic.
     */
    public static Scope enterCast(EntityPlayer player, ItemStack stack,
            Spell spell, EnumHand hand) {
        Origin origin = CASTS.get().isEmpty() ? ORIGINS.get().peek() : null;
        if (origin != null && (origin.player != player
                || origin.stack != stack || origin.hand != hand)) {
            origin = null;
        }
        // Each scope gets a fresh id first, e.g. run R and counter 12 give "R/use/12".
        Scope scope = new Scope(player, spell, hand, origin,
                run + "/use/" + nextUse());
        if (spell.isContinuous && origin != null
                && origin.connection != null
                && origin.connection.state.matchesOpen(origin.use,
                hand, spell.getRegistryName(), stack)) {
            // A continuous cast on the still-open bound use takes that use's id instead, e.g. use
            // id 7 gives "R/use/7", so repeated casts of one held use share one id, which
            // diagnostics() relies on.
            scope.id = run + "/use/" + origin.use.id;
        }
        CASTS.get().push(scope);
        return scope;
    }

    public static Scope current() {
        return CASTS.get().peek();
    }

    /** A cast running without a matching physical origin. */
    public static boolean syntheticCast() {
        return current() != null && current().origin == null;
    }

    /** Nested casts may only operate on their direct origin. */
    private static Origin physicalOrigin() {
        Scope scope = current();
        // Inside a cast this returns the scope's own origin, which may be null, rather than the
        // top of the origin stack.
        return scope == null ? ORIGINS.get().peek() : scope.origin;
    }

    public static boolean supportedDepth() {
        // Allows up to 16 nested scopes, counting the current one.
        return CASTS.get().size() <= 16;
    }

    public static void exitCast(Scope scope) {
        try {
            // Nothing to close when no cause was recorded (non-continuous, or an outcome that
            // keeps the use open) or when the cast is synthetic.
            if (scope.cause == null || scope.origin == null) return;
            Origin o = scope.origin;
            // A recorded cause with no bound use cannot be sent to the client as a Close, so
            // func_184602_cy is called and the player gets a status message instead.
            if (o.connection == null || o.use == null) {
                scope.player.func_184602_cy();
                scope.player.func_146105_b(new TextComponentString(
                        "Cast stopped: continuous-use correlation unavailable."), true);
                return;
            }
            close(scope.player, o.connection, o.use, scope.cause, true);
        } finally {
            // Popping in finally keeps the stack balanced even if close throws.
            CASTS.get().pop();
        }
    }

    public static boolean retryBlocked(EntityPlayer player) {
        // Client-side worlds never report a block; on the server, close sets the block when a use
        // ends before its intent is released.
        if (player.field_70170_p.field_72995_K) return false;
        Connection c = connection(player);
        return c != null && c.state.retryBlocked();
    }

    public static boolean suppressesFinish(EntityPlayer player,
            EnumHand hand, Spell spell) {
        Connection c = connection(player);
        return c != null && c.state.suppressesFinish(hand, spell.getRegistryName());
    }

    /**
     * Returns null when a release is already in progress for this connection, so release frames
     * never nest.
     */
    public static ReleaseFrame beginRelease(EntityPlayer player) {
        Connection c = player.field_70170_p.field_72995_K ? null : connection(player);
        if (c == null || c.release != null || !c.state.isOpen(c.state.current())) {
            return null;
        }
        ParticipantUseState.Use open = c.state.current();
        // The open use must still match the item in use, be held in its hand, and have a valid
        // wand generation; any mismatch closes it as CANCELLED and no frame is made.
        if (!player.func_184587_cr() || !c.state.matchesOpen(open, player.func_184600_cs(),
                WandHelper.getCurrentSpell(player.func_184607_cu()).getRegistryName(),
                player.func_184607_cu())
                || player.func_184586_b(open.hand) != open.stack
                || !c.wands.valid(open.hand, (ItemStack) open.stack, open.generation)) {
            close(player, c, open, ParticipantUseMessages.CloseCause.CANCELLED, false);
            return null;
        }
        ReleaseFrame frame = new ReleaseFrame(c, c.state.current());
        c.release = frame;
        return frame;
    }

    /**
     * Marks the frame finished only while the finish callback is active and the same open use,
     * stack and wand generation still hold; endRelease turns this into NORMAL_FINISH.
     */
    public static void finishedBody(EntityPlayer player, ItemStack stack,
            Spell spell) {
        Connection c = connection(player);
        if (c != null && c.release != null && c.release.callbackActive
                && c.state.matchesOpen(c.release.use, c.release.use.hand,
                spell.getRegistryName(), stack)
                && player.func_184586_b(c.release.use.hand) == stack
                && c.wands.valid(c.release.use.hand, stack, c.release.use.generation)) {
            c.release.finished = true;
        }
    }

    /**
     * Non-continuous spells and untracked players are always permitted.
     */
    public static boolean permitsFinish(EntityPlayer player, ItemStack stack,
            EnumHand hand, Spell spell) {
        Connection c = connection(player);
        if (c == null || !spell.isContinuous) return true;
        // A finish requested while a finish callback is already active is denied without closing
        // anything.
        if (c.release != null && c.release.callbackActive) return false;
        // A permitted finish must come from the active release frame for the current use; success
        // opens the callback window, which endFinish must close.
        boolean valid = c.release != null && !c.release.callbackActive
                && c.release.use == c.state.current()
                && c.state.matchesOpen(c.release.use, hand, spell.getRegistryName(), stack)
                && player.func_184586_b(hand) == stack
                && c.wands.valid(hand, stack, c.release.use.generation);
        if (valid) {
            c.release.callbackActive = true;
        } else {
            // A refused finish outside a valid frame closes the current use as CANCELLED.
            close(player, c, c.state.current(),
                    ParticipantUseMessages.CloseCause.CANCELLED, false);
        }
        return valid;
    }

    public static void endFinish(EntityPlayer player) {
        Connection c = connection(player);
        if (c != null && c.release != null) c.release.callbackActive = false;
    }

    /**
     * Cause priority is failed (FAULT), then finished (NORMAL_FINISH), then NORMAL_NO_FINISH.
     */
    public static void endRelease(EntityPlayer player, ReleaseFrame frame,
            boolean failed) {
        if (frame == null) return;
        try {
            close(player, frame.connection, frame.use, failed
                    ? ParticipantUseMessages.CloseCause.FAULT
                    : frame.finished
                    ? ParticipantUseMessages.CloseCause.NORMAL_FINISH
                    : ParticipantUseMessages.CloseCause.NORMAL_NO_FINISH, false);
            // These cleanups run even when close was a no-op because the use was already closed,
            // and the frame is cleared in finally so that a later beginRelease can start.
            if (ManaService.requireState(player).isContinuousCastActive()) {
                ManaService.finishContinuousCast(player);
            }
            CastCostContextManager.clear(player, frame.use.hand);
            CastPaymentContextManager.clear(player, frame.use.hand);
        } finally {
            frame.connection.release = null;
        }
    }

    /**
     * The origin must belong to this player and live connection, and its use must still be current
     * and for the newest intent.
     */
    private static Origin owningPhysicalOrigin(EntityPlayer player) {
        Origin o = physicalOrigin();
        return o != null && o.player == player && o.connection != null
                && o.use != null && connection(player) == o.connection
                && o.connection.state.owns(o.use) ? o : null;
    }

    public static boolean ownsPhysicalStop(EntityPlayer player) {
        return owningPhysicalOrigin(player) != null;
    }

    /** Ends the owning use as a normal release without finish. */
    public static boolean interrupt(EntityPlayer player) {
        Origin o = owningPhysicalOrigin(player);
        if (o == null) return false;
        Scope scope = current();
        // Inside a cast only the cause is recorded, and exitCast performs the close once the cast
        // body has returned.
        if (scope != null) {
            scope.cause = ParticipantUseMessages.CloseCause.NORMAL_NO_FINISH;
        } else {
            close(player, o.connection, o.use,
                    ParticipantUseMessages.CloseCause.NORMAL_NO_FINISH, true);
        }
        return true;
    }

    /**
     * A start refused on the server is still bound and closed at once as NORMAL_NO_FINISH, so the
     * client receives a Close for that intent; this returns false when no matching origin exists
     * or bind refuses.
     */
    public static boolean rejectStart(EntityPlayer player, EnumHand hand,
            ItemStack stack, Spell spell) {
        Origin o = physicalOrigin();
        if (o == null || o.player != player || o.stack != stack
                || o.hand != hand || o.connection == null
                || connection(player) != o.connection) return false;
        ParticipantUseState.Use use = o.connection.state.bind(hand,
                spell.getRegistryName(), stack, nextUse());
        if (use == null) return false;
        o.use = use;
        bindWand(player, o.connection, use, stack);
        close(player, o.connection, use,
                ParticipantUseMessages.CloseCause.NORMAL_NO_FINISH, false);
        return true;
    }

    public static void tick(EntityPlayer player) {
        Connection c = connection(player);
        // Wand bindings tick on every call, even when no use is open.
        if (c != null) c.wands.tick();
        if (c == null || !c.state.isOpen(c.state.current())) return;
        ParticipantUseState.Use use = c.state.current();
        // An open use is cancelled as soon as func_184587_cr fails, func_184600_cs names another
        // hand, or a different stack object is in the use's hand.
        if (!player.func_184587_cr() || player.func_184600_cs() != use.hand
                || player.func_184586_b(use.hand) != use.stack) {
            close(player, c, use,
                    ParticipantUseMessages.CloseCause.CANCELLED, false);
        }
    }

    private static void bindWand(EntityPlayer player, Connection connection,
            ParticipantUseState.Use use, ItemStack stack) {
        // A generation of 0 means no wand is bound yet, so each use is bound at most once.
        if (use == null || use.generation != 0L) return;
        use.generation = connection.wands.bind((EntityPlayerMP)player,
                use.hand, stack, use.intent, use.id);
        // A generation that the bindings themselves reject closes the use as INVALIDATED with
        // reset.
        if (!connection.wands.valid(use.hand, stack, use.generation)) {
            close(player, connection, use,
                    ParticipantUseMessages.CloseCause.INVALIDATED, true);
        }
    }

    private static void close(EntityPlayer player, Connection connection,
            ParticipantUseState.Use use, ParticipantUseMessages.CloseCause cause,
            boolean reset) {
        // state.close rejects null, already ended and superseded uses, so repeated closes are
        // no-ops and send nothing.
        if (!connection.state.close(use, cause)) return;
        trace(connection, "close_" + cause.name(), 0L, use);
        finishDiagnostics(use, cause);
        // Diagnostics are finished on both sides, but mana, contexts and the Close message are
        // handled only when field_72995_K of a non-null world is unset.
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K) return;
        if (ManaService.requireState(player).isContinuousCastActive()) {
            ManaService.finishContinuousCast(player);
        }
        CastCostContextManager.clear(player, use.hand);
        CastPaymentContextManager.clear(player, use.hand);
        ManaNetwork.participantClose((EntityPlayerMP) player,
                new ParticipantUseMessages.Close(connection.state.epoch(),
                        use.intent, use.id, use.hand, use.spell, cause, use.generation));
        // Reset calls func_184602_cy only when func_184587_cr holds and func_184600_cs is the
        // closed use's hand.
        if (reset && player.func_184587_cr() && player.func_184600_cs() == use.hand) {
            player.func_184602_cy();
        }
    }

    private static void finishDiagnostics(ParticipantUseState.Use use,
            ParticipantUseMessages.CloseCause cause) {
        // A null use or a use without a summary is ignored.
        if (use == null || use.diagnostics == null) return;
        // The summary is dropped even when diagnostics were switched off
        // while the use was active.
        if (CastingDiagnostics.isEnabled()) use.diagnostics.emit(cause);
        use.diagnostics = null;
    }

    private static void trace(Connection connection, String event, long receipt,
            ParticipantUseState.Use use) {
        // The counter grows only while diagnostics are enabled and caps output at 128 lines per
        // connection until a newer intent resets it.
        if (!CastingDiagnostics.isEnabled() || connection.traces++ >= 128) return;
        JustAnotherWizardryManaSystemMod.LOGGER.info(
                "JAWMS use: event={}, epoch={}, intent={}, use={}, receipt={}, thread={}",
                event, connection.state.epoch(),
                use == null ? connection.state.newestIntent() : use.intent,
                use == null ? 0L : use.id, receipt,
                Thread.currentThread().getName());
    }

    /**
     * One cast invocation on the CASTS stack; its cause decides what exitCast does, and null
     * leaves the use open.
     */
    public static final class Scope {
        private final EntityPlayer player;
        private final Spell spell;
        private final EnumHand hand;
        private final Origin origin;
        /**
         * Mutable because enterCast may replace the fresh id with the bound use's id.
         */
        private String id;
        private ParticipantUseMessages.CloseCause cause;

        private Scope(EntityPlayer player, Spell spell, EnumHand hand,
                Origin origin, String id) {
            this.player = player;
            this.spell = spell;
            this.hand = hand;
            this.origin = origin;
            this.id = id;
        }

        public String id() { return id; }

        /**
         * Synthetic casts are always valid; when origin.use is null, matchesOpen fails first, so
         * its generation is never read.
         */
        public boolean valid() {
            return origin == null || (origin.connection != null
                    && ParticipantUseService.connection(player) == origin.connection
                    && origin.connection.state.matchesOpen(origin.use,
                    hand, spell.getRegistryName(), origin.stack)
                    && origin.connection.wands.valid(hand, origin.stack,
                    origin.use.generation)
                    && player.func_184586_b(hand) == origin.stack);
        }

        /** A continuous cast counts as FAULT until an outcome is recorded. */
        public void preparing() {
            if (spell.isContinuous) {
                cause = ParticipantUseMessages.CloseCause.FAULT;
            }
        }

        public boolean permitsLegacy() {
            // An origin without a bound use passes, and only an invalidated bound use records
            // CANCELLED.
            if (origin != null && origin.use != null && !valid()) {
                cause = ParticipantUseMessages.CloseCause.CANCELLED;
                return false;
            }
            return true;
        }

        /**
         * Only the scope whose id equals the bound use's id gets a summary; it is stored on the
         * Use so that successive casts add to one summary, which is emitted when the use closes.
         */
        CastingDiagnostics.UseSummary diagnostics() {
            if (!CastingDiagnostics.isEnabled() || !spell.isContinuous
                    || origin == null || origin.connection == null
                    || !origin.connection.state.isOpen(origin.use)
                    || !id.equals(run + "/use/" + origin.use.id)) return null;
            if (origin.use.diagnostics == null) {
                origin.use.diagnostics = new CastingDiagnostics.UseSummary();
            }
            return origin.use.diagnostics;
        }

        public void outcome(CastAttemptOutcome outcome) {
            if (!spell.isContinuous) return;
            // LEGACY, and ACCEPTED without a required stop, clear the cause so the use stays open;
            // an unlisted status counts as FAULT.
            switch (outcome.getStatus()) {
                case LEGACY:
                    cause = null;
                    break;
                case ACCEPTED:
                    cause = outcome.mustStopAfterSuccess()
                            ? ParticipantUseMessages.CloseCause.TERMINAL : null;
                    break;
                case REFUSED:
                    // A refusal becomes FAULT if any participant reports a failure other than
                    // NONE, otherwise REFUSED.
                    cause = outcome.getParticipants().stream()
                            .anyMatch(p -> p.getFailure() != CastParticipantOutcome.Failure.NONE)
                            ? ParticipantUseMessages.CloseCause.FAULT
                            : ParticipantUseMessages.CloseCause.REFUSED;
                    break;
                case FALSE_EFFECT:
                    cause = ParticipantUseMessages.CloseCause.NORMAL_NO_FINISH;
                    break;
                case INVALID_BEFORE_EFFECT:
                case INVALID_AFTER_EFFECT:
                    cause = ParticipantUseMessages.CloseCause.INVALIDATED;
                    break;
                default:
                    cause = ParticipantUseMessages.CloseCause.FAULT;
            }
        }
    }

    /**
     * Per-connection state; its random epoch is shared by the intent tracking, the wand bindings
     * and every Close message.
     */
    private static final class Connection {
        final Object handler;
        final ParticipantUseState state = new ParticipantUseState(UUID.randomUUID());
        final ServerWandBindings wands;
        /**
         * The single release in progress, set by beginRelease and cleared by endRelease.
         */
        ReleaseFrame release;
        /**
         * Trace lines logged since the last newer intent, capped at 128 by trace.
         */
        int traces;

        Connection(EntityPlayerMP player) {
            this.handler = player.field_71135_a;
            this.wands = new ServerWandBindings(player, state.epoch());
        }
    }

    /**
     * use is mutable because bindStarted and rejectStart fill it in after the origin is pushed.
     */
    private static final class Origin {
        final EntityPlayer player;
        final ItemStack stack;
        final EnumHand hand;
        final Connection connection;
        ParticipantUseState.Use use;

        Origin(EntityPlayer player, ItemStack stack, EnumHand hand,
                Connection connection, ParticipantUseState.Use use) {
            this.player = player;
            this.stack = stack;
            this.hand = hand;
            this.connection = connection;
            this.use = use;
        }
    }

    /**
     * finished is set by finishedBody; callbackActive is true from a permitted permitsFinish until
     * endFinish.
     */
    public static final class ReleaseFrame {
        private final Connection connection;
        private final ParticipantUseState.Use use;
        private boolean finished;
        private boolean callbackActive;

        private ReleaseFrame(Connection connection, ParticipantUseState.Use use) {
            this.connection = connection;
            this.use = use;
        }
    }
}
