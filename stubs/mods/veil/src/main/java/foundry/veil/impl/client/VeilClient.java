// Stand-in for Veil's client mod class: at client setup it compiles the dynamic-buffer variants of the vanilla
// shader programs listed in assets/veil/dynamic_buffers/vanilla_programs.json (each program with the sources
// it has in a modded game, imports added by other mods included); a failed program is logged and skipped.
package foundry.veil.impl.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import foundry.veil.impl.client.render.dynamicbuffer.VanillaShaderCompiler;
import foundry.veil.impl.client.render.shader.VanillaShaderProgram;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(value = "veil", dist = Dist.CLIENT)
public final class VeilClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Veil");

    public VeilClient(IEventBus modBus) {
        modBus.addListener(FMLClientSetupEvent.class, event -> compileVanillaShaders());
    }

    private static void compileVanillaShaders() {
        VanillaShaderCompiler compiler = new VanillaShaderCompiler();
        List<VanillaShaderProgram> programs = programs();
        for (VanillaShaderProgram program : programs) {
            try {
                compiler.compileShader(program.name(), program);
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to compile dynamic buffer variant of vanilla shader {}: {}", program.name(), exception.getMessage());
            }
        }
        LOGGER.info("Compiled {} of {} vanilla shaders for dynamic buffers: {}", compiler.compiled().size(), programs.size(),
                compiler.compiled().keySet());
    }

    private static List<VanillaShaderProgram> programs() {
        try (InputStream in = VeilClient.class.getClassLoader().getResourceAsStream("assets/veil/dynamic_buffers/vanilla_programs.json")) {
            if (in == null) {
                throw new IllegalStateException("Veil is missing assets/veil/dynamic_buffers/vanilla_programs.json");
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<VanillaShaderProgram> programs = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                List<ResourceLocation> sources = new ArrayList<>();
                for (JsonElement source : entry.getValue().getAsJsonArray()) {
                    sources.add(ResourceLocation.parse(source.getAsString()));
                }
                programs.add(new VanillaShaderProgram(entry.getKey(), sources));
            }
            return programs;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
