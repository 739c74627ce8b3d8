// Stand-in for a vanilla shader program as Veil sees it (vanilla's ShaderInstance with Veil's extension): its
// name and the source files it was built from.
package foundry.veil.impl.client.render.shader;

import foundry.veil.ext.ShaderInstanceExtension;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record VanillaShaderProgram(String name, List<ResourceLocation> sources) implements ShaderInstanceExtension {
    @Override
    public Collection<ResourceLocation> veil$getShaderSources() {
        return sources;
    }
}
