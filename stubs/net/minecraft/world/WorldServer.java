// Stand-in for Minecraft's WorldServer, written from this project's call sites; not the host's code.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;

public class WorldServer extends World {
    private final MinecraftServer server;

    public WorldServer(MinecraftServer server, int dimension) {
        super(new WorldProvider(dimension), false);
        this.server = server;
    }

    @Override
    public MinecraftServer func_73046_m() {
        return server;
    }

    public void func_152344_a(Runnable task) {
        server.func_152344_a(task);
    }

    public boolean func_152345_ab() {
        return server.func_152345_ab();
    }

    public void tick() {
        totalWorldTime++;
    }
}
