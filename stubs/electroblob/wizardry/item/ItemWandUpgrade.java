// Stand-in for Electroblob's Wizardry's ItemWandUpgrade, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import electroblob.wizardry.Wizardry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;

/** A wand upgrade. Its tooltip is its lang description ("item.<id>.desc") in grey, wrapped to 140 pixels. */
public class ItemWandUpgrade extends Item {
    @Override
    public void addInformation(ItemStack stack, World world, List<String> tooltip) {
        String description = Wizardry.proxy.translate("item." + getRegistryName() + ".desc",
                new Style().func_150238_a(TextFormatting.GRAY));
        tooltip.addAll(Minecraft.func_71410_x().field_71466_p.func_78271_c(description, 140));
    }
}
