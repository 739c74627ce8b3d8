/*
 * Replaces the targeted JEI plugin's ingredient alias registration with seven alias calls through
 * JEI's public registration interface, then cancels the original method. Four item paths share the
 * alias generator, so searching that word lists all of them.
 */
package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import mezz.jei.api.registration.IIngredientAliasRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.george_vi.electroenergetics.compat.CEEJEI", remap = false)
public abstract class ElectroEnergeticsJeiMixin {
    @Inject(
            method = "registerIngredientAliases(Lmezz/jei/api/registration/IIngredientAliasRegistration;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void calberoCompat$registerAliasesWithPublicApi(
            IIngredientAliasRegistration registration,
            CallbackInfo callback
    ) {
        addAlias(registration, "sulfur_hexafluoride_breaker", "sf6");
        addAlias(registration, "high_voltage_switch", "hv switch");
        addAlias(registration, "high_voltage_capacitor", "hv capacitor");
        addAlias(registration, "alternator_rotor", "generator");
        addAlias(registration, "stator", "generator");
        addAlias(registration, "alternator_brushes", "generator");
        addAlias(registration, "three_phase_alternator_brushes", "generator");
        CalbeRoCompat.logResourceRepairOnce("ElectroEnergetics JEI aliases registered with public API");
        // Cancelling only after registering keeps the original method from adding aliases of its
        // own.
        callback.cancel();
    }

    private static void addAlias(
            IIngredientAliasRegistration registration,
            String path,
            String alias
    ) {
        // The default-backed item registry returns air for an unknown id, so an unregistered path
        // under the electroenergetics namespace adds no alias instead of failing.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("electroenergetics", path));
        if (item != Items.AIR) {
            registration.addAlias(item, alias);
        }
    }
}
