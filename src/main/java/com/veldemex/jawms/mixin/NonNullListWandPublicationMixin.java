package com.veldemex.jawms.mixin;

import com.veldemex.jawms.internal.casting.WandInventoryMutations;

import net.minecraft.util.NonNullList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Every element write is reported at RETURN with the list, the index, the element it replaced
 * (the returned value) and the new one; WandInventoryMutations ignores lists it does not watch.
 */
@Mixin(NonNullList.class)
public abstract class NonNullListWandPublicationMixin
{
    @Inject(method = "set", at = @At("RETURN"), remap = false, require = 1)
    private void jawms$wrote(int index, Object installed,
        CallbackInfoReturnable<Object> callback)
    {
        WandInventoryMutations.wrote(this, index, callback.getReturnValue(), installed);
    }
}
