/*
 * Wraps the bucket lookup inside one static method of the targeted advancements class so that a
 * RuntimeException from getBucket yields the vanilla bucket item instead of propagating out of
 * initialization.
 */
package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.simibubi.create.foundation.advancement.AllAdvancements", remap = false)
public abstract class CreateAdvancementMixin {
    @Redirect(
            method = "lambda$static$53",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/fluids/BaseFlowingFluid$Flowing;getBucket()Lnet/minecraft/world/item/Item;"
            ),
            require = 1,
            remap = false
    )
    private static Item calberoCompat$safeChocolateBucketIcon(BaseFlowingFluid.Flowing fluid) {
        try {
            return fluid.getBucket();
        } catch (RuntimeException exception) {
            CalbeRoCompat.LOGGER.warn("Create's chocolate bucket was not bound while advancements were initialized; using a vanilla bucket for the advancement icon so registry loading can continue");
            return Items.BUCKET;
        }
    }
}
