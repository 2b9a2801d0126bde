/*
 * Checks how final spell costs are rounded and how nested casts are paid. A chain spell costing 10
 * casts magic missile from inside its own cast. It then succeeds, fails or throws according to a
 * static switch, so one wand covers all three outcomes of the outer cast.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.internal.casting.SpellCostService;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;
import com.veldemex.jawms.internal.mana.ManaService;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.constants.Tier;
import electroblob.wizardry.registry.Spells;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

class CastCostRulesTest {
    private static final IManaService MANA = ManaApi.getManaService();
    /** What the chain spell does after casting magic missile: succeed, fail, or throw (null). */
    private static Boolean chainResult;
    /**
     * Registered in the static block before any test runs, so a wand can hold it; the first cast
     * shows its 10 being deducted.
     */
    private static final Spell CHAIN = new Spell("othermod", "chain", Element.MAGIC, Tier.NOVICE, 10, 0, false) {
        @Override
        public boolean cast(World world, EntityPlayer caster, EnumHand hand, int ticksInUse, SpellModifiers modifiers) {
            // The inner cast happens before the outer result is decided, so it is paid even when
            // the outer cast fails or throws.
            WovenWand.cast(caster.func_184586_b(hand), Spells.magic_missile, caster, hand, ticksInUse, modifiers);
            if (chainResult == null) {
                throw new IllegalStateException("chain broke");
            }
            return chainResult;
        }
    };

    static {
        Spell.registry.register(CHAIN);
    }

    @Test
    void costsRoundUpOnceFromTheDecimalFactorsWithFreeAndInvalidCases() {
        // Float factors are handled as their decimal value: 1.1f times 10 gives 11, not the 12 a
        // plain ceiling of the float product would give.
        assertEquals(11, SpellCostService.roundFinalCost(10, 1.1f, 1.0, 0, 100));
        // Likewise 0.3f times 10 gives 3, not 4.
        assertEquals(3, SpellCostService.roundFinalCost(10, 0.3f, 1.0, 0, 100));
        assertEquals(13, SpellCostService.roundFinalCost(10, 1.5f, 1.0, 20, 100));
        // A zero base cost stays free whatever the multiplier.
        assertEquals(0, SpellCostService.roundFinalCost(0, 2f, 1.0, 0, 100));
        // A cost that falls below 1 still rounds up to 1.
        assertEquals(1, SpellCostService.roundFinalCost(1, 0.1f, 1.0, 50, 100));
        // A zero or NaN multiplier is ignored, and the base cost of 10 stands.
        assertEquals(10, SpellCostService.roundFinalCost(10, 0f, 1.0, 0, 100));
        assertEquals(10, SpellCostService.roundFinalCost(10, Float.NaN, 1.0, 0, 100));
        // A result beyond int range is capped at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, SpellCostService.roundFinalCost(1e12, 1f, 1.0, 0, 100));
    }

    @Test
    void nestedCastsPayForThemselvesAndAFailedOrThrowingOuterCastIsReleased() {
        EntityPlayerMP player = ModHost.login("nested");
        WovenWand.hold(player, CHAIN);

        chainResult = true;
        assertEquals(EnumActionResult.SUCCESS, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        // The player starts at 60; the chain's 10 and the inner missile's 5 are both taken.
        assertEquals(60 - 10 - 5, MANA.getCurrentMana(player));

        chainResult = false;
        // The failed outer cast is released, but the missile inside it has already paid its 5.
        assertEquals(EnumActionResult.FAIL, WovenWand.rightClick(player, EnumHand.MAIN_HAND).func_188397_a());
        assertEquals(45 - 5, MANA.getCurrentMana(player));

        chainResult = null;
        // A throwing outer cast is released the same way, leaving only the inner 5 paid.
        assertThrows(IllegalStateException.class, () -> WovenWand.rightClick(player, EnumHand.MAIN_HAND));
        assertEquals(40 - 5, MANA.getCurrentMana(player));
        // Available mana equals current mana, so no amount is still held for the cast that threw.
        assertEquals(35, ManaService.getAvailableMana(player));
        // After the exception, the capture depth is back to 0 and casting is allowed again. Three
        // missile casts were made, one per click.
        assertEquals(0, WizardryWandBridge.captureAttemptDepth());
        assertEquals(3, Spells.magic_missile.castCount);
        assertTrue(WizardryWandBridge.isCastAllowed());
    }
}
