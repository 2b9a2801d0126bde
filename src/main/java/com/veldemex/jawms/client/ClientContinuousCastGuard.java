/*
 * Records in static fields a single hand and spell whose continuous cast is blocked, along with
 * whether its finish should be suppressed. block sets that record, and isBlocked and
 * isFinishSuppressed are queried against it. A new block call replaces the earlier one, so only
 * one block exists at a time. The instance methods are event handlers: at the end of a client tick
 * with a block active and the key not held, they notify ManaNetwork and then clear; a disconnect
 * clears without notifying.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.internal.mana.ManaNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/**
 * Tracks a rejected continuous cast until the use key is released.
 */
public final class ClientContinuousCastGuard {

    /**
     * A null blockedHand means no block is active; the tick handler uses it as that flag.
     */
    private static EnumHand blockedHand;
    private static ResourceLocation blockedSpellId;
    private static boolean suppressFinish;

    public static void block(
            EnumHand hand,
            ResourceLocation spellId,
            boolean shouldSuppressFinish) {

        if (hand == null) {
            throw new NullPointerException("hand");
        }
        if (spellId == null) {
            throw new NullPointerException("spellId");
        }

        blockedHand = hand;
        blockedSpellId = spellId;
        suppressFinish = shouldSuppressFinish;
    }

    public static boolean isBlocked(EnumHand hand, ResourceLocation spellId) {

        // The hand is compared by reference, which works because it is an enum, and the spell id
        // is compared by value with null handled.
        return hand == blockedHand && equals(spellId, blockedSpellId);
    }

    public static boolean isFinishSuppressed(
            EnumHand hand,
            ResourceLocation spellId) {

        // The flag only takes effect while the same hand and spell are still blocked, so a stale
        // flag cannot suppress a different cast.
        return suppressFinish && isBlocked(hand, spellId);
    }

    /** Releases the block once the use key is no longer held. */
    @SubscribeEvent
    public void clientTick(TickEvent.ClientTickEvent event) {

        // Checking only the END phase runs this test once per tick instead of twice.
        if (event.phase == TickEvent.Phase.END
                && blockedHand != null
                && !Minecraft
                        .func_71410_x()
                        .field_71474_y
                        .field_74313_G
                        .func_151470_d()) {

            // Called before clear() because clear() nulls the hand and spell id passed here.
            ManaNetwork.releaseContinuousCastBlock(
                    blockedHand,
                    blockedSpellId);
            clear();
        }
    }

    @SubscribeEvent
    public void disconnected(
            FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {

        // Unlike the tick release, this drops the block without sending ManaNetwork a release
        // notice.
        clear();
    }

    static void clear() {

        blockedHand = null;
        blockedSpellId = null;
        suppressFinish = false;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object first, Object second) {

        return first == null
                ? second == null
                : first.equals(second);
    }
}
