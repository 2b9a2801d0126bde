/*
 * Restores mana to a server-side player who made a kill, from two Wizardry sources: siphon
 * upgrades on held wands, optionally boosted by the siphoning ring, and a flat extraction amount
 * for sorcery kills while the extraction ring is active. On each death event it reads the current
 * integration rules and computes both requested amounts. It then applies siphon before extraction
 * through the mana service. When the jawms.enableTestCommands system property is true, it also
 * stores a per-player snapshot of the inputs and results, which describeLastEffect reads and
 * logout or clearLastEffect removes.
 */
package com.veldemex.jawms.internal.integration.wizardry.effect;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.ManaMutationResult;
import com.veldemex.jawms.api.ManaPublicState;
import com.veldemex.jawms.internal.integration.wizardry.WizardryPassiveContributionAdapter;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.item.ItemArtefact;
import electroblob.wizardry.registry.WizardryItems;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Applies Wizardry kill siphon and extraction as server-authoritative mana
 * restoration.
 */
public final class WizardryKillManaService {
  /**
   * Per-player snapshot of the most recent kill effect, keyed by UUID. It is written only when
   * test commands are enabled and removed on logout or by clearLastEffect.
   */
  private static final Map<UUID, LastEffect> LAST_EFFECTS = new HashMap<>();

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public void onLivingDeath(LivingDeathEvent event) {
    // Only kills whose source yields an EntityPlayerMP from func_76346_g are handled; any other
    // killer ends the handler with no mana change.
    if (!(event.getSource().func_76346_g() instanceof EntityPlayerMP)) {
      return;
    }

    EntityPlayerMP player = (EntityPlayerMP) event.getSource().func_76346_g();
    if (player.field_70170_p.field_72995_K) {
      return;
    }

    WizardryIntegrationRules rules = GameplayRulesManager.current().getWizardryIntegrationRules();

    // With siphon disabled the level is 0, which makes the siphon request 0 and also rules out the
    // siphoning bonus on the next line.
    int siphonLevel = rules.isSiphonEnabled()
        ? WizardryPassiveContributionAdapter.aggregateHeldUpgrade(
        player, WizardryItems.siphon_upgrade, rules.getHeldWandAggregation())
        : 0;
    boolean siphoning = siphonLevel > 0
        && rules.isSiphoningEnabled()
        && ItemArtefact.isArtefactActive(player, WizardryItems.ring_siphoning);

    int siphonRequested =
        calculateSiphonRestoration(
            siphonLevel, rules.getSiphonManaPerLevel(), siphoning, rules.getSiphoningIncrease());

    // The player passed here is the one taken from func_76346_g, so classify returns FORCE_DAMAGE,
    // FORCE_ORB or AMBIGUOUS here, never WRONG_PLAYER; only the first two allow extraction.
    WizardrySorceryAttribution.Category attribution =
        WizardrySorceryAttribution.classify(event.getSource(), player);
    boolean extraction = rules.isExtractionEnabled()
        && WizardrySorceryAttribution.isSorcery(attribution)
        && ItemArtefact.isArtefactActive(player, WizardryItems.ring_extraction);
    int extractionRequested = extraction ? rules.getExtractionMana() : 0;

    IManaService mana = ManaApi.getManaService();
    // The states before and after bracket both restores, so the snapshot shows their combined
    // effect on mana and lockout.
    ManaPublicState before = mana.getState(player);
    // Siphon is applied first, so the extraction result reflects mana that already includes the
    // siphon gain; the service's actual amount may differ from the amount requested.
    int siphonActual = restore(mana, player, siphonRequested, true);
    int extractionActual = restore(mana, player, extractionRequested, false);
    ManaPublicState after = mana.getState(player);

    if (Boolean.getBoolean("jawms.enableTestCommands")) {
      LAST_EFFECTS.put(player.func_110124_au(), new LastEffect(
          rules.getRevision(), siphonLevel, rules.getHeldWandAggregation(), siphoning,
          attribution, extraction, siphonRequested, siphonActual, extractionRequested,
          extractionActual, before.getCurrentMana(), after.getCurrentMana(),
          before.getRemainingLockoutTicks(), after.getRemainingLockoutTicks()));
    }
  }

  /** Clears a player's last-effect snapshot on logout (no unbounded growth). */
  @SubscribeEvent
  public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
    LAST_EFFECTS.remove(event.player.func_110124_au());
  }

  /** Pure siphon restoration calculation, saturating to int. */
  public static int calculateSiphonRestoration(
      int upgradeLevel, int manaPerLevel, boolean siphoningActive, double siphoningIncreasePercent) {
    // Negative level or per-level mana are treated as 0. The product is taken in long, so two int
    // maxima cannot overflow before saturation.
    long base = (long) Math.max(0, upgradeLevel) * Math.max(0, manaPerLevel);
    if (base <= 0L) {
      return 0;
    }
    if (!siphoningActive || siphoningIncreasePercent <= 0) {
      return saturatingInt(base);
    }
    // Reached for NaN as well as infinity, because NaN fails the earlier <= 0 test; both return
    // Integer.MAX_VALUE.
    if (!Double.isFinite(siphoningIncreasePercent)) {
      return Integer.MAX_VALUE;
    }
    // The percent becomes a fraction, so 30.0 gives a multiplier of 1.300.
    BigDecimal multiplier = BigDecimal.ONE.add(
        BigDecimal.valueOf(siphoningIncreasePercent).movePointLeft(2));
    // Rounds up. Example: level 3 at 5 mana per level gives a base of 15, and 15 × 1.300 = 19.5
    // becomes 20.
    BigDecimal modified = BigDecimal.valueOf(base).multiply(multiplier)
        .setScale(0, RoundingMode.CEILING);
    if (modified.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0) {
      return Integer.MAX_VALUE;
    }
    return Math.max(0, modified.intValue());
  }

  /**
   * Returns the "none" text when no snapshot exists, such as with test commands off, after logout,
   * or after clearLastEffect.
   */
  public static String describeLastEffect(EntityPlayerMP player) {
    LastEffect effect = LAST_EFFECTS.get(player.func_110124_au());
    return effect == null ? "JAWMS integration last-effect=none." : effect.describe();
  }

  public static void clearLastEffect(EntityPlayerMP player) {
    LAST_EFFECTS.remove(player.func_110124_au());
  }

  private static int restore(
      IManaService mana, EntityPlayerMP player, int requested, boolean siphon) {
    // A zero or negative request skips the service call and counts as 0 actual, so disabled
    // effects leave no mutation behind.
    if (requested <= 0) {
      return 0;
    }
    // The boolean picks the cause passed to the service, so siphon and extraction restores are
    // reported as separate causes.
    ManaMutationResult result = mana.restoreMana(
        player, requested, siphon ? ManaCauses.WIZARDRY_SIPHON : ManaCauses.WIZARDRY_EXTRACTION);
    return result.getActualAmount();
  }

  /**
   * Callers pass only non-negative values, so only the upper bound needs capping.
   */
  private static int saturatingInt(long value) {
    return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
  }

  /**
   * Immutable record of one kill's rules revision, inputs, requested/actual amounts and
   * before/after mana and lockout.
   */
  private static final class LastEffect {
    private final long rulesRevision;
    private final int siphonLevel;
    private final WizardryIntegrationRules.HeldWandAggregation aggregation;
    private final boolean siphoning;
    private final WizardrySorceryAttribution.Category attribution;
    private final boolean extraction;
    private final int siphonRequested;
    private final int siphonActual;
    private final int extractionRequested;
    private final int extractionActual;
    private final int manaBefore;
    private final int manaAfter;
    private final long lockoutBefore;
    private final long lockoutAfter;

    private LastEffect(long rulesRevision, int siphonLevel,
        WizardryIntegrationRules.HeldWandAggregation aggregation, boolean siphoning,
        WizardrySorceryAttribution.Category attribution, boolean extraction,
        int siphonRequested, int siphonActual, int extractionRequested, int extractionActual,
        int manaBefore, int manaAfter, long lockoutBefore, long lockoutAfter) {
      this.rulesRevision = rulesRevision;
      this.siphonLevel = siphonLevel;
      this.aggregation = aggregation;
      this.siphoning = siphoning;
      this.attribution = attribution;
      this.extraction = extraction;
      this.siphonRequested = siphonRequested;
      this.siphonActual = siphonActual;
      this.extractionRequested = extractionRequested;
      this.extractionActual = extractionActual;
      this.manaBefore = manaBefore;
      this.manaAfter = manaAfter;
      this.lockoutBefore = lockoutBefore;
      this.lockoutAfter = lockoutAfter;
    }

    /**
     * Pairs print as requested/actual and before->after, for example "siphon=20/20, mana=40->60".
     */
    private String describe() {
      return "JAWMS integration last-effect rulesRevision=" + rulesRevision
          + ", siphonLevel=" + siphonLevel
          + ", aggregation=" + aggregation
          + ", siphoning=" + siphoning
          + ", attribution=" + attribution
          + ", extraction=" + extraction
          + ", siphon=" + siphonRequested + "/" + siphonActual
          + ", extractionMana=" + extractionRequested + "/" + extractionActual
          + ", mana=" + manaBefore + "->" + manaAfter
          + ", lockout=" + lockoutBefore + "->" + lockoutAfter + ".";
    }
  }
}
