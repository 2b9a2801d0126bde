// Stand-in for Minecraft's World, written from this project's call sites; not the host's code.
package net.minecraft.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;

public class World {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w;
    protected long totalWorldTime;
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<Integer, Entity>();

    public World(WorldProvider provider, boolean remote) {
        this.field_73011_w = provider;
        this.field_72995_K = remote;
    }

    public MinecraftServer func_73046_m() {
        return null;
    }

    public long func_82737_E() {
        return totalWorldTime;
    }

    public boolean func_72838_d(Entity entity) {
        // The result of posting the join event is ignored, so a cancelled event still adds the
        // entity and returns true; Forge's World skips a cancelled non-player entity and returns
        // false.
        entity.field_70170_p = this;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinWorldEvent(entity));
        entitiesById.put(entity.func_145782_y(), entity);
        entity.onAddedToWorld();
        return true;
    }

    public void func_72900_e(Entity entity) {
        entitiesById.remove(entity.func_145782_y());
        entity.onRemovedFromWorld();
    }

    public Entity func_73045_a(int id) {
        return entitiesById.get(id);
    }
}
