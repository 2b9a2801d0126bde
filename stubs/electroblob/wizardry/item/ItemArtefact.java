// Stand-in for Electroblob's Wizardry's ItemArtefact, written from this project's call sites; not the host's code.
package electroblob.wizardry.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import electroblob.wizardry.event.ArtefactCheckEvent;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * A ring, amulet or charm. Stand-in rule, kept simple: an enabled artefact counts while it sits in
 * one of the player's hotbar slots (main inventory 0-8) or the off-hand. Baubles slots do not count.
 */
public class ItemArtefact extends Item {
    public final Type type;
    private boolean enabled = true;

    public ItemArtefact(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the artefact is active for the player. Only enabled artefacts can be; an
     * ArtefactCheckEvent is posted first: cancelled means inactive, Result.ALLOW means active
     * whatever the slots hold; otherwise the slot rule above decides.
     */
    public static boolean isArtefactActive(EntityPlayer player, Item artefact) {
        if (!(artefact instanceof ItemArtefact) || !((ItemArtefact) artefact).isEnabled()) {
            return false;
        }
        ArtefactCheckEvent event = new ArtefactCheckEvent(player, (ItemArtefact) artefact);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        if (event.getResult() == Event.Result.ALLOW) {
            return true;
        }
        for (ItemStack stack : slots(player)) {
            if (!stack.func_190926_b() && stack.func_77973_b() == artefact) {
                return true;
            }
        }
        return false;
    }

    /**
     * The enabled artefacts in the counted slots, one entry per stack (so the same artefact held
     * twice appears twice), hotbar first then off-hand, filtered to the given types (all types if
     * none given). No event is posted.
     */
    public static List<ItemArtefact> getActiveArtefacts(EntityPlayer player, Type... types) {
        List<Type> wanted = Arrays.asList(types);
        List<ItemArtefact> result = new ArrayList<ItemArtefact>();
        for (ItemStack stack : slots(player)) {
            if (!stack.func_190926_b() && stack.func_77973_b() instanceof ItemArtefact) {
                ItemArtefact artefact = (ItemArtefact) stack.func_77973_b();
                if (artefact.isEnabled() && (wanted.isEmpty() || wanted.contains(artefact.type))) {
                    result.add(artefact);
                }
            }
        }
        return result;
    }

    private static List<ItemStack> slots(EntityPlayer player) {
        List<ItemStack> stacks = new ArrayList<ItemStack>(player.field_71071_by.field_70462_a.subList(0, 9));
        stacks.addAll(player.field_71071_by.field_184439_c);
        return stacks;
    }

    public enum Type {
        RING, AMULET, CHARM
    }
}
