package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import foundry.veil.ext.ShaderInstanceExtension;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Filters known incompatible shader sources out of Veil's vanilla shader compilation. */
@Pseudo
@Mixin(
        targets = "foundry.veil.impl.client.render.dynamicbuffer.VanillaShaderCompiler",
        remap = false
)
public abstract class VeilVanillaShaderCompilerMixin {

    /**
     * With require = 0, the redirect is dropped if the call is not found, and compilation then
     * keeps every source.
     */
    @Redirect(
            method = "compileShader",
            at = @At(
                    value = "INVOKE",
                    target = "Lfoundry/veil/ext/ShaderInstanceExtension;veil$getShaderSources()Ljava/util/Collection;"
            ),
            require = 0,
            remap = false
    )
    private Collection<ResourceLocation> calberoCompat$filterKnownIncompatibleShaderSources(
            ShaderInstanceExtension extension) {
        Collection<ResourceLocation> original = extension.veil$getShaderSources();
        // The remaining sources keep their original order, and the returned list is unmodifiable.
        Collection<ResourceLocation> filtered = original.stream()
                .filter(source -> !calberoCompat$isKnownIncompatibleSource(source))
                .toList();
        // A size difference means at least one source was dropped, so the log only fires when
        // filtering actually changed something.
        if(filtered.size() != original.size()) {
            CalbeRoCompat.logResourceRepairOnce("Veil incompatible shader-source filtering");
        }
        return filtered;
    }

    private static boolean calberoCompat$isKnownIncompatibleSource(
            ResourceLocation source) {
        // Any namespace with this prefix is excluded whatever its path. The other namespace
        // matches only one exact fragment shader path.
        if(source.getNamespace().startsWith("ccl__")) {
            return true;
        }
        return source.getNamespace().equals("mekanism")
                && source.getPath().equals("shaders/core/rendertype_mekasuit.fsh");
    }
}
