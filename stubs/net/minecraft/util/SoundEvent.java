// Stand-in for Minecraft's SoundEvent, written from this project's call sites; not the host's code.
package net.minecraft.util;

public class SoundEvent {
    private final ResourceLocation name;

    public SoundEvent(ResourceLocation name) {
        this.name = name;
    }

}
