/*
 * Forge event handlers that attach a mana capability to every player entity and keep per-player
 * mana, cost, payment and use state in step with the player's lifecycle. Clone, respawn, dimension
 * change and logout each drop cached provider entries and clear transient state so nothing carries
 * over to a new entity or world. Login, respawn and dimension change then push the current
 * gameplay rules and a lifecycle label through ManaNetwork. The tick handler drives per-player
 * mana work once per tick.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.internal.casting.CastCostContextManager;
import com.veldemex.jawms.internal.casting.ParticipantUseService;
import com.veldemex.jawms.internal.casting.WizardryWandBridge;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentService;
import com.veldemex.jawms.internal.modifier.ManaProviderRegistry;
import com.veldemex.jawms.internal.rules.GameplayRules;
import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class ManaEvents {
    private static final ResourceLocation CAPABILITY_ID =
            new ResourceLocation("jawms", "player_mana");

    @SubscribeEvent
    public void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof EntityPlayer) {
            event.addCapability(CAPABILITY_ID, new ManaProvider((EntityPlayer) event.getObject()));
        }
    }

    @SubscribeEvent
    public void clonePlayer(PlayerEvent.Clone event) {
        // These six clears run for both the old and new entity before the side check, so they
        // happen whatever field_72995_K holds.
        CastCostContextManager.clearAll(event.getOriginal());
        CastCostContextManager.clearAll(event.getEntityPlayer());
        CastPaymentContextManager.clearAll(event.getOriginal());
        CastPaymentContextManager.clearAll(event.getEntityPlayer());
        CastPaymentService.clear(event.getOriginal());
        CastPaymentService.clear(event.getEntityPlayer());
        if (event.getEntityPlayer().field_70170_p.field_72995_K) {
            return;
        }
        ParticipantUseService.cancelUse(event.getOriginal());
        ManaProviderRegistry.instance().remove(event.getOriginal());
        ManaProviderRegistry.instance().remove(event.getEntityPlayer());
        ManaState original = event.getOriginal().getCapability(
                ManaCapability.INSTANCE,
                null);
        ManaState replacement = event.getEntityPlayer().getCapability(
                ManaCapability.INSTANCE,
                null);
        // The old entity's reservations are invalidated even when the new entity lacks the
        // capability.
        if (original != null) {
            original.invalidateReservations();
        }
        // Copying needs both capabilities; copyForClone receives the new player and the old
        // entity's state.
        if (original != null && replacement != null) {
            ManaService.copyForClone(event.getEntityPlayer(), original);
        }
    }

    @SubscribeEvent
    public void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, and only when field_72995_K is false, so this work runs
        // once per tick.
        if (event.phase != TickEvent.Phase.END || event.player.field_70170_p.field_72995_K) {
            return;
        }
        ManaState state = event.player.getCapability(ManaCapability.INSTANCE, null);
        GameplayRules rules = GameplayRulesManager.current();
        if (state != null) {
            // Deferred provider refreshes are consumed first, before any cast reconciliation or
            // use ticking below.
            ManaProviderRegistry.instance().consumeDeferredRefresh(event.player);
            // While profileHeld is true, continuous-cast reconciliation and participant-use
            // ticking pause, but tickPlayer still runs.
            if (!state.profileHeld()) {
                WizardryWandBridge.reconcileContinuousCast(event.player);
                ParticipantUseService.tick(event.player);
            }
            ManaService.tickPlayer(event.player, rules);
        }
    }

    @SubscribeEvent
    public void playerLoggedIn(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent event) {
        ParticipantUseService.login(event.player);
        ManaNetwork.synchronizeRules(event.player, GameplayRulesManager.current());
        ManaNetwork.synchronizeLifecycle(event.player, "login");
    }

    @SubscribeEvent
    public void playerRespawned(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerRespawnEvent event) {
        // Respawn repeats the registry, cost and payment cleanup for the new entity but does not
        // cancel participant use.
        ManaProviderRegistry.instance().remove(event.player);
        CastCostContextManager.clearAll(event.player);
        CastPaymentContextManager.clearAll(event.player);
        CastPaymentService.clear(event.player);
        ManaNetwork.synchronizeRules(event.player, GameplayRulesManager.current());
        ManaNetwork.synchronizeLifecycle(event.player, "respawn");
    }

    @SubscribeEvent
    public void playerChangedDimension(
            net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerChangedDimensionEvent event) {
        ParticipantUseService.cancelUse(event.player);
        ManaProviderRegistry.instance().remove(event.player);
        // Unlike respawn, this path clears state through ManaService.clearTransientLifecycleState
        // rather than calling the context managers directly.
        ManaService.clearTransientLifecycleState(event.player);
        ManaNetwork.synchronizeRules(event.player, GameplayRulesManager.current());
        ManaNetwork.synchronizeLifecycle(event.player, "dimension change");
    }

    @SubscribeEvent
    public void playerLoggedOut(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout removes the participant entry outright instead of only cancelling use, and sends
        // no network update.
        ParticipantUseService.remove(event.player);
        ManaService.clearTransientLifecycleState(event.player);
        ManaProviderRegistry.instance().remove(event.player);
    }
}
