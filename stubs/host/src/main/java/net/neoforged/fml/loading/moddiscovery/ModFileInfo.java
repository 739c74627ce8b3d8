// Stand-in for FML's ModFileInfo: the parsed neoforge.mods.toml of one mod file (mods, mixin configs).
package net.neoforged.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModFileInfo implements IModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods = new ArrayList<>();
    private final List<String> mixinConfigs = new ArrayList<>();

    public ModFileInfo(ModFile file, Config config) {
        this.file = file;
        // A file without [[mods]] just gets no mods here; FML rejects it, and also one with no
        // license.
        List<Config> modEntries = config.getOrElse("mods", List.of());
        for (Config entry : modEntries) {
            mods.add(new ModInfo(this, entry));
        }
        List<Config> mixins = config.getOrElse("mixins", List.of());
        for (Config mixin : mixins) {
            mixinConfigs.add(mixin.get("config"));
        }
    }

    @Override
    public ModFile getFile() {
        return file;
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }
}
