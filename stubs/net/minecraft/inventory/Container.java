// Stand-in for Minecraft's Container, written from this project's call sites; not the host's code.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

public class Container {
    public List<Slot> field_75151_b = new ArrayList<Slot>();
    public int field_75152_c;

    public Slot func_75139_a(int index) {
        return field_75151_b.get(index);
    }
}
