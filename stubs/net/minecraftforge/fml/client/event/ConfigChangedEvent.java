// Stand-in for Forge's ConfigChangedEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ConfigChangedEvent extends Event {
    private final String modID;
    private final String configID;

    public ConfigChangedEvent(String modID, String configID) {
        this.modID = modID;
        this.configID = configID;
    }

    public String getModID() {
        return modID;
    }

    public static class OnConfigChangedEvent extends ConfigChangedEvent {
        public OnConfigChangedEvent(String modID, String configID) {
            super(modID, configID);
        }
    }
}
