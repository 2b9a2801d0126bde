// Stand-in for Electroblob's Wizardry's ItemManaFlask, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import electroblob.wizardry.registry.WizardrySounds;
import electroblob.wizardry.util.EntityUtils;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

/**
 * A mana flask. Using it pours size.capacity mana into the first mana-storing item that is not
 * full, looked for in the main hand, the off-hand, the main inventory, then the armour slots.
 * The stand-in has no drinking time: the flask is used up on the right click itself.
 */
public class ItemManaFlask extends Item {
    public final Size size;

    public ItemManaFlask(Size size) {
        this.size = size;
    }

    public ActionResult<ItemStack> onItemRightClick(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        if (findTarget(player).func_190926_b()) {
            return new ActionResult<ItemStack>(EnumActionResult.FAIL, stack);
        }
        findAndChargeItem(stack, player);
        return new ActionResult<ItemStack>(EnumActionResult.SUCCESS, stack);
    }

    private void findAndChargeItem(ItemStack stack, EntityPlayer player) {
        ItemStack target = findTarget(player);
        if (target.func_190926_b()) {
            return;
        }
        ((IManaStoringItem) target.func_77973_b()).rechargeMana(target, size.capacity);
        EntityUtils.playSoundAtPlayer(player, WizardrySounds.ITEM_MANA_FLASK_USE, 1, 1);
        EntityUtils.playSoundAtPlayer(player, WizardrySounds.ITEM_MANA_FLASK_RECHARGE, 0.7f, 1.1f);
        if (!player.func_184812_l_()) {
            stack.func_190918_g(1);
        }
        player.func_184811_cZ().func_185145_a(this, 20);
    }

    private static ItemStack findTarget(EntityPlayer player) {
        if (chargeable(player.func_184614_ca())) {
            return player.func_184614_ca();
        }
        if (chargeable(player.func_184592_cb())) {
            return player.func_184592_cb();
        }
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (chargeable(stack)) {
                return stack;
            }
        }
        for (ItemStack stack : player.field_71071_by.field_70460_b) {
            if (chargeable(stack)) {
                return stack;
            }
        }
        return ItemStack.field_190927_a;
    }

    private static boolean chargeable(ItemStack stack) {
        if (stack.func_190926_b() || !(stack.func_77973_b() instanceof IManaStoringItem)) {
            return false;
        }
        IManaStoringItem item = (IManaStoringItem) stack.func_77973_b();
        return item.getMana(stack) < item.getManaCapacity(stack);
    }

    public enum Size {
        SMALL(75),
        MEDIUM(350),
        LARGE(1400);

        /** Mana one flask restores; not final, as the project rewrites it from its own rules. */
        public int capacity;

        Size(int capacity) {
            this.capacity = capacity;
        }
    }
}
