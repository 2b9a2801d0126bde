// Stand-in for Electroblob's Wizardry's WizardrySounds, written from this project's call sites; not the host's code.
package electroblob.wizardry.registry;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public final class WizardrySounds {
    public static final SoundEvent ITEM_MANA_FLASK_USE =
            new SoundEvent(new ResourceLocation("ebwizardry", "item.mana_flask.use"));
    public static final SoundEvent ITEM_MANA_FLASK_RECHARGE =
            new SoundEvent(new ResourceLocation("ebwizardry", "item.mana_flask.recharge"));

    private WizardrySounds() {
    }
}
