// Stand-in for Minecraft's CommandBase, written from this project's call sites; not the host's code.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;

public abstract class CommandBase {
    public abstract String func_71517_b();

    public abstract String func_71518_a(ICommandSender sender);

    public int func_82362_a() {
        return 4;
    }

    public abstract void func_184881_a(MinecraftServer server, ICommandSender sender, String[] arguments)
            throws CommandException;

    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.canUseCommand(func_82362_a(), func_71517_b());
    }
}
