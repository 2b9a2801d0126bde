// Stand-in for MixinBooter's ILateMixinLoader, written from this project's call sites; not the host's code.
package zone.rong.mixinbooter;

import java.util.List;

public interface ILateMixinLoader {
    List<String> getMixinConfigs();
}
