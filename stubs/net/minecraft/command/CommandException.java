// Stand-in for Minecraft's CommandException, written from this project's call sites; not the host's code.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] errorObjects;

    public CommandException(String message, Object... errorObjects) {
        super(message);
        this.errorObjects = errorObjects;
    }

    public Object[] func_74844_a() {
        return errorObjects;
    }
}
