// Stand-in for Minecraft's ITextComponent, written from this project's call sites; not the host's code.
package net.minecraft.util.text;

public interface ITextComponent {
    /** The text as a player reads it, without formatting. */
    String func_150260_c();
}
