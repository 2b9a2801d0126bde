// Stand-in for Forge's FakePlayer, written from this project's call sites; not the host's code.
package net.minecraftforge.common.util;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class FakePlayer extends EntityPlayerMP {
    public FakePlayer(WorldServer world, String name) {
        super(world.func_73046_m(), world, name);
    }
}
