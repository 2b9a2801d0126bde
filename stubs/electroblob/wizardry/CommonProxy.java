// Stand-in for Electroblob's Wizardry's CommonProxy, written from this project's call sites; not the host's code.
package electroblob.wizardry;

import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.translation.I18n;

public class CommonProxy {
    /** The lang key formatted with the arguments, prefixed by the style's colour code if it has one. */
    public String translate(String key, Style style, Object... args) {
        String text = I18n.func_74837_a(key, args);
        TextFormatting color = style == null ? null : style.func_150215_a();
        return color == null ? text : color + text;
    }
}
