// Stand-in for Forge's FMLPreInitializationEvent, written from this project's call sites; not the host's code.
package net.minecraftforge.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent {
    private final File configurationDirectory;

    public FMLPreInitializationEvent(File configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    public File getModConfigurationDirectory() {
        return configurationDirectory;
    }
}
