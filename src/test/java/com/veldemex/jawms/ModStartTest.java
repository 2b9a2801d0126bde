/*
 * Checks that initialize publishes the gameplay rules at revision 1, and that start registers
 * /jawms reload, which raises the revision to 2 with no warnings.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldemex.jawms.internal.rules.GameplayRulesManager;

import org.junit.jupiter.api.Test;

class ModStartTest {
    @Test
    void startPublishesTheRulesAndRegistersTheReloadCommand() {
        ModHost.initialize();
        assertEquals(1L, GameplayRulesManager.current().getRevision());

        ModHost.start();
        assertEquals("JAWMS rules reloaded: revision 1 -> 2, warnings=0.", ModHost.command("/jawms reload"));
    }
}
