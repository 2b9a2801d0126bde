/*
 * Forge event carrying a player, that player's public mana snapshots before and after a change,
 * and the cause of the change. The mana delta is computed once at construction as new current mana
 * minus old current mana. The no-argument constructor leaves every reference null and the delta at
 * 0.
 */
package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Carries immutable snapshots of a player's public mana state before and after a change,
 * together with its cause and the resulting change in current mana.
 */
public final class ManaStateChangeEvent extends Event {

    private final EntityPlayer player;
    private final ManaPublicState oldState;
    private final ManaPublicState newState;
    private final int actualManaDelta;
    private final ResourceLocation cause;

    /**
     * An instance built this way returns null from every getter except getActualManaDelta, which
     * returns 0.
     */
    @Deprecated
    public ManaStateChangeEvent() {
        this.player = null;
        this.oldState = null;
        this.newState = null;
        this.actualManaDelta = 0;
        this.cause = null;
    }

    public ManaStateChangeEvent(EntityPlayer player,
                                ManaPublicState oldState,
                                ManaPublicState newState,
                                ResourceLocation cause) {
        // Any null argument throws one shared NullPointerException.
        if (player == null || oldState == null || newState == null || cause == null) {
            throw new NullPointerException("Mana state event fields must not be null.");
        }
        this.player = player;
        this.oldState = oldState;
        this.newState = newState;
        // Delta example: old current 40 and new current 25 give -15; a rise from 25 to 40 gives
        // +15.
        this.actualManaDelta = newState.getCurrentMana() - oldState.getCurrentMana();
        this.cause = cause;
    }

    public EntityPlayer getPlayer() { return player; }
    public ManaPublicState getOldState() { return oldState; }
    public ManaPublicState getNewState() { return newState; }
    public int getActualManaDelta() { return actualManaDelta; }
    public ResourceLocation getCause() { return cause; }
}
