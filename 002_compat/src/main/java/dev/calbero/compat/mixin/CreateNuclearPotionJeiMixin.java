/*
 * Cancels the targeted JEI plugin's fluid subtype registration at its start, so none of its body
 * runs, after logging the repair. @Pseudo lets the mixin name a class that may be absent, while
 * require = 1 still demands the method be matched when applied.
 */
package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.nuclearteam.createnuclear.compat.jei.CreateNuclearJEI", remap = false)
public abstract class CreateNuclearPotionJeiMixin {
    @Inject(
            method = "registerFluidSubtypes(Lmezz/jei/api/registration/ISubtypeRegistration;Lmezz/jei/api/helpers/IPlatformFluidHelper;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void calberoCompat$leavePotionOwnershipToCreate(CallbackInfo callback) {
        CalbeRoCompat.logResourceRepairOnce("Create Nuclear delegates potion-fluid subtype ownership to verified Create JEI plugin");
        callback.cancel();
    }
}
