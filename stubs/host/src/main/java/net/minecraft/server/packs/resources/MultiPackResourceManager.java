// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: serves the files of a list of
// packs of one type; for each id the last pack that has it wins. Each pack's namespaces are read once, up front.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * No pack's filter section is read, so a higher pack never hides a lower pack's files, unlike
 * Minecraft, which applies the filter block of each pack.mcmeta.
 */
public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;
    private final Map<PackResources, Set<String>> namespaces = new LinkedHashMap<>();

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
        for (PackResources pack : this.packs) {
            namespaces.put(pack, Set.copyOf(pack.getNamespaces(type)));
        }
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> all = new TreeSet<>();
        namespaces.values().forEach(all::addAll);
        return all;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            if (namespaces.get(pack).contains(location.getNamespace())) {
                var supplier = pack.getResource(type, location);
                if (supplier != null) {
                    return Optional.of(new Resource(pack, supplier));
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            if (namespaces.get(pack).contains(location.getNamespace())) {
                var supplier = pack.getResource(type, location);
                if (supplier != null) {
                    stack.add(new Resource(pack, supplier));
                }
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        // Ids here sort by their text, namespace first. Minecraft's map uses ResourceLocation's
        // own order, which compares the path first and then the namespace.
        Map<ResourceLocation, Resource> found = new TreeMap<>(MultiPackResourceManager::byText);
        for (PackResources pack : packs) {
            for (String namespace : namespaces.get(pack)) {
                pack.listResources(type, namespace, path, (location, supplier) -> {
                    if (!location.getPath().endsWith(PackResources.METADATA_EXTENSION) && filter.test(location)) {
                        found.put(location, new Resource(pack, supplier));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>(MultiPackResourceManager::byText);
        for (PackResources pack : packs) {
            for (String namespace : namespaces.get(pack)) {
                pack.listResources(type, namespace, path, (location, supplier) -> {
                    if (!location.getPath().endsWith(PackResources.METADATA_EXTENSION) && filter.test(location)) {
                        found.computeIfAbsent(location, ignored -> new ArrayList<>()).add(new Resource(pack, supplier));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }

    private static int byText(ResourceLocation a, ResourceLocation b) {
        return a.toString().compareTo(b.toString());
    }
}
