/*
 * Injects at the head of the static load method of the JSON villager loader. When the JSON
 * argument is null, it returns the unchanged library through the callback, so the original method
 * body never runs. Non-null input passes straight through.
 */
package dev.calbero.compat.mixin;

import com.google.gson.JsonObject;
import com.reggarf.mods.better_lib.villagers.SimpleVillagerLib;
import com.reggarf.mods.better_lib.villagers.json.JsonVillagerLoader;

import dev.calbero.compat.CalbeRoCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When Better Lib's JSON villager loader is handed a null JSON object, the load
 * is skipped and the library is returned unchanged. The skip is logged once.
 */
@Mixin(value = JsonVillagerLoader.class, remap = false)
public abstract class BetterLibJsonVillagerLoaderMixin {

    /**
     * Set on the first null load and never cleared, so later null loads return the library without
     * logging again.
     */
    private static boolean livingcompat$reported;

    /**
     * With require = 1, applying the mixin fails if this exact load descriptor is not found in the
     * target.
     */
    @Inject(
            method = "load(Lcom/reggarf/mods/better_lib/villagers/SimpleVillagerLib;Lcom/google/gson/JsonObject;)Lcom/reggarf/mods/better_lib/villagers/SimpleVillagerLib;",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void livingcompat$skipCommentOnlyExample(SimpleVillagerLib library, JsonObject json,
                                                            CallbackInfoReturnable<SimpleVillagerLib> callback) {
        // Leaving the callback untouched lets the original load run normally on real JSON.
        if (json != null) return;
        if (!livingcompat$reported) {
            livingcompat$reported = true;
            CalbeRoCompat.LOGGER.info(
                    "Skipped Better Lib 1.0.111 comment-only villager example; code-defined professions remain active");
        }
        // Setting a return value on this cancellable callback cancels the original method and
        // returns the library unchanged.
        callback.setReturnValue(library);
    }
}
