package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips TFMG's fluid subtype registration so potion-fluid subtypes are left to Create. */
@Pseudo
@Mixin(targets = "com.drmangotea.tfmg.recipes.jei.TFMGJei", remap = false)
public abstract class TfmgPotionJeiMixin {
    /**
     * The injection is at HEAD, so cancelling skips the whole method body. With require = 1, a
     * changed method descriptor fails mixin application instead of silently doing nothing.
     */
    @Inject(method = "registerFluidSubtypes(Lmezz/jei/api/registration/ISubtypeRegistration;Lmezz/jei/api/helpers/IPlatformFluidHelper;)V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void calberoCompat$leavePotionOwnershipToCreate(CallbackInfo callback) {
        CalbeRoCompat.logResourceRepairOnce(
                "TFMG delegates potion-fluid subtype ownership to verified Create JEI plugin");
        // No fluid subtypes from this plugin are registered at all, not only the potion ones.
        callback.cancel();
    }
}
