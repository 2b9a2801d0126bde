// Stand-in for Minecraft's PlayerList, written from this project's call sites; not the host's code.
package net.minecraft.server.management;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;

/** The online players, their saved data, and logging in, out, respawning and changing worlds. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();
    private final Map<UUID, NBTTagCompound> savedPlayers = new HashMap<UUID, NBTTagCompound>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<EntityPlayerMP> func_181057_v() {
        return players;
    }

    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP player : players) {
            if (player.func_110124_au().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public EntityPlayerMP login(String name, boolean local) {
        EntityPlayerMP player = createPlayer(name);
        initializeConnectionToPlayer(player, local);
        return player;
    }

    public EntityPlayerMP createPlayer(String name) {
        EntityPlayerMP player = new EntityPlayerMP(server, server.func_71218_a(0), name);
        player.setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        return player;
    }

    /**
     * Logs a player in: reads its saved data, opens its connection (joined to this process's
     * client when local), puts it in its world and fires the logged-in event.
     */
    public void initializeConnectionToPlayer(EntityPlayerMP player, boolean local) {
        NBTTagCompound saved = savedPlayers.get(player.func_110124_au());
        if (saved != null) {
            player.readCapabilities(saved);
        }
        NetworkManager connection = new NetworkManager(false);
        new NetHandlerPlayServer(server, connection, player);
        if (local) {
            Minecraft.func_71410_x().connect(player);
        }
        players.add(player);
        player.func_71121_q().func_72838_d(player);
        FMLCommonHandler.instance().firePlayerLoggedIn(player);
    }

    public void logout(EntityPlayerMP player) {
        FMLCommonHandler.instance().firePlayerLoggedOut(player);
        // Keeps only what writeCapabilities returns, in memory for this PlayerList, where
        // Minecraft writes the whole player to the world's save.
        savedPlayers.put(player.func_110124_au(), player.writeCapabilities());
        player.func_71121_q().func_72900_e(player);
        players.remove(player);
        NetworkManager connection = player.field_71135_a.func_147362_b();
        connection.func_150718_a();
        if (connection.getRemote() != null && connection.getRemote().func_150729_e() == Minecraft.func_71410_x().func_147114_u()) {
            Minecraft.func_71410_x().disconnect();
        }
    }

    /** Replaces the player with a new entity on the same connection, as after death. */
    public EntityPlayerMP respawn(EntityPlayerMP original, boolean endConquered) {
        original.func_71121_q().func_72900_e(original);
        EntityPlayerMP replacement = new EntityPlayerMP(server, server.func_71218_a(endConquered ? original.field_71093_bK : 0),
                original.getName());
        replacement.setUniqueId(original.func_110124_au());
        replacement.field_71135_a = original.field_71135_a;
        replacement.field_71135_a.field_147369_b = replacement;
        // Nothing is copied to the replacement except through this event, where Minecraft's
        // copyFrom carries player state over before posting it.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(replacement, original, !endConquered));
        players.set(players.indexOf(original), replacement);
        replacement.func_71121_q().func_72838_d(replacement);
        FMLCommonHandler.instance().firePlayerRespawnEvent(replacement, endConquered);
        return replacement;
    }

    /**
     * Sends no packets and keeps the player's position, where Minecraft's transfer sends a respawn
     * packet and places the player through a teleporter.
     */
    public void changeDimension(EntityPlayerMP player, int dimension) {
        int from = player.field_71093_bK;
        player.func_71121_q().func_72900_e(player);
        WorldServer destination = server.func_71218_a(dimension);
        player.field_71093_bK = dimension;
        player.field_71134_c.field_73092_a = destination;
        destination.func_72838_d(player);
        FMLCommonHandler.instance().firePlayerChangedDimensionEvent(player, from, dimension);
    }
}
