/*
 * Registers ManaState as a Forge capability with a default factory and an NBT storage. The storage
 * hands saving and loading to ManaState's intrinsic-state methods, and Forge fills the injected
 * handle after registration.
 */
package com.veldemex.jawms.internal.mana;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityInject;
import net.minecraftforge.common.capabilities.CapabilityManager;

public final class ManaCapability
{
    /**
     * Forge sets this field reflectively once the capability is registered, so it reads null until
     * then.
     */
    @CapabilityInject( ManaState.class )
    public static final Capability<ManaState> INSTANCE = null;

    private ManaCapability()
    {
    }

    public static void register()
    {
        CapabilityManager.INSTANCE.register( ManaState.class, new Storage(), ManaState::new );
    }

    private static final class Storage implements Capability.IStorage<ManaState>
    {
        @Override
        public NBTBase writeNBT( Capability<ManaState> capability, ManaState instance, EnumFacing side )
        {
            return instance.serializeIntrinsicState();
        }

        @Override
        public void readNBT( Capability<ManaState> capability, ManaState instance, EnumFacing side, NBTBase nbt )
        {
            // A null or non-compound tag fails instanceof and throws, so the instance is never
            // loaded from a different tag type.
            if ( !( nbt instanceof NBTTagCompound ) )
                throw new IllegalArgumentException( "JAWMS mana capability requires a compound NBT tag." );
            instance.deserializeIntrinsicState( (NBTTagCompound) nbt );
        }
    }
}
