/*
 * Builds an in-memory repair layer over data or asset packs from the repair catalog and records a
 * status for each patched resource. wrap checks each catalog patch against the installed mod's id,
 * version and the SHA-256 of the resource inside its file. It then computes the patched bytes in
 * advance and wraps every pack in a Wrapper that shares one map of prepared patches and one status
 * map. When a wrapped pack later serves a resource whose bytes hash to a prepared source hash, it
 * returns the patched bytes or hides the resource, and marks the status APPLIED. results gathers
 * these statuses from the packs a resource manager holds.
 */
package dev.calbero.compat.patch;

import com.google.gson.JsonElement;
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

public final class GeneratedDataPack {
    private GeneratedDataPack() {
    }

    /**
     * One status row; status is a fixed word such as PREPARED, APPLIED, FAILED, UNSUPPORTED,
     * FINGERPRINT MISMATCH or DISABLED.
     */
    public record Result(String mod, String version, String resource, String status, String reason) {
    }

    /**
     * Wrappers from one wrap call share the same status map, so putAll of equal keys into the
     * TreeMap collapses duplicates before rows are sorted by mod, then resource.
     */
    public static List<Result> results(ResourceManager manager) {
        var result = new TreeMap<String, Result>();
        try (Stream<PackResources> packs = manager.listPacks()) {
            packs.filter(Wrapper.class::isInstance)
                .map(Wrapper.class::cast)
                .forEach(pack -> result.putAll(pack.current));
        }
        return result.values().stream()
            .sorted(Comparator.comparing(Result::mod).thenComparing(Result::resource))
            .toList();
    }

    /**
     * Patched bytes worked out during wrap; output stays null when omit is set, because an omitted
     * resource is hidden rather than served.
     */
    private record Prepared(String key, String mod, String version, String resource,
                            String sourceHash, byte[] output, boolean omit) {
    }

    public static List<PackResources> wrap(PackType type, List<PackResources> originals) {
        // With no mod list yet there is nothing to check versions against, so the packs pass
        // through unchanged.
        if (ModList.get() == null) return originals;
        var current = new ConcurrentHashMap<String, Result>();
        if (!automaticSafeFixesEnabled()) {
            // The packs are still wrapped with no patches so that results can find this DISABLED
            // row through the Wrapper instances.
            current.put("disabled", new Result("calbero_compat", "2.3.4", "*", "DISABLED",
                "Safe data fixes disabled in configuration"));
            return originals.stream().<PackResources>map(pack -> new Wrapper(unwrap(pack), Map.of(), current, type)).toList();
        }
        var prepared = new TreeMap<ResourceLocation, List<Prepared>>();
        for (var patch : RepairCatalog.load().patches()) {
            Optional<IModInfo> mod = ModList.get().getMods().stream().filter(info -> info.getModId().equals(patch.mod())).findFirst();
            if (mod.isEmpty()) continue;
            // Version must match the catalog string exactly; one row keyed by mod id marks the
            // whole mod as skipped.
            if (!mod.get().getVersion().toString().equals(patch.version())) {
                current.put(patch.mod(), new Result(patch.mod(), patch.version(), "*", "UNSUPPORTED",
                    "Installed version differs; no patch applied"));
                continue;
            }
            for (var resource : patch.resources()) {
                // Only entries under the root for this pack type are handled, data/ for server
                // data and assets/ otherwise.
                var expectedRoot = type == PackType.SERVER_DATA ? "data/" : "assets/";
                if (!resource.resource().startsWith(expectedRoot)) continue;
                var key = patch.mod() + "/" + resource.resource();
                try {
                    // A split limited to three parts keeps the rest of the path whole, so
                    // data/ns/a/b.json gives root data, namespace ns and path a/b.json.
                    var segments = resource.resource().split("/", 3);
                    if (segments.length != 3 || (!segments[0].equals("data") && !segments[0].equals("assets")) || resource.resource().contains("..")) {
                        throw new IllegalArgumentException("Unsafe catalog resource path");
                    }
                    var source = Files.readAllBytes(mod.get().getOwningFile().getFile().findResource(resource.resource()));
                    if (!RepairCatalog.hash(source).equals(resource.sha256())) {
                        current.put(key, new Result(patch.mod(), patch.version(), resource.resource(),
                            "FINGERPRINT MISMATCH", "Source changed; no patch applied"));
                        continue;
                    }
                    // A filter entry turns the resource into an omit, but only when the named
                    // block is not registered; if it is registered the entry is dropped with no
                    // status row.
                    var conditionallySkip = resource.filterOnlyWhenBlockMissing() != null;
                    if (conditionallySkip && BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(resource.filterOnlyWhenBlockMissing()))) {
                        continue;
                    }
                    boolean omit = resource.omit() || conditionallySkip;
                    byte[] output = null;
                    if (!omit) {
                        JsonElement json = JsonParser.parseString(new String(source, StandardCharsets.UTF_8));
                        // A full replacement, when present, wins over the operation list; either
                        // way the result is serialised to UTF-8 bytes now, so nothing is parsed
                        // while packs load.
                        JsonElement patched = resource.replacement() == null ? JsonPatch.apply(json, resource.operations()) : resource.replacement().deepCopy();
                        output = patched.toString().getBytes(StandardCharsets.UTF_8);
                    }
                    var location = ResourceLocation.fromNamespaceAndPath(segments[1], segments[2]);
                    // Several catalog entries may target one location with different source
                    // hashes; the first whose hash matches the served bytes is used.
                    prepared.computeIfAbsent(location, ignored -> new ArrayList<>())
                        .add(new Prepared(key, patch.mod(), patch.version(), resource.resource(), resource.sha256(), output, omit));
                    current.put(key, new Result(patch.mod(), patch.version(), resource.resource(),
                        "PREPARED", "Fingerprint checked; awaiting resource consumption"));
                } catch (IOException | RuntimeException exception) {
                    current.put(key, new Result(patch.mod(), patch.version(), resource.resource(),
                        "FAILED", exception.toString()));
                    CalbeRoCompat.LOGGER.error("Data patch failed safely for {}", resource.resource(), exception);
                }
            }
        }
        // Nothing was prepared or reported, so the original list is returned without wrappers.
        if (prepared.isEmpty() && current.isEmpty()) return originals;
        CalbeRoCompat.LOGGER.info("LivingCompat generated data layer: {} resource paths prepared; original pack order and JARs preserved", prepared.size());
        // Any existing wrapper is stripped first, so a list that is wrapped again gets one layer
        // and not nested ones.
        return originals.stream().<PackResources>map(pack -> new Wrapper(unwrap(pack), prepared, current, type)).toList();
    }

    /**
     * Reading the config value throws IllegalStateException before the config is loaded; the
     * declared default is used in that case.
     */
    private static boolean automaticSafeFixesEnabled() {
        try {
            return LivingCompatConfig.ENABLE_AUTOMATIC_SAFE_FIXES.get();
        } catch (IllegalStateException notLoadedYet) {
            CalbeRoCompat.LOGGER.debug("LivingCompat config is not loaded during early resource setup; using the declared safe-fix default");
            return LivingCompatConfig.ENABLE_AUTOMATIC_SAFE_FIXES.getDefault();
        }
    }

    private static PackResources unwrap(PackResources pack) {
        PackResources current = pack;
        while (current instanceof Wrapper wrapper) current = wrapper.delegate;
        return current;
    }

    /**
     * Passes every call through to the wrapped pack, except for resource lookups of its own pack
     * type, which go through apply.
     */
    private static final class Wrapper extends AbstractPackResources {
        private final PackResources delegate;
        private final Map<ResourceLocation, List<Prepared>> patches;
        private final Map<String, Result> current;
        private final PackType packType;

        Wrapper(PackResources delegate, Map<ResourceLocation, List<Prepared>> patches, Map<String, Result> current, PackType packType) {
            super(delegate.location());
            this.delegate = delegate;
            this.patches = patches;
            this.current = current;
            this.packType = packType;
        }

        private IoSupplier<InputStream> apply(ResourceLocation location, IoSupplier<InputStream> source) {
            // A missing resource or a location with no prepared patch is returned as is, without
            // reading it.
            if (source == null || !this.patches.containsKey(location)) return source;
            try (var input = source.get()) {
                // The original supplier's stream is used up here, so every path below, except on a
                // read error, returns a new supplier over bytes held in memory.
                byte[] original = input.readAllBytes();
                var hash = RepairCatalog.hash(original);
                for (var patch : this.patches.get(location)) {
                    // Patches match by the hash of the bytes actually served, not only by
                    // location, so another pack's file at the same location stays untouched.
                    if (!patch.sourceHash().equals(hash)) continue;
                    this.current.put(patch.key(), new Result(patch.mod(), patch.version(),
                        patch.resource(), "APPLIED", patch.omit()
                        ? "Exact fingerprinted invalid optional resource skipped; no registered content removed"
                        : "Exact source fingerprint repaired in memory; unrelated resources preserved"));
                    // A null supplier means the resource is absent: getResource returns null and
                    // listResources leaves it out.
                    return patch.omit() ? null : () -> new ByteArrayInputStream(patch.output());
                }
                // No hash matched, so the original bytes are served unchanged.
                return () -> new ByteArrayInputStream(original);
            } catch (IOException exception) {
                // If the read fails, the untouched original supplier is returned and the status
                // row keeps its earlier value.
                CalbeRoCompat.LOGGER.error("Cannot inspect data resource {}; keeping original supplier", location, exception);
                return source;
            }
        }

        @Override
        public IoSupplier<InputStream> getRootResource(String... path) { return this.delegate.getRootResource(path); }

        @Override
        public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
            var result = this.delegate.getResource(type, location);
            return type == this.packType ? this.apply(location, result) : result;
        }

        @Override
        public void listResources(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
            this.delegate.listResources(type, namespace, path, (location, supplier) -> {
                var result = type == this.packType ? this.apply(location, supplier) : supplier;
                // An omitted resource is not passed on, so it drops out of the listing.
                if (result != null) output.accept(location, result);
            });
        }

        @Override
        public Set<String> getNamespaces(PackType type) { return this.delegate.getNamespaces(type); }

        @Override
        public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
            return this.delegate.getMetadataSection(serializer);
        }

        @Override
        public boolean isHidden() { return this.delegate.isHidden(); }

        /**
         * Gives an empty known-pack identity for every wrapper, whatever the wrapped pack reports.
         */
        @Override
        public Optional<KnownPack> knownPackInfo() { return Optional.empty(); }

        @Override
        public void close() { this.delegate.close(); }
    }
}
