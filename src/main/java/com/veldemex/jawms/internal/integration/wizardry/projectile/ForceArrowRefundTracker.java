/*
 * Keeps a record of each Force Arrow whose caster may get part of the paid mana back, keyed by
 * arrow UUID, and settles that refund when the arrow ends. capturePending registers an arrow as
 * PENDING. promote turns it ELIGIBLE once the paid amount is known and the arrow is live. resolve
 * removes it when it hits a block, hits a living entity or expires, and only block and expiry
 * outcomes on an eligible arrow restore mana through the mana service. Forge event handlers and a
 * per-tick sweep drop entries for players who leave, die, respawn or change dimension, and for
 * arrows that are gone. When the jawms.enableTestCommands system property is true, each outcome is
 * also kept per player for describe.
 */
package com.veldemex.jawms.internal.integration.wizardry.projectile;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.api.ManaPublicState;

import electroblob.wizardry.entity.projectile.EntityForceArrow;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Tracks Force Arrow projectiles that may earn a perfectionist refund.
 * <p>Mana is only refunded on the server.</p>
 */
public final class ForceArrowRefundTracker
{

	/**
	 * Tracked arrows by arrow UUID; an entry leaves this map through promote's rejection paths,
	 * discardPending, resolve or one of the clear methods.
	 */
	private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

	/**
	 * Latest recorded outcome per owner UUID, each new record replacing the previous one; filled
	 * only when the test-command property is set.
	 */
	private static final Map<UUID, LastProjectile> LAST = new HashMap<>();

	/**
	 * Holds the arrow only weakly, so tracking does not keep it alive. Calling this again for the
	 * same arrow replaces the entry and resets it to PENDING. Returns the UUID that the later
	 * calls key on.
	 */
	public static synchronized UUID capturePending(EntityForceArrow arrow, EntityPlayerMP player, PerfectionistPolicy policy)
	{
		UUID id = arrow.func_110124_au();
		ENTRIES.put(id, new Entry(id, player.func_110124_au(), policy, new WeakReference<>(arrow), State.PENDING, 0, 0));
		recordNoMutation(player.func_110124_au(), ENTRIES.get(id), Terminal.PENDING, 0, 0);
		return id;
	}

	/**
	 * Same registration without an arrow, so the stored weak reference is empty; the next
	 * clearStale or clearWorld pass sees a null arrow and removes the entry.
	 */
	static synchronized void capturePending(UUID projectileId, UUID ownerId, PerfectionistPolicy policy)
	{
		ENTRIES.put(projectileId, new Entry(projectileId, ownerId, policy, new WeakReference<>(null), State.PENDING, 0, 0));
	}

	/**
	 * Looks the arrow up only to judge liveness: it counts as live only if it is still referenced,
	 * field_70128_L is false and it has been added to a world.
	 */
	public static synchronized void promote(UUID projectileId, EntityPlayerMP player, int paidMana)
	{
		Entry entry = ENTRIES.get(projectileId);
		if (entry == null || !entry.ownerId.equals(player.func_110124_au()))
		{
			return;
		}
		EntityForceArrow arrow = entry.arrow.get();
		promote(projectileId, player.func_110124_au(),
				paidMana, arrow != null && !arrow.field_70128_L && arrow.isAddedToWorld());
	}

	static synchronized void promote(UUID projectileId, UUID ownerId, int paidMana, boolean liveServerProjectile)
	{
		Entry entry = ENTRIES.get(projectileId);
		// An unknown id or a different owner is ignored silently, leaving any entry as it was.
		if (entry == null || !entry.ownerId.equals(ownerId))
		{
			return;
		}
		// Computed from the caller's paidMana, e.g. 40 paid at 25 percent requests 10.
		int requested = entry.policy.refundFor(paidMana);
		// A launch that never produced a live arrow ends tracking here with no refund.
		if (!liveServerProjectile)
		{
			ENTRIES.remove(projectileId);
			recordNoMutation(entry.ownerId, entry, Terminal.FAILED_LAUNCH, paidMana, requested);
			return;
		}
		// A zero refund (inactive policy, non-positive payment or percent) is dropped rather than
		// kept, so only refundable arrows stay tracked.
		if (requested <= 0)
		{
			ENTRIES.remove(projectileId);
			recordNoMutation(entry.ownerId, entry, Terminal.NOT_ELIGIBLE, paidMana, requested);
			return;
		}
		entry.state = State.ELIGIBLE;
		entry.paidMana = Math.max(0, paidMana);
		entry.requestedRefund = requested;
		recordNoMutation(entry.ownerId, entry, Terminal.PROMOTED, entry.paidMana, requested);
	}

	/**
	 * Ends tracking without a refund and records the caller's reason; an unknown id does nothing.
	 */
	public static synchronized void discardPending(UUID projectileId, Terminal reason)
	{
		Entry entry = ENTRIES.remove(projectileId);
		if (entry != null)
		{
			recordNoMutation(entry.ownerId, entry, reason, 0, 0);
		}
	}

	public static void onLivingHit(EntityForceArrow arrow)
	{
		// A living hit never refunds, even for an eligible arrow; it only ends tracking.
		finish(arrow, Terminal.LIVING_HIT, false);
	}

	public static void onBlockHit(EntityForceArrow arrow)
	{
		// Block hits and expiry pass true, so an ELIGIBLE arrow is refunded on these outcomes.
		finish(arrow, Terminal.BLOCK, true);
	}

	public static void onExpiry(EntityForceArrow arrow)
	{
		finish(arrow, Terminal.EXPIRY, true);
	}

	/**
	 * The entry is removed before the caster is checked, so if the caster is no longer the owning
	 * server-side player the refund is lost and CASTER_MISSING is recorded. Mana state is read
	 * before and after the restore only for the recorded outcome, all while holding the class
	 * lock.
	 */
	private static synchronized void finish(EntityForceArrow arrow, Terminal terminal, boolean dispatchWouldRefund)
	{
		// The world's field_72995_K flag is passed as remote; when true, resolve returns null and
		// the entry stays tracked.
		Resolution resolution = resolve(arrow.func_110124_au(), terminal, dispatchWouldRefund,
				arrow.field_70170_p.field_72995_K);
		if (resolution == null || !resolution.shouldRefund())
		{
			return;
		}
		if (!(arrow.getCaster() instanceof EntityPlayerMP))
		{
			recordNoMutation(resolution.entry.ownerId, resolution.entry, Terminal.CASTER_MISSING,
					resolution.entry.paidMana, resolution.entry.requestedRefund);
			return;
		}
		EntityPlayerMP caster = (EntityPlayerMP) arrow.getCaster();
		// A caster whose UUID differs from the stored owner, or whose world reports field_72995_K,
		// is treated like a missing caster.
		if (!resolution.entry.ownerId.equals(caster.func_110124_au()) || caster.field_70170_p.field_72995_K)
		{
			recordNoMutation(resolution.entry.ownerId, resolution.entry, Terminal.CASTER_MISSING,
					resolution.entry.paidMana, resolution.entry.requestedRefund);
			return;
		}
		IManaService service = ManaApi.getManaService();
		ManaPublicState before = service.getState(caster);
		// Both the requested amount and result.getActualAmount() are recorded, so describe shows
		// them as requested/actual.
		ManaMutationResult result = service.restoreMana(caster, resolution.entry.requestedRefund,
				ManaCauses.WIZARDRY_PERFECTIONIST);
		ManaPublicState after = service.getState(caster);
		record(resolution.entry.ownerId, resolution.entry, terminal, resolution.entry.paidMana,
				resolution.entry.requestedRefund, result.getActualAmount(),
				before.getCurrentMana(), after.getCurrentMana(),
				before.getRemainingLockoutTicks(), after.getRemainingLockoutTicks());
	}

	/** Removes the tracked entry and decides whether it should be refunded. */
	static synchronized Resolution resolve(UUID projectileId, Terminal terminal,
			boolean dispatchWouldRefund)
	{
		// Removal comes first, so each arrow resolves at most once; a later hit or expiry for the
		// same arrow finds nothing and returns null.
		Entry entry = ENTRIES.remove(projectileId);
		if (entry == null)
		{
			return null;
		}
		// A PENDING arrow never refunds, e.g. one that ended before promote ran.
		boolean refund = entry.state == State.ELIGIBLE && dispatchWouldRefund;
		// Non-refunding outcomes are recorded here; refunding ones are recorded by finish after
		// the restore.
		if (!refund)
		{
			recordNoMutation(entry.ownerId, entry, terminal, entry.paidMana, entry.requestedRefund);
		}
		return new Resolution(entry, refund);
	}

	static synchronized Resolution resolve(UUID projectileId, Terminal terminal,
			boolean dispatchWouldRefund, boolean remote)
	{
		// With remote true nothing is removed or recorded.
		return remote ? null : resolve(projectileId, terminal, dispatchWouldRefund);
	}

	public static synchronized void clearPlayer(EntityPlayer player)
	{
		if (player != null)
		{
			clearPlayer(player.func_110124_au());
		}
	}

	/**
	 * Drops all of the player's arrows without recording an outcome, then drops the player's last
	 * record too.
	 */
	static synchronized void clearPlayer(UUID playerId)
	{
		ENTRIES.values().removeIf(entry -> entry.ownerId.equals(playerId));
		LAST.remove(playerId);
	}

	/**
	 * Also removes entries whose arrow reference is empty or cleared, whatever their world. It
	 * erases each affected owner's last record instead of recording REMOVED.
	 */
	public static synchronized void clearWorld(World world)
	{
		Iterator<Entry> iterator = ENTRIES.values().iterator();
		while (iterator.hasNext())
		{
			Entry entry = iterator.next();
			EntityForceArrow arrow = entry.arrow.get();
			if (arrow == null || arrow.field_70170_p == world)
			{
				iterator.remove();
				LAST.remove(entry.ownerId);
			}
		}
	}

	public static synchronized void clearStale(World world)
	{
		Iterator<Entry> iterator = ENTRIES.values().iterator();
		while (iterator.hasNext())
		{
			Entry entry = iterator.next();
			EntityForceArrow arrow = entry.arrow.get();
			// Grouping is arrow == null || (same world && (field_70128_L || (ELIGIBLE && not
			// added))). A vanished arrow is always removed, while a PENDING arrow not yet added to
			// a world survives this sweep.
			if (arrow == null || arrow.field_70170_p == world &&
					(arrow.field_70128_L || entry.state == State.ELIGIBLE && !arrow.isAddedToWorld()))
			{
				iterator.remove();
				recordNoMutation(entry.ownerId, entry, Terminal.REMOVED, entry.paidMana, entry.requestedRefund);
			}
		}
	}

	/**
	 * Scans every entry to count the player's arrows by state, then appends the last record or
	 * "none".
	 */
	public static synchronized String describe(EntityPlayerMP player)
	{
		int pending = 0;
		int eligible = 0;
		for (Entry entry : ENTRIES.values())
		{
			if (entry.ownerId.equals(player.func_110124_au()))
			{
				if (entry.state == State.PENDING) pending++;
				if (entry.state == State.ELIGIBLE) eligible++;
			}
		}
		LastProjectile last = LAST.get(player.func_110124_au());
		return "JAWMS projectile pending=" + pending + ", eligible=" + eligible +
				", last=" + (last == null ? "none" : last.describe()) + ".";
	}

	public static synchronized void clearLast(EntityPlayerMP player)
	{
		LAST.remove(player.func_110124_au());
	}

	static synchronized int size()
	{
		return ENTRIES.size();
	}

	/**
	 * Logout, respawn, dimension change and death all forget the player's arrows, so refunds
	 * pending at that moment are never paid.
	 */
	@SubscribeEvent
	public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event)
	{
		clearPlayer(event.player);
	}

	@SubscribeEvent
	public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event)
	{
		clearPlayer(event.player);
	}

	@SubscribeEvent
	public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
	{
		clearPlayer(event.player);
	}

	@SubscribeEvent
	public void onPlayerDeath(LivingDeathEvent event)
	{
		// Only player deaths clear anything; other living deaths are ignored.
		if (event.getEntityLiving() instanceof EntityPlayer)
		{
			clearPlayer((EntityPlayer) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public void onWorldUnload(WorldEvent.Unload event)
	{
		clearWorld(event.getWorld());
	}

	@SubscribeEvent
	public void onWorldTick(TickEvent.WorldTickEvent event)
	{
		// Sweeps once per world tick, in the END phase, only on the side where field_72995_K is
		// false.
		if (event.phase == TickEvent.Phase.END && !event.world.field_72995_K)
		{
			clearStale(event.world);
		}
	}

	private static void record(UUID ownerId, Entry entry, Terminal terminal, int paid, int requested,
			int actual, int before, int after, long lockoutBefore, long lockoutAfter)
	{
		// Boolean.getBoolean reads the JVM system property on each call, so setting it at runtime
		// affects later records.
		if (Boolean.getBoolean("jawms.enableTestCommands"))
		{
			LAST.put(ownerId, new LastProjectile(entry.projectileId, entry.policy,
					terminal, paid, requested, actual, before, after, lockoutBefore, lockoutAfter));
		}
	}

	private static void recordNoMutation(UUID ownerId, Entry entry, Terminal terminal,
			int paid, int requested)
	{
		// Outcomes without a mana change record actual, mana and lockout values as zeros.
		record(ownerId, entry, terminal, paid, requested, 0, 0, 0, 0L, 0L);
	}

	/**
	 * PENDING until promote confirms a positive refund for a live arrow, then ELIGIBLE until
	 * removal.
	 */
	enum State { PENDING, ELIGIBLE }

	/**
	 * Pairs a removed entry with the refund decision, so finish can still read its owner and
	 * amounts after the map drops it.
	 */
	static final class Resolution
	{
		private final Entry entry;
		private final boolean refund;

		private Resolution(Entry entry, boolean refund)
		{
			this.entry = entry;
			this.refund = refund;
		}

		boolean shouldRefund()
		{
			return refund;
		}

		int getPaidMana()
		{
			return entry.paidMana;
		}

		int getRequestedRefund()
		{
			return entry.requestedRefund;
		}

		UUID getOwnerId()
		{
			return entry.ownerId;
		}
	}

	/**
	 * Outcome labels kept in the last record; PENDING and PROMOTED mark intermediate steps, and
	 * discardPending records whichever label its caller passes.
	 */
	public enum Terminal
	{
		PENDING, PROMOTED, BLOCK, EXPIRY, LIVING_HIT, FAILED_CAST, FAILED_LAUNCH,
		NOT_ELIGIBLE, CASTER_MISSING, REMOVED
	}

	/**
	 * Only state, paidMana and requestedRefund change after creation, and only in promote.
	 */
	private static final class Entry
	{
		private final UUID projectileId;
		private final UUID ownerId;
		private final PerfectionistPolicy policy;
		private final WeakReference<EntityForceArrow> arrow;
		private State state;
		private int paidMana;
		private int requestedRefund;

		private Entry(UUID projectileId, UUID ownerId, PerfectionistPolicy policy,
				WeakReference<EntityForceArrow> arrow, State state, int paidMana,
				int requestedRefund)
		{
			this.projectileId = projectileId;
			this.ownerId = ownerId;
			this.policy = policy;
			this.arrow = arrow;
			this.state = state;
			this.paidMana = paidMana;
			this.requestedRefund = requestedRefund;
		}
	}

	/**
	 * Snapshot of one outcome for describe; keeps the policy so its revision, activity and percent
	 * appear in the text.
	 */
	private static final class LastProjectile
	{
		private final UUID projectileId;
		private final PerfectionistPolicy policy;
		private final Terminal terminal;
		private final int paidMana;
		private final int requested;
		private final int actual;
		private final int manaBefore;
		private final int manaAfter;
		private final long lockoutBefore;
		private final long lockoutAfter;

		private LastProjectile(UUID projectileId, PerfectionistPolicy policy, Terminal terminal,
				int paidMana, int requested, int actual, int manaBefore, int manaAfter,
				long lockoutBefore, long lockoutAfter)
		{
			this.projectileId = projectileId;
			this.policy = policy;
			this.terminal = terminal;
			this.paidMana = paidMana;
			this.requested = requested;
			this.actual = actual;
			this.manaBefore = manaBefore;
			this.manaAfter = manaAfter;
			this.lockoutBefore = lockoutBefore;
			this.lockoutAfter = lockoutAfter;
		}

		private String describe()
		{
			return "projectile=" + projectileId +
					", terminal=" + terminal +
					", active=" + policy.isActive() +
					", rulesRevision=" + policy.getRulesRevision() +
					", refundPercent=" + policy.getRefundPercent() +
					", paidMana=" + paidMana +
					", refund=" + requested + "/" + actual +
					", mana=" + manaBefore + "->" + manaAfter +
					", lockout=" + lockoutBefore + "->" + lockoutAfter;
		}
	}
}
