// Stand-in for Electroblob's Wizardry's ArtefactCheckEvent, written from this project's call sites; not the host's code.
package electroblob.wizardry.event;

import electroblob.wizardry.item.ItemArtefact;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Asks whether an artefact is active: cancel to deny, a result of ALLOW forces it active. */
@Cancelable
public class ArtefactCheckEvent extends Event {
    private final EntityPlayer player;
    private final ItemArtefact artefact;

    public ArtefactCheckEvent(EntityPlayer player, ItemArtefact artefact) {
        this.player = player;
        this.artefact = artefact;
    }

    public EntityPlayer getEntityPlayer() {
        return player;
    }

}
