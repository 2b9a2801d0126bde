/*
 * Routes the shared proxy calls to client-side holders: wand packet filtering, the participant-use
 * guard, received mana state and gameplay rules, and the continuous-cast guard. preInit loads the
 * HUD configuration, installs the client views into the bridge classes and registers the client
 * handlers on the event buses. Mana and spell cost queries are answered from received state. They
 * fall back to the vanilla value passed in when ClientManaState is not available or the rules
 * revision is negative.
 */
package com.veldemex.jawms.proxy;

import com.veldemex.jawms.client.ClientContinuousCastGuard;
import com.veldemex.jawms.client.ClientGameplayRules;
import com.veldemex.jawms.client.ClientHudConfigManager;
import com.veldemex.jawms.client.ClientManaState;
import com.veldemex.jawms.client.ClientManaViewAdapter;
import com.veldemex.jawms.client.ClientParticipantUseGuard;
import com.veldemex.jawms.client.ClientWandPublications;
import com.veldemex.jawms.client.ManaHudRenderer;
import com.veldemex.jawms.client.ManaItemTooltipHandler;
import com.veldemex.jawms.internal.casting.CastCostContextManager;
import com.veldemex.jawms.internal.casting.FinishContinuation;
import com.veldemex.jawms.internal.casting.ParticipantUseMessages;
import com.veldemex.jawms.internal.casting.SpellCostService;
import com.veldemex.jawms.internal.clientbridge.ClientConfiguredFlaskViewBridge;
import com.veldemex.jawms.internal.clientbridge.ClientManaViewBridge;
import com.veldemex.jawms.internal.integration.wizardry.payment.CastPaymentContextManager;
import com.veldemex.jawms.internal.mana.ManaReadinessMessage;
import com.veldemex.jawms.internal.mana.ManaStateMessage;
import com.veldemex.jawms.internal.rules.GameplayRulesMessage;
import com.veldemex.jawms.internal.rules.WizardryIntegrationRules;

import electroblob.wizardry.constants.Element;
import electroblob.wizardry.item.ItemWand;
import electroblob.wizardry.spell.Spell;
import electroblob.wizardry.util.SpellModifiers;
import electroblob.wizardry.util.WandHelper;

import java.io.File;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Overrides every hook of CommonProxy, either forwarding to a client class or deriving the value
 * from received mana and rules.
 */
public final class ClientProxy extends CommonProxy
{
    @Override
    public boolean allowWandPacket(NetworkManager manager, INetHandler handler, Packet<?> packet)
    {
        // The boolean from ClientWandPublications decides whether the packet is allowed, where
        // CommonProxy always allows it.
        return ClientWandPublications.receive(handler, packet);
    }

    @Override
    public void wandInventoryWrite(InventoryPlayer inventory, int slot, ItemStack previous,
        ItemStack installed)
    {
        ClientWandPublications.wrote(inventory, slot, previous, installed);
    }

    @Override
    public void wandSelectionChanged(InventoryPlayer inventory)
    {
        // The inventory argument is not used; a selection change only triggers
        // ClientWandPublications.tick.
        ClientWandPublications.tick();
    }

    @Override
    public void observeParticipantUseArgument(EntityPlayer player, ItemStack stack)
    {
        ClientParticipantUseGuard.observeArgument(player, stack);
    }

    @Override
    public void acceptParticipantUseCapability(ParticipantUseMessages.Capability message,
        Object handler)
    {
        ClientParticipantUseGuard.capability(message, handler);
    }

    @Override
    public void acceptParticipantUseClose(ParticipantUseMessages.Close message, Object handler)
    {
        ClientParticipantUseGuard.close(message, handler);
    }

    @Override
    public boolean isParticipantInputBlocked()
    {
        return ClientParticipantUseGuard.blocked();
    }

    @Override
    public void participantInputStarted(EntityPlayer player, EnumHand hand)
    {
        ClientParticipantUseGuard.started(player, hand);
    }

    @Override
    public boolean isParticipantFinishSuppressed(EnumHand hand, ResourceLocation spellId)
    {
        return ClientParticipantUseGuard.suppressed(hand, spellId);
    }

    @Override
    public FinishContinuation.Capture beginParticipantFinish(EntityPlayer player,
        ItemStack wand, EnumHand hand, Spell spell)
    {
        // Returns the guard's capture in place of the LEGACY capture that CommonProxy returns.
        return ClientParticipantUseGuard.begin(player, wand, hand, spell);
    }

    @Override
    public void endParticipantFinish(boolean success)
    {
        ClientParticipantUseGuard.end(success);
    }

    @Override
    public boolean deferParticipantFinishAction(Runnable action)
    {
        return ClientParticipantUseGuard.defer(action);
    }

    @Override
    public boolean isParticipantFinishCaptureActive()
    {
        return ClientParticipantUseGuard.capturing();
    }

    @Override
    public void captureParticipantBaseCooldown(int baseCooldown)
    {
        ClientParticipantUseGuard.baseCooldown(baseCooldown);
    }

    @Override
    public boolean deferParticipantCooldown(int baseCooldown, SpellModifiers modifiers,
        BiConsumer<ItemStack, Integer> operation)
    {
        // The guard decides whether to defer and whether to run the operation; CommonProxy never
        // defers.
        return ClientParticipantUseGuard.cooldown(baseCooldown, modifiers, operation);
    }

    @Override
    public void preInit(File configurationDirectory)
    {
        // Configures the HUD manager from the configuration directory before its handler instance
        // is registered further down.
        ClientHudConfigManager.configure(configurationDirectory);
        // Installs the client implementations into the bridge classes, with the flask view given
        // as a method reference to ClientGameplayRules' configured snapshot.
        ClientManaViewBridge.installClientView(new ClientManaViewAdapter());
        ClientConfiguredFlaskViewBridge.installClientView(ClientGameplayRules::getConfiguredFlaskSnapshot);

        // The renderer and tooltip handler go on the Forge event bus; the state, rules, guard and
        // HUD config handlers go on the bus returned by FMLCommonHandler.
        MinecraftForge.EVENT_BUS.register(new ManaHudRenderer());
        MinecraftForge.EVENT_BUS.register(new ManaItemTooltipHandler());
        FMLCommonHandler.instance().bus().register(new ClientManaState());
        FMLCommonHandler.instance().bus().register(new ClientGameplayRules());
        FMLCommonHandler.instance().bus().register(new ClientContinuousCastGuard());
        FMLCommonHandler.instance().bus().register(new ClientParticipantUseGuard());
        FMLCommonHandler.instance().bus().register(new ClientHudConfigManager());
    }

    @Override
    public void acceptLegacyMana(ManaStateMessage message, Object sender)
    {
        // The message is delivered only when ClientManaState.acceptsLegacy approves the sender
        // against the value read from Minecraft.func_71410_x(); otherwise it is dropped.
        if (ClientManaState.acceptsLegacy(sender, Minecraft.func_71410_x().func_147114_u()))
        {
            message.deliver();
        }
    }

    @Override
    public void acceptManagedMana(ManaReadinessMessage message, Object sender)
    {
        // Unlike the legacy path, no check is made here; ClientManaState.acceptManaged receives
        // the message and sender and decides itself.
        ClientManaState.acceptManaged(message, sender,
            Minecraft.func_71410_x().func_147114_u());
    }

    @Override
    public boolean isClientManaProfileHeld()
    {
        return ClientManaState.isManagedHeld(Minecraft.func_71410_x().func_147114_u());
    }

    @Override
    public void acceptManaState(int currentMana, int maximumMana, double regenPerSecond,
        long revision, double globalEfficiency,
        Map<Element, Double> elementEfficiency, double globalCostMultiplier,
        Map<Element, Double> elementCostMultiplier)
    {
        ClientManaState.accept(currentMana, maximumMana, regenPerSecond, revision,
            globalEfficiency, elementEfficiency, globalCostMultiplier, elementCostMultiplier);
    }

    @Override
    public void acceptGameplayRules(GameplayRulesMessage message)
    {
        ClientGameplayRules.accept(message);
    }

    @Override
    public int getClientAvailableMana(int vanillaMana)
    {
        // With client state available and 40 current mana this returns 40 whatever vanillaMana is;
        // without it, vanillaMana passes through unchanged.
        return ClientManaState.isAvailable() ? ClientManaState.getCurrentMana() : vanillaMana;
    }

    @Override
    public int getClientMissingMana()
    {
        // Maximum minus current, clamped at zero. Maximum 100 with current 30 gives 70, current
        // 120 with maximum 100 gives 0, and unavailable state gives 0.
        return ClientManaState.isAvailable()
            ? Math.max(0, ClientManaState.getMaximumMana() - ClientManaState.getCurrentMana())
            : 0;
    }

    @Override
    public WizardryIntegrationRules getClientWizardryIntegrationRules()
    {
        return ClientGameplayRules.getIntegrationRules();
    }

    @Override
    public boolean isClientContinuousCastBlocked(Spell spell, EnumHand hand)
    {
        // Non-continuous spells are never blocked, and the guard is not consulted for them.
        return spell.isContinuous
            && ClientContinuousCastGuard.isBlocked(hand, spell.getRegistryName());
    }

    @Override
    public boolean isClientContinuousFinishSuppressed(Spell spell, EnumHand hand)
    {
        return spell.isContinuous
            && ClientContinuousCastGuard.isFinishSuppressed(hand, spell.getRegistryName());
    }

    @Override
    public void blockClientContinuousCast(Spell spell, EnumHand hand, boolean suppressFinish)
    {
        // A block request for a non-continuous spell is silently ignored.
        if (spell.isContinuous)
        {
            ClientContinuousCastGuard.block(hand, spell.getRegistryName(), suppressFinish);
        }
    }

    @Override
    public int getClientFinalSpellCost(Spell spell, SpellModifiers modifiers, int vanillaCost)
    {
        // A negative rules revision returns vanillaCost untouched, without consulting the mana
        // state.
        if (ClientGameplayRules.getRevision() < 0L)
        {
            return vanillaCost;
        }

        // The configured cost is looked up by registry name, with the spell's own cost passed as
        // the default.
        double baseCost = ClientGameplayRules.getSpellCost(
            spell.getRegistryName(), spell.getCost());
        // Combines the base cost with the "cost" modifier, the element's cost multiplier and
        // efficiency, and the efficiency scale; SpellCostService.roundFinalCost does the
        // combination and rounding.
        return SpellCostService.roundFinalCost(baseCost, modifiers.get("cost"),
            ClientManaState.getSpellCostMultiplier(spell.getElement()),
            ClientManaState.getSpellEfficiency(spell.getElement()),
            ClientGameplayRules.getEfficiencyScale());
    }

    @Override
    public void stopContinuousCastVisual(EnumHand hand, ResourceLocation spellId,
        boolean immediateReset)
    {
        EntityPlayer player = Minecraft.func_71410_x().field_71439_g;
        // Without a local player, nothing is cleared or blocked.
        if (player == null)
        {
            return;
        }

        // Both contexts for this hand are cleared before the wand checks, so they are dropped even
        // when the hand no longer holds a matching continuous spell.
        CastCostContextManager.clear(player, hand);
        CastPaymentContextManager.clear(player, hand);

        ItemStack wand = player.func_184586_b(hand);
        if (!(wand.func_77973_b() instanceof ItemWand))
        {
            return;
        }

        Spell currentSpell = WandHelper.getCurrentSpell(wand);
        // A stop for a spell other than the wand's current continuous one ends here and leaves the
        // guard untouched.
        if (!currentSpell.isContinuous || !spellId.equals(currentSpell.getRegistryName()))
        {
            return;
        }

        // immediateReset doubles as the finish-suppression flag, and only when it is set is
        // func_184602_cy called on the player.
        ClientContinuousCastGuard.block(hand, spellId, immediateReset);
        if (immediateReset)
        {
            player.func_184602_cy();
        }
    }

}
