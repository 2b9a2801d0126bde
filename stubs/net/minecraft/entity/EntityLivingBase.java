// Stand-in for Minecraft's EntityLivingBase, written from this project's call sites; not the host's code.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    private final Map<Potion, PotionEffect> activePotions = new HashMap<Potion, PotionEffect>();
    protected ItemStack activeItemStack = ItemStack.field_190927_a;
    private EnumHand activeHand;
    private float health = 20.0F;

    public EntityLivingBase(World world) {
        super(world);
    }

    public abstract ItemStack func_184582_a(EntityEquipmentSlot slot);

    public ItemStack func_184586_b(EnumHand hand) {
        return func_184582_a(hand == EnumHand.MAIN_HAND ? EntityEquipmentSlot.MAINHAND : EntityEquipmentSlot.OFFHAND);
    }

    public ItemStack func_184614_ca() {
        return func_184582_a(EntityEquipmentSlot.MAINHAND);
    }

    public ItemStack func_184592_cb() {
        return func_184582_a(EntityEquipmentSlot.OFFHAND);
    }

    public void func_184598_c(EnumHand hand) {
        ItemStack stack = func_184586_b(hand);
        if (!stack.func_190926_b() && !func_184587_cr()) {
            activeItemStack = stack;
            activeHand = hand;
        }
    }

    public boolean func_184587_cr() {
        return !activeItemStack.func_190926_b();
    }

    public EnumHand func_184600_cs() {
        return activeHand == null ? EnumHand.MAIN_HAND : activeHand;
    }

    public ItemStack func_184607_cu() {
        return activeItemStack;
    }

    /** Stops using the active item; the item is told it was released. */
    public void func_184597_cx() {
        if (!activeItemStack.func_190926_b()) {
            // The host passes the remaining use time here, but this always passes 0.
            activeItemStack.func_77973_b().onPlayerStoppedUsing(activeItemStack, field_70170_p, this, 0);
        }
        func_184602_cy();
    }

    public void func_184602_cy() {
        activeItemStack = ItemStack.field_190927_a;
        activeHand = null;
    }

    public PotionEffect func_70660_b(Potion potion) {
        return activePotions.get(potion);
    }

    public void func_70690_d(PotionEffect effect) {
        activePotions.put(effect.func_188419_a(), effect);
    }

    /** Takes the damage and, at zero health, dies and posts LivingDeathEvent as the host does. */
    public boolean attackEntityFrom(DamageSource source, float amount) {
        if (health <= 0.0F) {
            return false;
        }
        // Armour, damage resistance and the attack event are skipped, so the whole amount comes
        // off health.
        health -= amount;
        if (health <= 0.0F) {
            // The entity is marked dead at once here, while the host waits for its death animation
            // to end.
            field_70128_L = true;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source));
        }
        return true;
    }
}
