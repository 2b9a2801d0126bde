// Stand-in for Minecraft's Potion, written from this project's call sites; not the host's code.
package net.minecraft.potion;

import net.minecraft.util.ResourceLocation;

public class Potion {
    private final ResourceLocation name;

    public Potion(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getRegistryName() {
        return name;
    }
}
