// Stand-in for Minecraft's EntityPlayerSP, written from this project's call sites; not the host's code.
package net.minecraft.client.entity;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    public final NetHandlerPlayClient field_71174_a;
    private boolean spectator;

    public EntityPlayerSP(World world, NetHandlerPlayClient connection) {
        super(world);
        this.field_71174_a = connection;
    }

    public boolean func_175149_v() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    @Override
    public boolean canUseCommand(int level, String command) {
        // Always false here, whatever the level; the host's client player compares the level with
        // its own permission level.
        return false;
    }
}
