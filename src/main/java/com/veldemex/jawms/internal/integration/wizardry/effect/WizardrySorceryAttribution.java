package com.veldemex.jawms.internal.integration.wizardry.effect;

import electroblob.wizardry.entity.projectile.EntityForceOrb;
import electroblob.wizardry.util.IElementalDamage;
import electroblob.wizardry.util.MagicDamage;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.DamageSource;

/**
 * Classifies whether a kill is credited to the same player and is sorcery
 * damage, for extraction only.
 *
 * <p>Sorcery = damage of Wizardry's {@code MagicDamage.DamageType.FORCE}
 * element, or damage whose immediate source is a force orb owned by the
 * credited player. AMBIGUOUS = credited to the player but neither applies:
 * extraction is skipped.
 */
public final class WizardrySorceryAttribution {
  public enum Category {
    /** Credited to the player and the source's element is FORCE. */
    FORCE_DAMAGE,
    /** Credited to the player and the immediate source is a force orb owned
     *  by that player. */
    FORCE_ORB,
    /** No source, no player, or credited to a different entity. */
    WRONG_PLAYER,
    /** Credited to the player but the element is indeterminate. */
    AMBIGUOUS
  }

  private WizardrySorceryAttribution() {}

  public static Category classify(DamageSource source, EntityPlayer creditedPlayer) {
    // Reference comparison: only the same player object counts as credited, and any null gives
    // WRONG_PLAYER.
    if (source == null || creditedPlayer == null
        || source.func_76346_g() != creditedPlayer) {
      return Category.WRONG_PLAYER;
    }
    // The element is known only when the source implements IElementalDamage.
    boolean forceDamage = source instanceof IElementalDamage
        && ((IElementalDamage) source).getType() == MagicDamage.DamageType.FORCE;
    Entity immediate = source.func_76364_f();
    boolean forceOrb = immediate instanceof EntityForceOrb;
    boolean forceOrbOwnedByPlayer =
        forceOrb && ((EntityForceOrb) immediate).func_85052_h() == creditedPlayer;
    // Passes true because a mismatched or missing player has already returned.
    return classifyEvidence(true, forceDamage, forceOrb, forceOrbOwnedByPlayer);
  }

  /**
   * Pure decision over already-resolved evidence so every branch is testable
   * without a world: player match, per-source element, or force-orb ownership.
   */
  static Category classifyEvidence(boolean playerCredited, boolean forceDamage,
      boolean forceOrb, boolean forceOrbOwnedByCredited) {
    if (!playerCredited) {
      return Category.WRONG_PLAYER;
    }
    // The element is checked first, so a FORCE source from an orb is FORCE_DAMAGE.
    if (forceDamage) {
      return Category.FORCE_DAMAGE;
    }
    // An orb owned by another entity falls through to AMBIGUOUS.
    if (forceOrb && forceOrbOwnedByCredited) {
      return Category.FORCE_ORB;
    }
    return Category.AMBIGUOUS;
  }

  /** True only for categories that permit extraction. */
  public static boolean isSorcery(Category category) {
    return category == Category.FORCE_DAMAGE || category == Category.FORCE_ORB;
  }
}
