/*
 * Gives MixinBooter's late loader one mixin configuration to apply, returned as an immutable
 * single-element list.
 */
package com.veldemex.jawms.bootstrap;

import java.util.Collections;
import java.util.List;

import zone.rong.mixinbooter.ILateMixinLoader;

/** Registers the late mixin configuration. */
public final class JawmsLateMixinLoader implements ILateMixinLoader {
    @Override
    public List<String> getMixinConfigs() {
        return Collections.singletonList("mixins.jawms.late.json");
    }
}
