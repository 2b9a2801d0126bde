// Stand-in for Minecraft's EntityPlayerMP, written from this project's call sites; not the host's code.
package net.minecraft.entity.player;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;
    public int field_71093_bK;
    public final PlayerInteractionManager field_71134_c;
    private final MinecraftServer server;
    private final String name;
    private int permissionLevel;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, String name) {
        super(world);
        this.server = server;
        this.name = name;
        this.field_71134_c = new PlayerInteractionManager(world);
        this.field_71093_bK = world.field_73011_w.getDimension();
    }

    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }

    public MinecraftServer func_184102_h() {
        return server;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean canUseCommand(int level, String command) {
        // This compares a private level that starts at zero, while the host reads the player's
        // level from the server's operator list.
        return permissionLevel >= level;
    }
}
