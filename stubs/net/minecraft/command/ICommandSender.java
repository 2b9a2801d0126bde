// Stand-in for Minecraft's ICommandSender, written from this project's call sites; not the host's code.
package net.minecraft.command;

import net.minecraft.util.text.ITextComponent;

public interface ICommandSender {
    void func_145747_a(ITextComponent message);

    boolean canUseCommand(int permissionLevel, String command);
}
