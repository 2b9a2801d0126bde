// Stand-in for Minecraft's IThreadListener, written from this project's call sites; not the host's code.
package net.minecraft.util;

public interface IThreadListener {
    void func_152344_a(Runnable task);

    boolean func_152345_ab();
}
