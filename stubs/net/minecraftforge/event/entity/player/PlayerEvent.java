// Stand-in for Forge's PlayerEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerEvent extends Event {
    private final EntityPlayer entityPlayer;

    public PlayerEvent(EntityPlayer player) {
        this.entityPlayer = player;
    }

    public EntityPlayer getEntityPlayer() {
        return entityPlayer;
    }

    public static class Clone extends PlayerEvent {
        private final EntityPlayer original;
        /**
         * This value is stored but never exposed here. Forge's Clone returns it from isWasDeath.
         */
        private final boolean wasDeath;

        public Clone(EntityPlayer replacement, EntityPlayer original, boolean wasDeath) {
            super(replacement);
            this.original = original;
            this.wasDeath = wasDeath;
        }

        public EntityPlayer getOriginal() {
            return original;
        }

    }
}
