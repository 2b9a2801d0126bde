// Stand-in for Minecraft's PlayerInteractionManager, written from this project's call sites; not the host's code.
package net.minecraft.server.management;

import net.minecraft.world.World;

public class PlayerInteractionManager {
    public World field_73092_a;

    public PlayerInteractionManager(World world) {
        this.field_73092_a = world;
    }
}
