/*
 * Mixin handlers that run at the start of three block-model element parsing helpers and, for a few
 * exact JSON shapes, set a return value so the rest of the original helper is skipped. Any other
 * input falls through to the original code, and each accepted case is reported through the shared
 * repair logger.
 */
package dev.calbero.compat.mixin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.calbero.compat.CalbeRoCompat;

import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.util.GsonHelper;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockElement.Deserializer.class)
public abstract class BlockElementDeserializerMixin {
    @Inject(method = "getAngle", at = @At("HEAD"), cancellable = true)
    private void calberoCompat$acceptAuditedExtendedAngles(
            JsonObject rotation,
            CallbackInfoReturnable<Float> callback
    ) {
        float angle = GsonHelper.getAsFloat(rotation, "angle");
        // Only exactly -90, 135 and -180 are accepted here; for example 45 is left to the original
        // method.
        if (angle == -90.0F || angle == 135.0F || angle == -180.0F) {
            CalbeRoCompat.logResourceRepairOnce("extended block-model angle " + angle);
            callback.setReturnValue(angle);
        }
    }

    @Inject(
            method = "getRotation",
            at = @At("HEAD"),
            cancellable = true
    )
    private void calberoCompat$ignoreOriginOnlyRotation(
            JsonObject element,
            CallbackInfoReturnable<BlockElementRotation> callback
    ) {
        // Without a rotation key there is nothing to inspect, so the original method handles the
        // element.
        if (!element.has("rotation")) {
            return;
        }
        JsonObject rotation = GsonHelper.getAsJsonObject(element, "rotation");
        if (rotation.has("origin") && !rotation.has("axis") && !rotation.has("angle")) {
            CalbeRoCompat.logResourceRepairOnce("origin-only block-model rotation");
            // A rotation holding only an origin yields no rotation at all; one with an axis or
            // angle is parsed by the original code.
            callback.setReturnValue(null);
        }
    }

    @Inject(method = "getFrom", at = @At("HEAD"), cancellable = true)
    private void calberoCompat$acceptBeltLoaderExtension(
            JsonObject element,
            CallbackInfoReturnable<Vector3f> callback
    ) {
        JsonArray from = GsonHelper.getAsJsonArray(element, "from");
        // Arrays not three long are left to the original method and its own handling.
        if (from.size() != 3) {
            return;
        }
        float x = from.get(0).getAsFloat();
        float y = from.get(1).getAsFloat();
        float z = from.get(2).getAsFloat();
        // Exact float comparison: only [7, -32, 7] is returned as given.
        if (x == 7.0F && y == -32.0F && z == 7.0F) {
            CalbeRoCompat.logResourceRepairOnce("CESG belt-loader tube extension");
            callback.setReturnValue(new Vector3f(x, y, z));
        }
    }
}
