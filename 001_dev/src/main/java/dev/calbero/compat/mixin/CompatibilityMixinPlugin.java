/*
 * Decides, for each mixin in its config, whether Mixin may apply it, based on RepairCatalog
 * entries. A mixin with no catalog entry is always allowed. A catalogued one needs several checks
 * to pass: its source mod is loaded at the exact catalogued version, an optional exact JEI version
 * matches, the target class bytes hash to the catalogued SHA-256, and every listed dependency
 * class passes the same mod, version and hash check. Any I/O or runtime failure rejects the mixin.
 * The other plugin hooks do nothing.
 */
package dev.calbero.compat.mixin;

import dev.calbero.compat.patch.RepairCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CompatibilityMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("LivingCompat/MixinGate");

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null adds no refmap from the plugin.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // The catalog is keyed by simple class name: "dev.calbero.compat.mixin.Foo" looks up
        // "Foo".
        String name = mixin.substring(mixin.lastIndexOf('.') + 1);
        // Only the first catalog entry whose mixin name matches is used. Any later duplicates are
        // ignored.
        Optional<RepairCatalog.MixinPatch> entry = RepairCatalog.load().mixins().stream()
                .filter(item -> item.mixin().equals(name)).findFirst();
        // Mixins that are not catalogued are applied without any checks.
        if (entry.isEmpty()) return true;
        try {
            List<ModInfo> mods = FMLLoader.getLoadingModList().getMods();
            Optional<ModInfo> source = mods.stream().filter(mod -> mod.getModId().equals(entry.get().mod())).findFirst();
            // A missing source mod rejects the mixin without a log line.
            if (source.isEmpty()) return false;
            // Versions are compared as exact strings, so "1.2" does not match a catalogued
            // "1.2.0".
            if (!source.get().getVersion().toString().equals(entry.get().version())) {
                LOGGER.warn("Skipped {}: unsupported source mod version", name);
                return false;
            }
            // A null or blank JEI version in the entry skips the JEI check entirely.
            if (entry.get().jeiVersion() != null && !entry.get().jeiVersion().isBlank()) {
                Optional<ModInfo> jei = mods.stream().filter(mod -> mod.getModId().equals("jei")).findFirst();
                if (jei.isEmpty() || !jei.get().getVersion().toString().equals(entry.get().jeiVersion())) {
                    LOGGER.warn("Skipped {}: unsupported or missing JEI version", name);
                    return false;
                }
            }
            // The binary name is turned into a path inside the source mod's own file: "a.b.C"
            // becomes "a/b/C.class". A read failure here ends up in the catch below.
            byte[] bytecode = Files.readAllBytes(source.get().getOwningFile().getFile()
                    .findResource(target.replace('.', '/') + ".class"));
            // The target name must equal the catalogued target, and its bytecode hash must equal
            // the catalogued SHA-256.
            if (!target.equals(entry.get().target()) || !RepairCatalog.hash(bytecode)
                    .equals(entry.get().sha256())) {
                LOGGER.warn("Skipped {}: target class fingerprint mismatch", name);
                return false;
            }
            // A null dependency list means there are no extra classes to verify.
            if (entry.get().dependencies() != null) {
                for (RepairCatalog.ClassRequirement required : entry.get().dependencies()) {
                    Optional<ModInfo> owner = mods.stream().filter(mod -> mod.getModId().equals(required.mod())).findFirst();
                    // Each dependency's owning mod must be loaded, match the version exactly, and
                    // supply a class file whose hash matches. The first failure rejects the whole
                    // mixin.
                    if (owner.isEmpty() || !owner.get().getVersion().toString().equals(required.version())
                            || !RepairCatalog.hash(Files.readAllBytes(owner.get().getOwningFile().getFile()
                                    .findResource(required.target().replace('.', '/') + ".class")))
                            .equals(required.sha256())) {
                        LOGGER.warn("Skipped {}: canonical owner {} not verified", name, required.mod());
                        return false;
                    }
                }
            }
            LOGGER.info("Enabled fingerprint-checked compatibility bridge {}", name);
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Skipped optional mixin {} after guard failure", name, exception);
            return false;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
    }

    @Override
    public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
    }
}
