/*
 * Server command that accepts only the single argument reload, in any letter case, asks
 * GameplayRulesManager to reload the rules, and reports either the revision change with its
 * warning count or a failure that names the revision still active.
 */
package com.veldemex.jawms.internal.rules;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

public final class JawmsCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "jawms";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/jawms reload";
    }

    @Override
    public int func_82362_a() {
        return 4;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender,
            String[] arguments) throws CommandException {
        // Any other argument count or word throws with the usage text. For example, "/jawms
        // RELOAD" passes, but "/jawms reload now" fails.
        if (arguments.length != 1 || !"reload".equalsIgnoreCase(arguments[0])) {
            throw new CommandException(func_71518_a(sender));
        }
        GameplayRulesManager.ReloadResult result = GameplayRulesManager.reload(server);
        // A reload that did not publish leaves the old revision in place, so the error reports
        // getOldRevision.
        if (!result.isPublished()) {
            throw new CommandException("JAWMS reload failed; rules revision "
                    + result.getOldRevision() + " remains active. See the server log.");
        }
        sender.func_145747_a(new TextComponentString("JAWMS rules reloaded: revision "
                + result.getOldRevision() + " -> " + result.getNewRevision()
                + ", warnings=" + result.getWarningCount() + "."));
    }
}
