// Stand-in for Minecraft's client Main: no window; re-enters itself through the mod launcher (so mixins
// apply), loads the mods as Dist.CLIENT, collects client extensions, posts client setup, loads the block
// models of the client resource packs, fires the renderer registration and prints the renderer each entity
// type got.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.launch.ModLauncher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (ModLauncher.relaunch(Dist.CLIENT, Main.class, args)) {
            return;
        }
        Bootstrap.bootStrap(Dist.CLIENT, Path.of("").toAbsolutePath());
        ClientExtensionsManager.init();
        System.out.println("Client extensions: " + ClientExtensionsManager.itemExtensionCount() + " items");
        ModLoader.postEvent(new FMLClientSetupEvent());
        loadResources(new ModelManager());
        EntityRenderersEvent.RegisterRenderers event = ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        event.getRenderers().forEach((type, provider) ->
                System.out.println("Entity renderer: " + type + " -> " + provider.create(context).getClass().getName()));
        System.out.println("Client started: " + event.getRenderers().size() + " entity renderers registered");
    }

    /** The client resource packs (one per mod file) as one resource manager, read by the model manager. */
    private static void loadResources(ModelManager models) {
        PackRepository packs = new PackRepository();
        ResourcePackLoader.populatePackRepository(packs, PackType.CLIENT_RESOURCES);
        packs.reload();
        try (MultiPackResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs.openAllSelected())) {
            models.reload(resources);
        }
    }
}
