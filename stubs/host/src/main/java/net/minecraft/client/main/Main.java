// Stand-in for Minecraft's client Main: no window; loads the mods as Dist.CLIENT, fires the renderer
// registration and prints the renderer each entity type got.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Bootstrap.bootStrap(Dist.CLIENT, Path.of("").toAbsolutePath());
        EntityRenderersEvent.RegisterRenderers event = ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        event.getRenderers().forEach((type, provider) ->
                System.out.println("Entity renderer: " + type + " -> " + provider.create(context).getClass().getName()));
        System.out.println("Client started: " + event.getRenderers().size() + " entity renderers registered");
    }
}
