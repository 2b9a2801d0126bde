/*
 * Supplies the default proxy, whose methods do nothing or return a neutral value. Wand packets are
 * allowed, participant input and continuous casts are never blocked, suppressed or deferred, and
 * finish capture is LEGACY. Mana and spell cost queries hand back the value passed in. ClientProxy
 * overrides each of these methods with client behavior, and this class keeps no state of its own.
 */
package com.veldemex.jawms.proxy;

import com.veldemex.jawms.internal.casting.FinishContinuation;
import com.veldemex.jawms.internal.casting.ParticipantUseMessages;
import com.veldemex.jawms.internal.mana.ManaReadinessMessage;
import com.veldemex.jawms.internal.mana.ManaStateMessage;
import com.veldemex.jawms.internal.rules.GameplayRulesMessage;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;

import java.io.File;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/**
 * Not final, so ClientProxy can extend it and replace each hook.
 */
public class CommonProxy
{
    public boolean allowWandPacket(NetworkManager manager, INetHandler handler, Packet<?> packet)
    {
        // Every wand packet is allowed.
        return true;
    }

    public void wandInventoryWrite(InventoryPlayer inventory, int slot, ItemStack previous,
        ItemStack installed)
    {
    }

    public void wandSelectionChanged(InventoryPlayer inventory)
    {
    }

    public void acceptParticipantUseCapability(ParticipantUseMessages.Capability message,
        Object sender)
    {
        // Optional integration owned by the client proxy.
    }

    public void acceptParticipantUseClose(ParticipantUseMessages.Close message, Object sender)
    {
        // Optional integration owned by the client proxy.
    }

    public boolean isParticipantInputBlocked()
    {
        return false;
    }

    public void participantInputStarted(EntityPlayer player, EnumHand hand)
    {
    }

    public boolean isParticipantFinishSuppressed(EnumHand hand, ResourceLocation spellId)
    {
        return false;
    }

    public FinishContinuation.Capture beginParticipantFinish(EntityPlayer player,
        ItemStack expectedUse, EnumHand expectedHand, Spell expectedSpell)
    {
        // Always LEGACY, with no capture kept.
        return FinishContinuation.Capture.LEGACY;
    }

    public void endParticipantFinish(boolean synchronousContinuationCompleted)
    {
    }

    public boolean deferParticipantFinishAction(Runnable action)
    {
        // Returns false without running or storing the action.
        return false;
    }

    public boolean isParticipantFinishCaptureActive()
    {
        return false;
    }

    public void captureParticipantBaseCooldown(int baseCooldown)
    {
    }

    public boolean deferParticipantCooldown(int baseCooldown, SpellModifiers expectedModifiers,
        BiConsumer<ItemStack, Integer> cooldownOperation)
    {
        // Returns false and never calls cooldownOperation.
        return false;
    }

    public void observeParticipantUseArgument(EntityPlayer player, ItemStack stack)
    {
    }

    public void preInit(File configurationDirectory)
    {
        // Dedicated servers register no client mana state or HUD.
    }

    public void acceptLegacyMana(ManaStateMessage message, Object sender)
    {
        // Client-bound mana packets are only handled by the client proxy.
    }

    public void acceptManagedMana(ManaReadinessMessage message, Object sender)
    {
        // Client-bound mana packets are only handled by the client proxy.
    }

    public boolean isClientManaProfileHeld()
    {
        // No managed mana profile is ever reported as held.
        return false;
    }

    public void acceptManaState(int currentMana, int maximumMana, double regenPerSecond,
        long revision, double globalEfficiency,
        Map<Element, Double> elementEfficiency, double globalCostMultiplier,
        Map<Element, Double> elementCostMultiplier)
    {
        // The client proxy owns the local presentation snapshot.
    }

    public void acceptGameplayRules(GameplayRulesMessage message)
    {
        // The client proxy owns the received gameplay rules.
    }

    public int getClientAvailableMana(int fallback)
    {
        // Returns fallback unchanged.
        return fallback;
    }

    public int getClientMissingMana()
    {
        // Missing mana is always zero here.
        return 0;
    }

    public WizardryIntegrationRules getClientWizardryIntegrationRules()
    {
        // Returns null rather than any rule set.
        return null;
    }

    public boolean isClientContinuousCastBlocked(Spell spell, EnumHand hand)
    {
        return false;
    }

    public boolean isClientContinuousFinishSuppressed(Spell spell, EnumHand hand)
    {
        return false;
    }

    public void blockClientContinuousCast(Spell spell, EnumHand hand, boolean suppressFinish)
    {
        // The client proxy owns the local interaction barrier.
    }

    public int getClientFinalSpellCost(Spell spell, SpellModifiers modifiers, int vanillaCost)
    {
        // The vanilla cost is returned without any rule, multiplier or efficiency adjustment.
        return vanillaCost;
    }

    public void stopContinuousCastVisual(EnumHand hand, ResourceLocation spellId,
        boolean immediateReset)
    {
        // Only the client proxy has local presentation to cancel.
    }
}
