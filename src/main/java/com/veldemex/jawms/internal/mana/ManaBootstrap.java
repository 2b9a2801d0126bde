/*
 * Runs the mod's one-time mana setup. It registers the mana capability and network, then creates
 * one instance of each event handler and subscribes it to the Forge event bus and the FML bus. The
 * melee service goes only on the FML bus; the other three go on both. A synchronized check of a
 * static flag turns later calls into no-ops.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.internal.integration.wizardry.effect.WizardryKillManaService;
import com.veldemex.jawms.internal.integration.wizardry.effect.WizardryMeleeManaService;
import com.veldemex.jawms.internal.integration.wizardry.projectile.ForceArrowRefundTracker;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;

public final class ManaBootstrap
{
    private static boolean initialized;

    private ManaBootstrap()
    {
    }

    public static synchronized void initialize()
    {
        if ( initialized ) return;

        // The flag is set before any registration, so if one of them throws, later calls still
        // return early and do not retry.
        initialized = true;
        ManaCapability.register();
        ManaNetwork.register();

        // Each handler object is shared by both buses, so any state it holds is the same for
        // events from either bus.
        ManaEvents manaEvents = new ManaEvents();
        WizardryKillManaService killManaService = new WizardryKillManaService();
        WizardryMeleeManaService meleeManaService = new WizardryMeleeManaService();
        ForceArrowRefundTracker forceArrowRefundTracker = new ForceArrowRefundTracker();

        MinecraftForge.EVENT_BUS.register( manaEvents );
        MinecraftForge.EVENT_BUS.register( killManaService );
        MinecraftForge.EVENT_BUS.register( forceArrowRefundTracker );

        FMLCommonHandler.instance().bus().register( manaEvents );
        FMLCommonHandler.instance().bus().register( killManaService );
        FMLCommonHandler.instance().bus().register( meleeManaService );
        FMLCommonHandler.instance().bus().register( forceArrowRefundTracker );
    }
}
