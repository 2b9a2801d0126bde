// Stand-in for Forge's EventPriority, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.eventhandler;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
