// Stand-in for NeoForge's ResourcePackLoader: gives every mod file a pack "mod:<first mod id>" over the file's
// contents (its data/ or assets/ folder), always selected, after vanilla.
package net.neoforged.neoforge.resource;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ResourcePackLoader {
    private ResourcePackLoader() {
    }

    public static void populatePackRepository(PackRepository repository, PackType packType) {
        repository.addPackFinder(onLoad -> {
            for (ModFileInfo fileInfo : FMLLoader.getLoadingModList().getModFiles()) {
                // The host's own file (minecraft, neoforge) is the vanilla pack.
                if (fileInfo.getMods().isEmpty() || fileInfo.getMods().getFirst().getModId().equals("minecraft")) {
                    continue;
                }
                IModInfo mod = fileInfo.getMods().getFirst();
                ModFile file = fileInfo.getFile();
                PackLocationInfo info = new PackLocationInfo("mod:" + mod.getModId(), Component.literal(mod.getDisplayName()),
                        PackSource.DEFAULT, Optional.empty());
                onLoad.accept(new Pack(info, location -> new PathPackResources(location, file.getRoot()), true, Pack.Position.BOTTOM));
            }
        });
    }
}
