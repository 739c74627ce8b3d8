package dev.calbero.compat.mixin;

import dev.calbero.compat.patch.GeneratedDataPack;

import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hands the pack list of every new resource manager to the generated data layer before the manager
 * reads it, so catalog-matched resources are served patched or left out. Data packs and client
 * resources both pass through here.
 */
@Mixin(MultiPackResourceManager.class)
public abstract class MultiPackResourceManagerMixin {

    /**
     * Static, because it runs at the head of the constructor, before the manager object exists. The
     * captured pack type decides which catalog entries apply: data/ for SERVER_DATA, assets/ for
     * client resources.
     */
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true, require = 1)
    private static List<PackResources> calberoCompat$wrapWithGeneratedDataLayer(List<PackResources> packs,
                                                                                 PackType type) {
        // wrap() returns the list unchanged while the mod list is not yet built, and rewraps already
        // wrapped packs around their originals instead of stacking layers.
        return GeneratedDataPack.wrap(type, packs);
    }
}
