// Stand-in for Minecraft's CommandHandler, written from this project's call sites; not the host's code.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentTranslation;

/** Runs a typed command line for a sender: look-up, permission check, then the command. */
public class CommandHandler {
    private final Map<String, CommandBase> commands = new HashMap<String, CommandBase>();
    private final MinecraftServer server;

    public CommandHandler(MinecraftServer server) {
        this.server = server;
    }

    public void func_71560_a(CommandBase command) {
        commands.put(command.func_71517_b(), command);
    }

    public int func_71556_a(ICommandSender sender, String rawCommand) {
        String line = rawCommand.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] words = line.split(" +");
        CommandBase command = commands.get(words[0]);
        if (command == null) {
            sender.func_145747_a(new TextComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_184882_a(server, sender)) {
            sender.func_145747_a(new TextComponentTranslation("commands.generic.permission"));
            return 0;
        }
        // Only a CommandException is caught here; the host also catches any other failure and
        // reports a generic error.
        try {
            command.func_184881_a(server, sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (CommandException exception) {
            sender.func_145747_a(new TextComponentTranslation(exception.getMessage(), exception.func_74844_a()));
            return 0;
        }
    }
}
