package dev.calbero.compat.patch;

import com.google.gson.JsonParser;

import dev.calbero.compat.CalbeRoCompat;
import dev.calbero.compat.config.LivingCompatConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * LivingCompat data-patch publisher.
 *
 * Each server data pack is wrapped, keeping the original pack order, and catalog-listed resources
 * are patched in memory once their source fingerprint has been checked.
 */
public final class GeneratedDataPack {
    private GeneratedDataPack() {
    }

    /**
     * Merges the status maps of every wrapped pack in the manager. All wrappers from one wrap call
     * share a map, so keys collapse. Output is sorted by mod, then resource, for stable reports,
     * and is empty when no pack is wrapped.
     */
    public static List<Result> results(ResourceManager manager) {
        Map<String, Result> outcomes = new TreeMap<>();
        try (Stream<PackResources> packs = manager.listPacks()) {
            packs.filter(Resources.class::isInstance).map(Resources.class::cast)
                    .forEach(pack -> outcomes.putAll(pack.current));
        }
        return outcomes.values().stream().sorted(Comparator.comparing(Result::mod).thenComparing(Result::resource)).toList();
    }

    /**
     * Status is one of DISABLED, UNSUPPORTED, FINGERPRINT MISMATCH, PREPARED, FAILED or APPLIED.
     */
    public record Result(String mod, String version, String resource, String status, String reason) {}

    private record Prepared(String key, String mod, String version, String resource, String sourceHash,
                            byte[] output, boolean omit) {}

    /**
     * Only server data is wrapped, and every other pack type comes back unchanged. Packs keep
     * their order, and any earlier wrapper is stripped first so each new wrap gets a fresh status
     * map.
     */
    public static List<PackResources> wrap(PackType type, List<PackResources> packs) {
        if (type != PackType.SERVER_DATA || ModList.get() == null) {
            return packs;
        }

        // This map is shared by every wrapper and written again when resources are read, so it
        // must accept concurrent writers.
        Map<String, Result> current = new ConcurrentHashMap<>();
        if (!LivingCompatConfig.ENABLE_AUTOMATIC_SAFE_FIXES.get()) {
            current.put("disabled", new Result("calbero_compat", "2.1.0", "*", "DISABLED",
                    "Safe data fixes disabled in configuration"));
            // Packs are still wrapped, with no patches, so results() can report the DISABLED
            // entry.
            return packs.stream().map(pack -> (PackResources) new Resources(unwrap(pack), Map.of(), current)).toList();
        }

        // One resource id may hold several candidate patches. They are told apart by source hash
        // when the resource is read.
        Map<ResourceLocation, List<Prepared>> patches = new TreeMap<>();
        for (RepairCatalog.ModPatch modPatch : RepairCatalog.load().patches()) {
            Optional<IModInfo> info = ModList.get().getMods().stream()
                    .filter(mod -> mod.getModId().equals(modPatch.mod()))
                    .findFirst();
            if (info.isEmpty()) {
                continue;
            }

            // The version must match exactly as a string. Any other installed version leaves all
            // of that mod's resources untouched.
            if (!info.get().getVersion().toString().equals(modPatch.version())) {
                current.put(modPatch.mod(), new Result(modPatch.mod(), modPatch.version(), "*", "UNSUPPORTED",
                        "Installed version differs; no patch applied"));
                continue;
            }

            for (RepairCatalog.ResourcePatch patch : modPatch.resources()) {
                String key = modPatch.mod() + "/" + patch.resource();
                try {
                    // Only data/<namespace>/<path> resources without parent traversal are accepted.
                    String[] path = patch.resource().split("/", 3);
                    // The split keeps inner slashes. For example, "data/foo/recipe/bar.json" gives
                    // ["data", "foo", "recipe/bar.json"].
                    if (path.length != 3 || !path[0].equals("data") || patch.resource().contains("..")) {
                        throw new IllegalArgumentException("Unsafe catalog resource path");
                    }
                    // Fingerprints the bytes shipped in the mod's own file, not the resolved pack
                    // stack. A missing file throws and is recorded as FAILED.
                    byte[] source = Files.readAllBytes(info.get().getOwningFile().getFile()
                            .findResource(patch.resource()));
                    if (!RepairCatalog.hash(source).equals(patch.sha256())) {
                        current.put(key, new Result(modPatch.mod(), modPatch.version(), patch.resource(),
                                "FINGERPRINT MISMATCH", "Source changed; no patch applied"));
                        continue;
                    }
                    // An omit patch drops the resource entirely and ignores its operations. If the
                    // block is registered, nothing is prepared and no result is recorded.
                    boolean omit = patch.filterOnlyWhenBlockMissing() != null;
                    if (omit && BuiltInRegistries.BLOCK.containsKey(
                            ResourceLocation.parse(patch.filterOnlyWhenBlockMissing()))) {
                        continue;
                    }
                    // The patched bytes are computed once here, and reads later only serve them.
                    byte[] output = omit ? null : JsonPatch
                            .apply(JsonParser.parseString(new String(source, StandardCharsets.UTF_8)), patch.operations())
                            .toString().getBytes(StandardCharsets.UTF_8);
                    // The id keeps the file extension, for example foo:recipe/bar.json, to match
                    // the ids passed to getResource and listResources.
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(path[1], path[2]);
                    patches.computeIfAbsent(id, ignored -> new ArrayList<>())
                            .add(new Prepared(key, modPatch.mod(), modPatch.version(), patch.resource(),
                                    patch.sha256(), output, omit));
                    current.put(key, new Result(modPatch.mod(), modPatch.version(), patch.resource(),
                            "PREPARED", "Fingerprint checked; awaiting resource consumption"));
                } catch (IOException | RuntimeException exception) {
                    current.put(key, new Result(modPatch.mod(), modPatch.version(), patch.resource(),
                            "FAILED", exception.toString()));
                    CalbeRoCompat.LOGGER.error("Data patch failed safely for {}", patch.resource(), exception);
                }
            }
        }

        // With nothing to patch or report, the original list is returned as is.
        if (patches.isEmpty() && current.isEmpty()) {
            return packs;
        }

        CalbeRoCompat.LOGGER.info("LivingCompat generated data layer: {} resource paths prepared; original pack order and JARs preserved", patches.size());
        return packs.stream().map(pack -> (PackResources) new Resources(unwrap(pack), patches, current)).toList();
    }

    /**
     * Stripping nested wrappers means re-wrapping a list taken from a wrapped manager wraps each
     * original pack exactly once.
     */
    private static PackResources unwrap(PackResources pack) {
        while (pack instanceof Resources resources) {
            pack = resources.delegate;
        }
        return pack;
    }

    /**
     * Delegates everything except server-data resource reads. The patches map is only read here
     * and is shared by every wrapper from one wrap call.
     */
    private static final class Resources extends AbstractPackResources {
        private final PackResources delegate;
        private final Map<ResourceLocation, List<Prepared>> patches;
        private final Map<String, Result> current;

        Resources(PackResources delegate, Map<ResourceLocation, List<Prepared>> patches, Map<String, Result> current) {
            super(delegate.location());
            this.delegate = delegate;
            this.patches = patches;
            this.current = current;
        }

        /** Replaces or drops a resource whose bytes match a prepared patch; other bytes are passed through. */
        private IoSupplier<InputStream> apply(ResourceLocation id, IoSupplier<InputStream> source) {
            // An absent resource or an unlisted id is returned without reading any bytes.
            if (source == null || !this.patches.containsKey(id)) {
                return source;
            }

            // The stream is consumed for hashing, so every path below returns a supplier over
            // buffered bytes rather than the original one.
            try (InputStream input = source.get()) {
                byte[] original = input.readAllBytes();
                String hash = RepairCatalog.hash(original);
                // The first patch whose source hash matches wins. No match means the bytes differ
                // from the catalogued ones, and they pass through unchanged.
                for (Prepared patch : this.patches.get(id)) {
                    if (!patch.sourceHash().equals(hash)) {
                        continue;
                    }
                    // APPLIED is recorded at read time, so it reflects actual consumption of the
                    // resource.
                    this.current.put(patch.key(), new Result(patch.mod(), patch.version(), patch.resource(),
                            "APPLIED", patch.omit()
                            ? "Inert physics metadata for absent optional block skipped; no world content removed"
                            : "Exact source fingerprint repaired in memory; unrelated tag contributions preserved"));
                    // Returning null hides the resource: getResource returns null and
                    // listResources skips the entry.
                    return patch.omit() ? null : () -> new ByteArrayInputStream(patch.output());
                }
                return () -> new ByteArrayInputStream(original);
            } catch (IOException exception) {
                CalbeRoCompat.LOGGER.error("Cannot inspect data resource {}; keeping original supplier", id, exception);
                return source;
            }
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) {
            return this.delegate.getRootResource(path);
        }

        @Override
        public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
            IoSupplier<InputStream> source = this.delegate.getResource(type, id);
            // Only server data is patched, and other pack types pass straight through.
            return type == PackType.SERVER_DATA ? apply(id, source) : source;
        }

        @Override
        public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
            this.delegate.listResources(type, namespace, prefix, (id, source) -> {
                IoSupplier<InputStream> result = type == PackType.SERVER_DATA ? apply(id, source) : source;
                if (result != null) {
                    output.accept(id, result);
                }
            });
        }

        @Override
        public Set<String> getNamespaces(PackType type) {
            return this.delegate.getNamespaces(type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
            return (T) this.delegate.getMetadataSection(serializer);
        }

        @Override
        public boolean isHidden() {
            return this.delegate.isHidden();
        }

        /** Reports no known-pack identity for the wrapped pack. */
        public Optional<KnownPack> knownPackInfo() {
            return Optional.empty();
        }

        @Override
        public void close() {
            this.delegate.close();
        }
    }
}
