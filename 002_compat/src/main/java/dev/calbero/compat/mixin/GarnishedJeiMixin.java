package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import mezz.jei.api.registration.IRecipeCategoryRegistration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops Garnished's category registration right after its categories are loaded, so they are registered once. */
@Pseudo
@Mixin(
        targets = "net.dakotapride.garnished.registry.JEI.GarnishedJEI",
        remap = false
)
public abstract class GarnishedJeiMixin {

    @Inject(
            method = "registerCategories(Lmezz/jei/api/registration/IRecipeCategoryRegistration;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/dakotapride/garnished/registry/JEI/GarnishedJEI;loadCategories(Lmezz/jei/api/registration/IRecipeCategoryRegistration;)V",
                    shift = At.Shift.AFTER
            ),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void calberoCompat$avoidSecondRegistration(
            IRecipeCategoryRegistration registration,
            CallbackInfo callback) {
        CalbeRoCompat.logResourceRepairOnce(
                "Garnished JEI categories registered exactly once");
        // Cancelling here skips everything registerCategories would do after loadCategories, so
        // the categories come from that one call only.
        callback.cancel();
    }
}
