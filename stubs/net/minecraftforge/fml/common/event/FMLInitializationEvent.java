// Stand-in for Forge's FMLInitializationEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {
}
