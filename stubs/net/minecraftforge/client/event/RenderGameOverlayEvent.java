// Stand-in for Forge's RenderGameOverlayEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class RenderGameOverlayEvent extends Event {
    private final float partialTicks;
    /**
     * Stored but never exposed: Forge's event also offers getResolution() and getType(), which
     * this stub lacks.
     */
    private final ScaledResolution resolution;

    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution) {
        this.partialTicks = partialTicks;
        this.resolution = resolution;
    }

    public float getPartialTicks() {
        return partialTicks;
    }

    public static class Chat extends RenderGameOverlayEvent {
        public int posX;
        public int posY;

        public Chat(float partialTicks, ScaledResolution resolution, int posX, int posY) {
            super(partialTicks, resolution);
            this.posX = posX;
            this.posY = posY;
        }
    }
}
