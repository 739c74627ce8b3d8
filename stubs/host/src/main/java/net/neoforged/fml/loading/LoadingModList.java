// Stand-in for FML's LoadingModList: every mod file and mod found on the class path, before construction.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    private final List<ModFileInfo> modFiles;
    private final List<ModInfo> mods;

    LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
        this.mods = modFiles.stream().flatMap(file -> file.getMods().stream()).map(ModInfo.class::cast).toList();
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
