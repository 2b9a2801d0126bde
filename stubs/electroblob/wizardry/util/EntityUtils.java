// Stand-in for Electroblob's Wizardry's EntityUtils, written from this project's call sites; not the host's code.
package electroblob.wizardry.util;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.SoundEvent;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** Sound is not modelled by the stand-ins, so this does nothing. */
    public static void playSoundAtPlayer(EntityPlayer player, SoundEvent sound, float volume, float pitch) {
    }
}
