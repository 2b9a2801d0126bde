// Stand-in for Minecraft's Entity, written from this project's call sites; not the host's code.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public class Entity {
    private static int nextEntityId;

    public World field_70170_p;
    public boolean field_70128_L;
    protected UUID entityUniqueID = UUID.randomUUID();
    /**
     * The first entity gets id 1 here, while the host hands out ids starting at 0.
     */
    private final int entityId = ++nextEntityId;
    private boolean addedToWorld;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities;

    /** Like the host, every new entity gathers its capabilities through AttachCapabilitiesEvent. */
    public Entity(World world) {
        this.field_70170_p = world;
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<Entity>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilities = new LinkedHashMap<ResourceLocation, ICapabilityProvider>(event.getCapabilities());
    }

    public UUID func_110124_au() {
        return entityUniqueID;
    }

    public void setUniqueId(UUID id) {
        entityUniqueID = id;
    }

    public int func_145782_y() {
        return entityId;
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    public void onAddedToWorld() {
        addedToWorld = true;
    }

    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
        for (ICapabilityProvider provider : capabilities.values()) {
            T value = provider.getCapability(capability, facing);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Saves the serializable capabilities under their ids, as a player save file does. */
    public NBTTagCompound writeCapabilities() {
        // The host saves these under a ForgeCaps tag inside the entity's data; here the caller
        // gets the bare compound.
        NBTTagCompound tag = new NBTTagCompound();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : capabilities.entrySet()) {
            if (entry.getValue() instanceof ICapabilitySerializable) {
                tag.func_74782_a(entry.getKey().toString(),
                        ((ICapabilitySerializable<?>) entry.getValue()).serializeNBT());
            }
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void readCapabilities(NBTTagCompound tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : capabilities.entrySet()) {
            NBTBase saved = tag.func_74781_a(entry.getKey().toString());
            if (saved != null && entry.getValue() instanceof ICapabilitySerializable) {
                ((ICapabilitySerializable) entry.getValue()).deserializeNBT(saved);
            }
        }
    }
}
