// Stand-in for Veil's ShaderInstanceExtension: what Veil adds to a vanilla shader program, the source files
// (vertex, fragment and imported ones) it was built from.
package foundry.veil.ext;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface ShaderInstanceExtension {
    Collection<ResourceLocation> veil$getShaderSources();
}
