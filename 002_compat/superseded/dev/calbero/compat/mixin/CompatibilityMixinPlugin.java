/*
 * Mixin config plugin that decides per mixin class whether to apply it, based on an entry in the
 * repair catalog. Mixins without a matching entry always apply; for one with an entry, its mod and
 * JEI must be loaded at the catalog's exact versions, the target class bytes must match the
 * recorded hash, and every listed dependency must pass the same version and hash checks. The
 * remaining plugin hooks do nothing.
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
        // Null tells Mixin to use the refmap setting from the config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matches by simple class name, so a.b.ExampleMixin is looked up as ExampleMixin; a name
        // without dots is used whole.
        String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        Optional<RepairCatalog.MixinPatch> patch = RepairCatalog.load().mixins().stream()
                .filter(entry -> entry.mixin().equals(name))
                .findFirst();
        // No catalog entry means the mixin is not gated at all.
        if (patch.isEmpty()) {
            return true;
        }
        try {
            List<ModInfo> mods = FMLLoader.getLoadingModList().getMods();
            Optional<ModInfo> source = mods.stream()
                    .filter(info -> info.getModId().equals(patch.get().mod()))
                    .findFirst();
            Optional<ModInfo> jei = mods.stream()
                    .filter(info -> info.getModId().equals("jei"))
                    .findFirst();
            // A missing owner mod or JEI disables the mixin without a warning.
            if (source.isEmpty() || jei.isEmpty()) {
                return false;
            }
            // Versions are compared as exact strings, so 1.2 does not match 1.2.0.
            if (!source.get().getVersion().toString().equals(patch.get().version())
                    || !jei.get().getVersion().toString().equals(patch.get().jeiVersion())) {
                LOGGER.warn("Skipped {}: unsupported mod/JEI version", name);
                return false;
            }
            // The class file is located inside the owning mod's file by turning a.b.C into
            // a/b/C.class.
            byte[] bytes = Files.readAllBytes(source.get().getOwningFile().getFile()
                    .findResource(targetClassName.replace('.', '/') + ".class"));
            if (!targetClassName.equals(patch.get().target())
                    || !RepairCatalog.hash(bytes).equals(patch.get().sha256())) {
                LOGGER.warn("Skipped {}: target class fingerprint mismatch", name);
                return false;
            }
            // A null dependency list skips these checks; otherwise every listed requirement must
            // pass or the mixin is skipped.
            if (patch.get().dependencies() != null) {
                for (RepairCatalog.ClassRequirement requirement : patch.get().dependencies()) {
                    Optional<ModInfo> dependency = mods.stream()
                            .filter(info -> info.getModId().equals(requirement.mod()))
                            .findFirst();
                    if (dependency.isEmpty()
                            || !dependency.get().getVersion().toString().equals(requirement.version())
                            || !RepairCatalog.hash(Files.readAllBytes(dependency.get().getOwningFile().getFile()
                                    .findResource(requirement.target().replace('.', '/') + ".class")))
                            .equals(requirement.sha256())) {
                        LOGGER.warn("Skipped {}: canonical owner {} not verified", name, requirement.mod());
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
        // Null means this plugin adds no mixins beyond those in the config.
        return null;
    }

    @Override
    public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
    }

    @Override
    public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
    }
}
