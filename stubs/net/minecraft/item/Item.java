// Stand-in for Minecraft's Item, written from this project's call sites; not the host's code.
package net.minecraft.item;

import java.util.List;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.World;

public class Item {
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e =
            new RegistryNamespaced<ResourceLocation, Item>();

    private ResourceLocation registryName;
    private int maxDamage;

    /** Names the item and enters it in the item registry, as the host's registry event does. */
    public Item setRegistryName(String namespace, String path) {
        registryName = new ResourceLocation(namespace, path);
        field_150901_e.func_82595_a(registryName, this);
        return this;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public Item func_77656_e(int maxDamage) {
        this.maxDamage = maxDamage;
        return this;
    }

    public int getMaxDamage(ItemStack stack) {
        return maxDamage;
    }

    /** Adds the item's own tooltip lines; a plain item adds none. */
    public void addInformation(ItemStack stack, World world, List<String> tooltip) {
    }

    public void onPlayerStoppedUsing(ItemStack stack, World world, EntityLivingBase user, int timeLeft) {
    }

    @Override
    public String toString() {
        return String.valueOf(registryName);
    }
}
