// Stand-in for Electroblob's Wizardry's WizardryPotions, written from this project's call sites; not the host's code.
package electroblob.wizardry.registry;

import net.minecraft.potion.Potion;
import net.minecraft.util.ResourceLocation;

public final class WizardryPotions {
    public static final Potion font_of_mana = new Potion(new ResourceLocation("ebwizardry", "font_of_mana"));

    private WizardryPotions() {
    }
}
