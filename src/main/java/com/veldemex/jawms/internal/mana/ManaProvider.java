package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;

/**
 * Exposes the single mana capability instance attached to a player.
 *
 * <p>The capability and its NBT serialization use the same {@link ManaState} instance; only the
 * state's intrinsic part is written to NBT.</p>
 */
public final class ManaProvider implements ICapabilitySerializable<NBTTagCompound> {
    /**
     * One instance backs both the capability and NBT, so data loaded from NBT is what callers of
     * getCapability see.
     */
    private final ManaState state = new ManaState();

    /**
     * This constructor leaves readiness unconfigured.
     */
    public ManaProvider() {
    }

    /** Configures managed-profile readiness for the player from the current gameplay rules. */
    ManaProvider(EntityPlayer player) {
        // Uses the rules current when this provider is built; later rule changes do not reach this
        // call.
        ManaService.configureReadiness(player, state, GameplayRulesManager.current());
    }

    @Override
    public boolean hasCapability(@Nonnull Capability<?> capability, @Nullable EnumFacing facing) {
        return capability == ManaCapability.INSTANCE;
    }

    @Override
    @Nullable
    public <T> T getCapability(@Nonnull Capability<T> capability, @Nullable EnumFacing facing) {
        return capability == ManaCapability.INSTANCE
                ? ManaCapability.INSTANCE.cast(state)
                : null;
    }

    @Override
    public NBTTagCompound serializeNBT() {
        return state.serializeIntrinsicState();
    }

    @Override
    public void deserializeNBT(NBTTagCompound nbt) {
        state.deserializeIntrinsicState(nbt);
    }
}
