/*
 * Supplies the client mana snapshot for the local player's connection, or the unavailable snapshot
 * when there is no player or no connection.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.client.ClientManaSnapshot;
import com.veldemex.jawms.internal.clientbridge.ClientManaViewBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.network.NetHandlerPlayClient;

/** Client view source scoped to the currently open connection. */
public final class ClientManaViewAdapter implements ClientManaViewBridge.View {
    @Override
    public ClientManaSnapshot getSnapshot() {
        EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        NetHandlerPlayClient connection = player == null ? null : player.field_71174_a;
        // Passes the connection only when the chained check on it succeeds; passing null makes
        // ClientManaState return the unavailable snapshot.
        return ClientManaState.snapshot(
                connection != null && connection.func_147298_b().func_150724_d()
                        ? connection
                        : null);
    }
}
