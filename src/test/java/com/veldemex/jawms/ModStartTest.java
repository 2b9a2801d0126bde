package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void startWritesTheConfigsPublishesRulesAndRegistersTheCommand() {
        ModHost.initialize();

        assertTrue(ModHost.configFile("jawms.cfg").isFile());
        assertTrue(ModHost.configFile("integrations/ebwizardry.cfg").isFile());
        assertEquals(1L, GameplayRulesManager.current().getRevision());

        ModHost.start();
        assertEquals("/jawms reload", ModHost.command("/jawms nonsense"));
    }
}
