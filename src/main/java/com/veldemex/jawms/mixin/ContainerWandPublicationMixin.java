/*
 * Makes the container's detectAndSendChanges visible to ServerWandBindings as one copy scope. The
 * whole method runs between beginCopies and endCopies. Inside it, the ItemStack.copy call is
 * bracketed by beforeCopy, which gets the slot from func_75139_a and the live stack, and by
 * copied, which gets the Source from beforeCopy and the new snapshot.
 */
package com.veldemex.jawms.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.veldemex.jawms.internal.casting.ServerWandBindings;

import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Container.class)
public abstract class ContainerWandPublicationMixin {
    @WrapMethod(method = "detectAndSendChanges", require = 1, expect = 1)
    private void jawms$copyScope(Operation<Void> original) {
        ServerWandBindings.beginCopies();
        try {
            original.call();
        } finally {
            // endCopies sits in finally, so the scope closes even when the original method throws.
            ServerWandBindings.endCopies();
        }
    }

    @WrapOperation(
        method = "detectAndSendChanges",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;copy()Lnet/minecraft/item/ItemStack;"),
        require = 1,
        expect = 1
    )
    private ItemStack jawms$sourceBeforeCopy(
        ItemStack live,
        Operation<ItemStack> original,
        @Local int slot
    ) {
        // beforeCopy runs before the snapshot exists, so it sees only the live stack and the slot
        // for this index.
        ServerWandBindings.Source source =
            ServerWandBindings.beforeCopy(((Container) (Object) this).func_75139_a(slot), live);
        ItemStack snapshot = original.call(live);
        ServerWandBindings.copied(source, snapshot);
        // The snapshot comes back unchanged, so the original method keeps its own copy.
        return snapshot;
    }
}
