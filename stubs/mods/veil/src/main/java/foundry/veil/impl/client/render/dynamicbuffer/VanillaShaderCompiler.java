// Stand-in for Veil's VanillaShaderCompiler: builds the dynamic-buffer variant of a vanilla shader program from
// its source files, each read from the assets on the class path ("ns:path" -> assets/ns/path) and required to
// be GLSL with a #version line.
package foundry.veil.impl.client.render.dynamicbuffer;

import foundry.veil.ext.ShaderInstanceExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class VanillaShaderCompiler {
    private final Map<String, String> compiled = new LinkedHashMap<>();

    /** Compiles one program; throws IllegalStateException when a source is missing or is not GLSL. */
    public void compileShader(String name, ShaderInstanceExtension shader) {
        StringBuilder program = new StringBuilder();
        for (ResourceLocation source : shader.veil$getShaderSources()) {
            String text = read(source);
            if (!text.startsWith("#version")) {
                throw new IllegalStateException("Shader source " + source + " of " + name + " has no #version line");
            }
            program.append("// ").append(source).append('\n').append(text);
        }
        compiled.put(name, program.toString());
    }

    public Map<String, String> compiled() {
        return compiled;
    }

    private static String read(ResourceLocation source) {
        String path = "assets/" + source.getNamespace() + "/" + source.getPath();
        try (InputStream in = VanillaShaderCompiler.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing shader source " + source);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
