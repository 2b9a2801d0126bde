/*
 * Checks three Wizardry effects that go through the mana pool. A mana flask fills the player first
 * and then the emptiest wizard armour. A kill with sorcery damage restores mana through siphon
 * upgrades and the ring of extraction. A wand with the melee upgrade turns mana into extra hit
 * damage. Each test logs in fresh players through the host's server. The flask and melee services
 * are called directly, in the order the mixins named in the comments use.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.IManaService;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.internal.integration.wizardry.WizardryFlaskBridge;
import com.veldemex.jawms.internal.integration.wizardry.effect.WizardryMeleeManaService;

import electroblob.wizardry.item.ItemManaFlask;
import electroblob.wizardry.item.ItemWizardArmour;
import electroblob.wizardry.registry.WizardryItems;
import electroblob.wizardry.util.MagicDamage;
import electroblob.wizardry.util.WandHelper;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraftforge.common.ForgeHooks;

import org.junit.jupiter.api.Test;

class FlaskKillMeleeTest {
    static final IManaService MANA = ManaApi.getManaService();

    /**
     * Calls start before each login, then ticks once so the new player is set up before its mana
     * is changed.
     */
    static EntityPlayerMP player(String name) {
        ModHost.start();
        EntityPlayerMP player = ModHost.server.func_184103_al().login(name, false);
        ModHost.tick(1);
        return player;
    }

    /**
     * Applies the upgrade levels times, so the wand's level of that upgrade equals the count.
     */
    static ItemStack wand(Item upgrade, int levels) {
        ItemStack wand = new ItemStack(WizardryItems.magic_wand);
        for (int level = 0; level < levels; level++) {
            WandHelper.applyUpgrade(wand, upgrade);
        }
        return wand;
    }

    /**
     * Stores the given mana on the stack through Wizardry's armour item; getMana below reads it
     * back the same way.
     */
    static ItemStack armour(Item item, int mana) {
        ItemStack stack = new ItemStack(item);
        ((ItemWizardArmour) item).setMana(stack, mana);
        return stack;
    }

    static int mana(ItemStack armour) {
        return ((ItemWizardArmour) armour.func_77973_b()).getMana(armour);
    }

    @Test
    void flaskFillsThePlayerThenTheEmptiestArmour() {
        EntityPlayerMP player = player("drinker");
        ItemStack boots = armour(WizardryItems.wizard_boots, 30);
        ItemStack hat = armour(WizardryItems.wizard_hat, 100);
        player.field_71071_by.field_70460_b.set(0, boots);
        player.field_71071_by.field_70460_b.set(3, hat);
        // The tick lets the armour worn in feet slot 0 and head slot 3 be counted toward the
        // maximum.
        ModHost.tick(1);
        // The maximum is 80, the base 60 plus 10 each from boots and hat, so 70 leaves room for
        // 10.
        MANA.setCurrentMana(player, 70, ManaCauses.COMMAND);

        // ItemManaFlaskMixin: canRestore on the right click, restore when the drink is finished.
        int small = ItemManaFlask.Size.SMALL.capacity;
        assertTrue(WizardryFlaskBridge.canRestore(player, small));
        assertTrue(WizardryFlaskBridge.restore(player, small));

        // The small flask's 20 is split: 10 tops the player up from 70 to 80, and the other 10
        // goes to the boots, the emptier piece, raising them from 30 to 40. The hat stays at 100.
        assertEquals(20, small);
        assertEquals(80, MANA.getCurrentMana(player));
        assertEquals(40, mana(boots));
        assertEquals(100, mana(hat));

        ((ItemWizardArmour) WizardryItems.wizard_boots).setMana(boots, ItemWizardArmour.MANA_CAPACITY);
        ((ItemWizardArmour) WizardryItems.wizard_hat).setMana(hat, ItemWizardArmour.MANA_CAPACITY);
        // With the player full and both pieces at capacity, nothing can take mana, so the flask is
        // refused and the pool stays at 80.
        assertFalse(WizardryFlaskBridge.canRestore(player, small));
        assertFalse(WizardryFlaskBridge.restore(player, small));
        assertEquals(80, MANA.getCurrentMana(player));
    }

    @Test
    void siphonAndExtractionRestoreManaOnASorceryKill() {
        EntityPlayerMP player = player("killer");
        EntityPlayerMP victim = player("victim");
        player.field_71071_by.field_70462_a.set(0, wand(WizardryItems.siphon_upgrade, 2));
        player.field_71071_by.field_70462_a.set(1, new ItemStack(WizardryItems.ring_extraction));
        MANA.setCurrentMana(player, 10, ManaCauses.COMMAND);

        // Damage of 100 is meant to kill the victim with the player as the magic damage source.
        victim.attackEntityFrom(MagicDamage.causeDirectMagicDamage(player, MagicDamage.DamageType.FORCE), 100);

        // Two siphon levels at 3 mana each, plus the ring's 5, are added to the starting 10,
        // giving 21.
        assertEquals(10 + 2 * 3 + 5, MANA.getCurrentMana(player));
    }

    @Test
    void meleeWandHitDealsExtraDamageForMana() {
        EntityPlayerMP player = player("fighter");
        EntityPlayerMP target = player("target");
        player.field_71071_by.field_70462_a.set(0, wand(WizardryItems.melee_upgrade, 1));
        MANA.setCurrentMana(player, 7, ManaCauses.COMMAND);
        // A plain entity damage source from the player, not a magic one, as a melee hit would
        // give.
        DamageSource hit = new EntityDamageSource("player", player);

        // EntityLivingBaseMixin: Forge's damage hook, then the melee service.
        assertEquals(7F, WizardryMeleeManaService.applyFinalDamage(target, hit, ForgeHooks.onLivingDamage(target, hit, 5F)));
        assertEquals(3, MANA.getCurrentMana(player));
        // Too little mana left for the next hit: plain damage, nothing taken.
        assertEquals(5F, WizardryMeleeManaService.applyFinalDamage(target, hit, ForgeHooks.onLivingDamage(target, hit, 5F)));
        assertEquals(3, MANA.getCurrentMana(player));
    }
}
