/*
 * Holds one player's mana pool: the current amount, the effective maximum, regeneration, lockout,
 * spell efficiency and cost multipliers taken from a resolved profile, and the transient state of
 * reservations, post-cast lockout and continuous casting. Mana only moves through restore,
 * setCurrentMana, drainUpTo, tryConsume and reserve followed by commit or release, and none of
 * these lets current mana fall below what active reservations hold. Profile evaluations wait in a
 * pending slot until reserved mana fits under the new maximum. While the profile is held by the
 * readiness gate or a death check, loaded mana waits in pendingLoadedMana and becomes current mana
 * when a profile is applied. A revision counter rises on most observable changes, and only
 * intrinsic current mana is serialized.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.api.ManaProfileExplanation;
import com.veldemex.jawms.internal.modifier.ManaProfileEvaluation;
import com.veldemex.jawms.internal.modifier.ResolvedManaProfile;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import electroblob.wizardry.constants.Element;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumHand;

/**
 * Mutable mana data.
 *
 * <p>Reservations protect capacity that was observed by an active cast, while
 * the {@link ManaReadiness} gate holds profile application until it accepts.</p>
 */
public final class ManaState {
    /**
     * Identical insufficient-mana notices are suppressed for this many ticks after the last one
     * shown.
     */
    static final long INSUFFICIENT_MANA_REPEAT_INTERVAL_TICKS = 10L;

    private int currentMana;
    /**
     * Intrinsic mana deferred from a load or a retired readiness gate; null means none.
     * applyResolvedProfile turns it into current mana and then clears it.
     */
    private Integer pendingLoadedMana;
    private int effectiveMaximum;
    private double effectiveRegeneration;
    private long effectiveLockoutTicks;
    private double globalSpellEfficiency;
    private final EnumMap<Element, Double> elementSpellEfficiency = new EnumMap<>(Element.class);
    private double globalSpellCostMultiplier = 1.0D;
    private final EnumMap<Element, Double> elementSpellCostMultiplier = new EnumMap<>(Element.class);
    /**
     * Fraction of a mana point carried between regeneration ticks; kept below one whole point.
     */
    private double regenerationRemainder;
    private long remainingLockoutTicks;
    /**
     * Sum of the live reservations. Available mana is currentMana minus this, and neither
     * setCurrentMana nor an applied profile maximum may go below it.
     */
    private int reservedMana;
    /**
     * Identity token for the current set of reservations; invalidateReservations swaps it for a
     * fresh object while zeroing reservedMana.
     */
    private Object reservationGeneration = new Object();
    private boolean continuousCastActive;
    private boolean continuousCastSuccessful;
    private boolean continuousCastInterrupted;
    private boolean continuousCastManaExhausted;
    private boolean regenerateDuringPostCastLockout;
    private boolean regenerateDuringContinuousCasting;
    private EnumHand continuousCastHand;
    private net.minecraft.util.ResourceLocation continuousSpellId;
    private EnumHand blockedContinuousCastHand;
    private net.minecraft.util.ResourceLocation blockedContinuousSpellId;
    /**
     * These sentinels make the first notice always pass, because required and available are never
     * negative and so never equal -1.
     */
    private long lastInsufficientNoticeTick = Long.MIN_VALUE;
    private int lastInsufficientRequired = -1;
    private int lastInsufficientAvailable = -1;
    /**
     * Incremented on most changes to mana or effective stats.
     */
    private long revision;
    /**
     * Evaluation behind the stats applied last; cleared whenever the stats are replaced by any
     * other path.
     */
    private ManaProfileEvaluation acceptedProfileEvaluation;
    /**
     * Latest evaluation still waiting for reserved mana to fit under its maximum.
     */
    private ManaProfileEvaluation pendingProfileEvaluation;
    /**
     * Set by reload paths; the next applied evaluation first shortens remaining lockout to its own
     * duration.
     */
    private boolean pendingReloadLockoutClamp;

    /** Lifecycle gate that holds profile application until it accepts. */
    ManaReadiness readiness;
    /** Holds the profile while a death check is in progress. */
    boolean checkingDeath;
    boolean recoveringTransfer;
    ManaLifecycle.Transfer transfer;

    /**
     * A null readiness gate does not hold the profile, so only a death check can hold it then.
     */
    boolean profileHeld() { return checkingDeath || (readiness != null && readiness.held()); }
    boolean hasAcceptedProfile() { return acceptedProfileEvaluation != null; }

    /**
     * Accepts the first profile evaluation. Without deferred loaded mana, the profile's
     * maximum is used as intrinsic mana. Returns the previously deferred loaded mana.
     */
    Integer acceptFirstProfile(ManaProfileEvaluation evaluation) {
        // Captured before the fallback so that the caller gets null when nothing was loaded; in
        // that case the profile maximum is used and the pool starts full.
        Integer loaded = pendingLoadedMana;
        if (pendingLoadedMana == null) pendingLoadedMana = evaluation.getProfile().getMaximumMana();
        readiness.accept();
        // If reserved mana exceeds the new maximum, the evaluation stays pending and
        // pendingLoadedMana keeps its value.
        applyProfileEvaluation(evaluation);
        return loaded;
    }

    /** Retires readiness after retaining intrinsic mana, then clears transient state. */
    void retireReadiness() { retainIntrinsicMana(readiness); readiness.retire(); clearTransientLifecycleState(); }

    /** Captures intrinsic mana from the readiness being retired. */
    void retainIntrinsicMana(ManaReadiness source) {
        // When the gate still holds and no profile has been accepted, currentMana is only the
        // constructor default, not loaded data, so it is not captured.
        if (pendingLoadedMana == null && (!source.held() || hasAcceptedProfile()))
            pendingLoadedMana = currentMana;
    }

    /** Copies another state's intrinsic mana without transferring live reservations. */
    void copyIntrinsicMana(ManaState original) {
        // An original's deferred value wins; otherwise its current mana is used under the same
        // rule as retainIntrinsicMana, with profileHeld also counting a death check.
        pendingLoadedMana = original.pendingLoadedMana;
        if (pendingLoadedMana == null && (!original.profileHeld() || original.hasAcceptedProfile()))
            pendingLoadedMana = original.currentMana;
        // Reservations, lockout, casting flags and the accepted evaluation of this state are
        // dropped, so nothing live crosses over.
        clearTransientLifecycleState();
    }

    /**
     * Starts full at the base maximum of the current rules. Efficiency defaults to 0 and the cost
     * multiplier to 1 through their field initializers.
     */
    public ManaState() {
        GameplayRules rules = GameplayRulesManager.current();
        this.effectiveMaximum = rules.getBaseMaximum();
        this.effectiveRegeneration = rules.getBaseRegeneration();
        this.effectiveLockoutTicks = rules.getRegenerationLockoutTicks();
        this.currentMana = effectiveMaximum;
    }

    public int getCurrentMana() { return currentMana; }
    public int getMaximumMana() { return effectiveMaximum; }
    public int getAvailableMana() { return currentMana - reservedMana; }
    public double getEffectiveRegeneration() { return effectiveRegeneration; }
    public long getEffectiveLockoutTicks() { return effectiveLockoutTicks; }

    /** Global spell efficiency plus the element-specific amount. */
    public double getSpellEfficiency(Element element) {
        // Element efficiency adds to the global value: global 0.25 with an element entry of 0.5
        // gives 0.75.
        Double elementValue = elementSpellEfficiency.get(element);
        double result = globalSpellEfficiency + (elementValue == null ? 0.0D : elementValue.doubleValue());
        // An infinite or NaN sum is reported as Double.MAX_VALUE.
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    public double getGlobalSpellEfficiency() { return globalSpellEfficiency; }
    public Map<Element, Double> getElementSpellEfficiency() {
        // Returns a read-only snapshot; later changes to this state do not show through it.
        return java.util.Collections.unmodifiableMap(new EnumMap<>(elementSpellEfficiency));
    }
    public double getSpellCostMultiplier(Element element) {
        Double elementValue = elementSpellCostMultiplier.get(element);
        // An element entry replaces the global multiplier rather than scaling it: global 1.5 with
        // an element entry of 0.8 gives 0.8.
        return elementValue == null ? globalSpellCostMultiplier : elementValue.doubleValue();
    }
    public double getGlobalSpellCostMultiplier() { return globalSpellCostMultiplier; }
    public Map<Element, Double> getElementSpellCostMultipliers() {
        return java.util.Collections.unmodifiableMap(new EnumMap<>(elementSpellCostMultiplier));
    }
    public long getRevision() { return revision; }

    public int restore(int requestedAmount) {
        requireNonNegative(requestedAmount);
        int before = currentMana;
        // Capped by the headroom below the maximum: with maximum 100, current 95 and a request of
        // 20, 5 is restored. Reservations do not limit adding mana.
        int restored = Math.min(requestedAmount, getMaximumMana() - before);
        if (restored > 0) { currentMana = before + restored; revision++; }
        return restored;
    }

    /** Sets mana only; it may not go below mana reserved by an active cast. */
    public int setCurrentMana(int requestedMana) {
        requireNonNegative(requestedMana);
        int target = clamp(requestedMana);
        if (target < reservedMana)
            throw new IllegalStateException("Current mana cannot be set below mana reserved by an active cast.");
        int before = currentMana;
        currentMana = target;
        if (currentMana != before) {
            regenerationRemainder = 0.0D;
            revision++;
        }
        return currentMana - before;
    }

    public int drainUpTo(int requestedAmount) {
        requireNonNegative(requestedAmount);
        // Only unreserved mana can be drained: with current 50, reserved 20 and a request of 40,
        // 30 is removed.
        int removed = Math.min(requestedAmount, getAvailableMana());
        if (removed > 0) { currentMana -= removed; revision++; }
        return removed;
    }

    /**
     * All-or-nothing against available mana. A zero amount succeeds without touching the revision.
     */
    public boolean tryConsume(int amount) {
        requireNonNegative(amount);
        if (amount > getAvailableMana()) return false;
        if (amount > 0) { currentMana -= amount; revision++; }
        return true;
    }

    Object reservationGeneration() { return reservationGeneration; }

    void invalidateReservations() {
        reservationGeneration = new Object();
        // Outstanding reservations no longer count against this state once reservedMana is zero.
        reservedMana = 0;
    }

    ManaReservation reserve(int amount) {
        requireNonNegative(amount);
        // Returns null when available mana is too small. A zero amount still yields a reservation.
        if (amount > getAvailableMana()) return null;
        reservedMana += amount;
        return new ManaReservation(this, amount);
    }

    void commit(ManaReservation reservation) {
        requireActiveReservation(reservation);
        // Reserved and current mana both drop by the amount, so available mana is unchanged:
        // current 80 and reserved 30, after committing 30, become current 50 and reserved 0.
        reservedMana -= reservation.getAmount();
        currentMana -= reservation.getAmount();
        reservation.commit();
        if (reservation.getAmount() > 0) revision++;
    }

    void release(ManaReservation reservation) {
        requireActiveReservation(reservation);
        // Only the reserved total drops, which returns the capacity to available mana; current
        // mana and revision stay the same.
        reservedMana -= reservation.getAmount();
        reservation.resolve();
    }

    /** Debounces repeated identical rejections while allowing feedback to recur after a fixed interval. */
    boolean shouldNotifyInsufficient(long currentTick, int required, int available) {
        requireNonNegative(required);
        requireNonNegative(available);
        // Example: a notice at tick 100 for (30 required, 10 available) suppresses the same pair
        // at tick 105 but allows it again at 110, and the pair (30, 12) passes at once. A tick
        // earlier than the last notice also passes.
        boolean changedState = required != lastInsufficientRequired || available != lastInsufficientAvailable;
        boolean intervalElapsed = currentTick < lastInsufficientNoticeTick
                || currentTick - lastInsufficientNoticeTick >= INSUFFICIENT_MANA_REPEAT_INTERVAL_TICKS;
        if (!changedState && !intervalElapsed) return false;
        lastInsufficientNoticeTick = currentTick;
        lastInsufficientRequired = required;
        lastInsufficientAvailable = available;
        return true;
    }

    /**
     * Applies one server tick of regeneration. Fractional mana is accumulated
     * deterministically so low regeneration rates are not rounded away.
     */
    public int regenerateTick(double regenerationPerSecond) {
        if (!Double.isFinite(regenerationPerSecond) || regenerationPerSecond < 0.0D)
            throw new IllegalArgumentException("Regeneration rate must be finite and non-negative.");
        // A full pool or a zero rate discards the fraction, so no partial point carries into a
        // later deficit.
        if (currentMana >= getMaximumMana() || regenerationPerSecond == 0.0D) {
            regenerationRemainder = 0.0D;
            return 0;
        }

        double earned = regenerationRemainder + (regenerationPerSecond / 20.0D);
        // The small epsilon lets an accumulated value such as 0.9999999999 from repeated 0.05
        // steps count as a whole point.
        int whole = (int) Math.floor(earned + 1.0e-9D);
        regenerationRemainder = earned - whole;
        if (whole <= 0) return 0;

        int before = currentMana;
        currentMana = Math.min(getMaximumMana(), before + whole);
        // Reaching the maximum drops the fraction, as when the pool is already full.
        if (currentMana >= getMaximumMana()) regenerationRemainder = 0.0D;
        if (currentMana != before) revision++;
        return currentMana - before;
    }

    /** Starts a cast-finish lockout, replacing any remaining lockout. */
    public void startRegenerationLockout(long lockoutTicks) {
        // Replaces the remaining lockout even when the new duration is shorter.
        if (lockoutTicks < 0L) throw new IllegalArgumentException("Lockout duration must be non-negative.");
        remainingLockoutTicks = lockoutTicks;
    }

    /**
     * Applies a completed config reload by shortening any remaining lockout to
     * the new duration. A longer duration only applies from the next cast.
     */
    public void clampLockoutAfterReload(long newLockoutTicks) {
        if (newLockoutTicks < 0L) throw new IllegalArgumentException("Lockout duration must be non-negative.");
        if (remainingLockoutTicks > newLockoutTicks) remainingLockoutTicks = newLockoutTicks;
    }

    /** Advances the lockout and returns whether this tick permits regeneration. */
    public boolean advanceRegenerationGate() {
        boolean blocked = false;
        if (remainingLockoutTicks > 0L) {
            remainingLockoutTicks--;
            blocked = !regenerateDuringPostCastLockout;
        }
        blocked |= continuousCastActive && !regenerateDuringContinuousCasting;
        return !blocked;
    }

    /**
     * Same test as advanceRegenerationGate but read-only, with no countdown.
     */
    public boolean isRegenerationBlocked() {
        return (remainingLockoutTicks > 0L && !regenerateDuringPostCastLockout)
                || (continuousCastActive && !regenerateDuringContinuousCasting);
    }

    /**
     * Also false when the pool is full or the effective rate is not positive.
     */
    public boolean isRegenerationEligible() {
        if (currentMana >= getMaximumMana() || effectiveRegeneration <= 0.0D) return false;
        if (remainingLockoutTicks > 0L && !regenerateDuringPostCastLockout) return false;
        return !continuousCastActive || regenerateDuringContinuousCasting;
    }

    public boolean canRegenerateDuringPostCastLockout() { return regenerateDuringPostCastLockout; }

    public boolean canRegenerateDuringContinuousCasting() { return regenerateDuringContinuousCasting; }

    public long getRemainingLockoutTicks() { return remainingLockoutTicks; }

    /**
     * Begins one active continuous spell for a hand. Beginning the already active cast does nothing;
     * otherwise the success, interruption and exhaustion flags are reset.
     */
    public void beginContinuousCast(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        if (hand == null) throw new NullPointerException("hand");
        // Repeating the active hand and spell keeps its success, interruption and exhaustion flags.
        if (continuousCastActive && hand == continuousCastHand && equals(spellId, continuousSpellId)) return;
        continuousCastActive = true;
        continuousCastSuccessful = false;
        continuousCastInterrupted = false;
        continuousCastManaExhausted = false;
        continuousCastHand = hand;
        continuousSpellId = spellId;
    }

    /** Blocks retries of the given hand and spell until the block is released. */
    public void blockContinuousCastRetry(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        if (hand == null) throw new NullPointerException("hand");
        if (spellId == null) throw new NullPointerException("spellId");
        blockedContinuousCastHand = hand;
        blockedContinuousSpellId = spellId;
    }

    public boolean isContinuousCastRetryBlocked(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        return hand == blockedContinuousCastHand && equals(spellId, blockedContinuousSpellId);
    }

    /**
     * Clears only a matching block, so releasing a different pair leaves a newer block in place.
     */
    public void releaseContinuousCastRetryBlock(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        if (isContinuousCastRetryBlocked(hand, spellId)) {
            blockedContinuousCastHand = null;
            blockedContinuousSpellId = null;
        }
    }

    /**
     * Ignored unless the hand and spell match the active cast; the same holds for interrupt and
     * exhaustion.
     */
    public void markContinuousCastSuccessful(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        if (matchesContinuousCast(hand, spellId)) continuousCastSuccessful = true;
    }

    /** Records an interrupted continuous cast while preserving the context until it is finished. */
    public void interruptContinuousCast(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        // The cast stays active with its hand and spell until finished, and its retry stays
        // blocked past the finish.
        if (matchesContinuousCast(hand, spellId)) {
            continuousCastInterrupted = true;
            blockContinuousCastRetry(hand, spellId);
        }
    }

    /** Records automatic mana exhaustion while preserving context until it is finished. */
    public void exhaustContinuousCastMana(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        if (matchesContinuousCast(hand, spellId)) {
            continuousCastManaExhausted = true;
            blockContinuousCastRetry(hand, spellId);
        }
    }

    /**
     * Clears the active-cast gate and conditionally starts post-cast lockout.
     *
     * @return whether a lockout was started
     */
    public boolean finishContinuousCast(long lockoutTicks) {
        if (lockoutTicks < 0L) throw new IllegalArgumentException("Lockout duration must be non-negative.");
        boolean started = finishContinuousCast();
        if (started) startRegenerationLockout(lockoutTicks);
        return started;
    }

    /**
     * Clears the active-cast gate without starting lockout.
     *
     * @return whether this clear action is eligible to start lockout
     */
    public boolean finishContinuousCast() {
        // The reset clears hand, spell and outcome flags but keeps any retry block.
        boolean started = continuousCastActive && continuousCastSuccessful;
        resetContinuousCastingState();
        return started;
    }

    public boolean isContinuousCastActive() { return continuousCastActive; }
    public boolean wasContinuousCastSuccessful() { return continuousCastSuccessful; }
    public boolean wasContinuousCastInterrupted() { return continuousCastInterrupted; }
    public boolean wasContinuousCastManaExhausted() { return continuousCastManaExhausted; }
    public boolean matchesContinuousCast(EnumHand hand, net.minecraft.util.ResourceLocation spellId) {
        return continuousCastActive && hand == continuousCastHand && equals(spellId, continuousSpellId);
    }
    /** Clears regeneration, lockout, casting and accepted-profile state. */
    public void clearTransientLifecycleState() {
        regenerationRemainder = 0.0D;
        remainingLockoutTicks = 0L;
        resetTransientCastingState();
        acceptedProfileEvaluation = null;
    }


    /** Applies an already-destructured modifier result without evaluating rules in ManaState. */
    public boolean applyEffectiveStats(int maximumMana, double regenerationPerSecond) {
        return applyResolvedProfile(new ResolvedManaProfile(maximumMana, regenerationPerSecond,
                effectiveLockoutTicks / 20.0D, effectiveLockoutTicks, globalSpellEfficiency,
                elementSpellEfficiency, globalSpellCostMultiplier, elementSpellCostMultiplier,
                regenerateDuringPostCastLockout, regenerateDuringContinuousCasting));
    }

    /**
     * Validation throws first. It returns false with nothing changed when the maximum is below
     * reserved mana or every value already matches.
     */
    public boolean applyResolvedProfile(ResolvedManaProfile profile) {
        if (profile == null) throw new NullPointerException("profile");
        int maximumMana = profile.getMaximumMana();
        double regenerationPerSecond = profile.getRegeneration();
        if (maximumMana < 1) throw new IllegalArgumentException("Effective maximum must be positive.");
        if (!Double.isFinite(regenerationPerSecond) || regenerationPerSecond < 0.0D)
            throw new IllegalArgumentException("Effective regeneration must be finite and non-negative.");
        if (maximumMana < reservedMana) return false;

        // Cleared even when nothing changes; applyPendingProfileEvaluation records the acceptance
        // afterwards.
        acceptedProfileEvaluation = null;
        // A deferred loaded value counts as a change, so it is always consumed.
        boolean changed = pendingLoadedMana != null || maximumMana != effectiveMaximum
                || Double.compare(regenerationPerSecond, effectiveRegeneration) != 0
                || effectiveLockoutTicks != profile.getLockoutTicks()
                || regenerateDuringPostCastLockout != profile.canRegenerateDuringPostCastLockout()
                || regenerateDuringContinuousCasting != profile.canRegenerateDuringContinuousCasting()
                || Double.compare(globalSpellEfficiency, profile.getGlobalSpellEfficiency()) != 0
                || !elementSpellEfficiency.equals(profile.getElementSpellEfficiency())
                || Double.compare(globalSpellCostMultiplier, profile.getGlobalSpellCostMultiplier()) != 0
                || !elementSpellCostMultiplier.equals(profile.getElementSpellCostMultipliers());
        if (!changed) return false;

        effectiveMaximum = maximumMana;
        effectiveRegeneration = regenerationPerSecond;
        effectiveLockoutTicks = profile.getLockoutTicks();
        globalSpellEfficiency = profile.getGlobalSpellEfficiency();
        elementSpellEfficiency.clear();
        for (Map.Entry<Element, Double> entry : profile.getElementSpellEfficiency().entrySet())
            elementSpellEfficiency.put(entry.getKey(), entry.getValue());
        globalSpellCostMultiplier = profile.getGlobalSpellCostMultiplier();
        elementSpellCostMultiplier.clear();
        elementSpellCostMultiplier.putAll(profile.getElementSpellCostMultipliers());
        regenerateDuringPostCastLockout = profile.canRegenerateDuringPostCastLockout();
        regenerateDuringContinuousCasting = profile.canRegenerateDuringContinuousCasting();
        // With deferred 150 and a new maximum of 120, current becomes 120. Without a deferred
        // value, current 80 under a new maximum of 60 becomes 60.
        int intrinsicMana = pendingLoadedMana == null ? currentMana : pendingLoadedMana;
        pendingLoadedMana = null;
        currentMana = clamp(intrinsicMana);
        if (currentMana >= effectiveMaximum) regenerationRemainder = 0.0D;
        revision++;
        return true;
    }

    /**
     * Applies a modifier evaluation, keeping it pending while the new maximum
     * is below the currently reserved mana.
     */
    public boolean applyProfileEvaluation(ManaProfileEvaluation evaluation) {
        return applyProfileEvaluation(evaluation, false);
    }

    /**
     * Same as the public path, but also clamps remaining lockout to the evaluation's duration.
     */
    boolean applyReloadProfileEvaluation(ManaProfileEvaluation evaluation) {
        return applyProfileEvaluation(evaluation, true);
    }

    /** Discards any pending evaluation and requests a lockout clamp with the next applied one. */
    void deferProfileReload() {
        // The flag is combined by OR with later calls, so whichever evaluation is applied next
        // also clamps lockout, even through the non-reload path.
        pendingProfileEvaluation = null;
        pendingReloadLockoutClamp = true;
    }

    private boolean applyProfileEvaluation(ManaProfileEvaluation evaluation, boolean reloadLockoutClamp) {
        if (evaluation == null) throw new NullPointerException("evaluation");
        // A newer evaluation replaces any one still waiting.
        pendingProfileEvaluation = evaluation;
        pendingReloadLockoutClamp |= reloadLockoutClamp;
        return applyPendingProfileEvaluation();
    }

    boolean hasPendingProfileEvaluation() { return pendingProfileEvaluation != null; }

    /**
     * Applies a retained evaluation once reserved mana fits within its maximum.
     *
     * <p>Reload lockout is clamped when the evaluation is applied, while a
     * larger replacement duration still waits for the next cast.</p>
     */
    boolean applyPendingProfileEvaluation() {
        // Example: with 50 mana reserved, a profile whose maximum is 40 stays pending and false is
        // returned; after the reservation is released, calling again applies it.
        if (pendingProfileEvaluation == null) return false;
        ResolvedManaProfile profile = pendingProfileEvaluation.getProfile();
        if (profile.getMaximumMana() < reservedMana) return false;
        if (pendingReloadLockoutClamp) clampLockoutAfterReload(profile.getLockoutTicks());
        boolean changed = applyResolvedProfile(profile);
        // Recorded after applyResolvedProfile because that call clears the accepted slot. A false
        // result here only means nothing changed, yet the evaluation still counts as accepted.
        acceptedProfileEvaluation = pendingProfileEvaluation;
        pendingProfileEvaluation = null;
        pendingReloadLockoutClamp = false;
        return changed;
    }

    public ManaProfileExplanation explainAcceptedProfile() {
        // Throws until an evaluation is applied after the last clear, copy or deserialize.
        if (acceptedProfileEvaluation == null)
            throw new IllegalStateException("No authoritative JAWMS mana-profile evaluation has been accepted yet.");
        return acceptedProfileEvaluation.toPublicExplanation();
    }

    public void advanceRevision() { revision++; }

    /** Copies durable data only; reservations and lockout state are not carried over. */
    public void copyFrom(ManaState original) {
        // Deferred loaded mana is not carried over; the original's current mana is copied instead.
        pendingLoadedMana = null;
        effectiveMaximum = original.effectiveMaximum;
        effectiveRegeneration = original.effectiveRegeneration;
        effectiveLockoutTicks = original.effectiveLockoutTicks;
        globalSpellEfficiency = original.globalSpellEfficiency;
        elementSpellEfficiency.clear();
        elementSpellEfficiency.putAll(original.elementSpellEfficiency);
        globalSpellCostMultiplier = original.globalSpellCostMultiplier;
        elementSpellCostMultiplier.clear();
        elementSpellCostMultiplier.putAll(original.elementSpellCostMultiplier);
        regenerateDuringPostCastLockout = original.regenerateDuringPostCastLockout;
        regenerateDuringContinuousCasting = original.regenerateDuringContinuousCasting;
        currentMana = clamp(original.currentMana);
        regenerationRemainder = 0.0D;
        remainingLockoutTicks = 0L;
        resetTransientCastingState();
        revision = original.revision + 1L;
        acceptedProfileEvaluation = null;
    }

    /** Stores durable intrinsic mana only. Effective modifiers are re-derived on load. */
    public NBTTagCompound serializeIntrinsicState() {
        NBTTagCompound tag = new NBTTagCompound();
        // Preserve deferred loaded mana; otherwise save current mana only when the
        // profile is not held or has already been accepted.
        if (pendingLoadedMana != null) tag.func_74768_a("currentMana", pendingLoadedMana);
        else if (!profileHeld() || hasAcceptedProfile()) tag.func_74768_a("currentMana", currentMana);
        return tag;
    }

    /**
     * Loaded values below zero become 0 and are kept as deferred mana for the next applied
     * profile. When the profile is not held, current mana is also set at once, clamped to the
     * present maximum. A saved 150 under a maximum of 100 gives current 100, and a later profile
     * with maximum 200 raises it to 150. Without the entry, the pool starts full.
     */
    public void deserializeIntrinsicState(NBTTagCompound tag) {
        acceptedProfileEvaluation = null;
        if (tag.func_150297_b("currentMana", 3)) {
            pendingLoadedMana = Math.max(0, tag.func_74762_e("currentMana"));
            if (!profileHeld()) currentMana = clamp(pendingLoadedMana);
        } else {
            pendingLoadedMana = null;
            currentMana = getMaximumMana();
        }
        regenerationRemainder = 0.0D;
        remainingLockoutTicks = 0L;
        resetTransientCastingState();
        revision++;
    }

    boolean hasPendingLoadedMana() { return pendingLoadedMana != null; }

    /**
     * Limits a value to the range [0, effective maximum].
     */
    private int clamp(int value) {
        return Math.max(0, Math.min(value, getMaximumMana()));
    }

    private static void requireNonNegative(int amount) {
        if (amount < 0) throw new IllegalArgumentException("Mana amount must not be negative.");
    }

    /** True only for a live reservation whose guaranteed capacity is still present. */
    boolean hasPayableReservation(ManaReservation reservation) {
        return reservation != null && reservation.belongsTo(this)
                && reservation.isActive() && reservation.getAmount() <= reservedMana
                && currentMana >= reservedMana;
    }

    private void requireActiveReservation(ManaReservation reservation) {
        if (reservation == null || !reservation.belongsTo(this) || !reservation.isActive())
            throw new IllegalStateException("Mana reservation is not active for this state.");
        // Prevents subtracting more than is reserved, which would push reservedMana negative.
        if (reservation.getAmount() > reservedMana)
            throw new IllegalStateException("Mana reservation accounting is inconsistent.");
    }

    /**
     * Full casting reset, including the retry block and the notice debounce;
     * resetContinuousCastingState alone keeps both.
     */
    private void resetTransientCastingState() {
        invalidateReservations();
        pendingProfileEvaluation = null;
        pendingReloadLockoutClamp = false;
        lastInsufficientNoticeTick = Long.MIN_VALUE;
        lastInsufficientRequired = -1;
        lastInsufficientAvailable = -1;
        resetContinuousCastingState();
        blockedContinuousCastHand = null;
        blockedContinuousSpellId = null;
    }

    private void resetContinuousCastingState() {
        continuousCastActive = false;
        continuousCastSuccessful = false;
        continuousCastInterrupted = false;
        continuousCastManaExhausted = false;
        continuousCastHand = null;
        continuousSpellId = null;
    }

    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean equals(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }
}
