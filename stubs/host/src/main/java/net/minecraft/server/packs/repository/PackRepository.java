// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: the packs its sources find
// (available) and the ordered list in use (selected): bottom packs first (vanilla, mods), then the rest in the given
// order; required packs are always selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final Set<RepositorySource> sources = new LinkedHashSet<>();
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    /** NeoForge: adds a further source (e.g. the mods' packs). */
    public synchronized void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Finds the packs again; the selection keeps those still available (and the required ones). */
    public synchronized void reload() {
        List<String> previous = selected.stream().map(Pack::getId).toList();
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) {
            // When two sources offer the same id, this stub keeps the first source's pack, and ids
            // stay in the order they were found. Minecraft keeps the last pack offered and sorts
            // the available packs by id.
            source.loadPacks(pack -> found.putIfAbsent(pack.getId(), pack));
        }
        available = found;
        selected = rebuildSelected(previous);
    }

    public synchronized void setSelected(Collection<String> ids) {
        selected = rebuildSelected(ids);
    }

    public synchronized boolean addPack(String id) {
        Pack pack = available.get(id);
        if (pack == null || selected.contains(pack)) {
            return false;
        }
        List<String> ids = new ArrayList<>(getSelectedIds());
        ids.add(id);
        setSelected(ids);
        return true;
    }

    public synchronized boolean removePack(String id) {
        Pack pack = available.get(id);
        if (pack == null || pack.isRequired() || !selected.contains(pack)) {
            return false;
        }
        List<String> ids = new ArrayList<>(getSelectedIds());
        ids.remove(id);
        setSelected(ids);
        return true;
    }

    /**
     * Bottom packs are moved ahead of top packs whatever order the ids came in. Minecraft keeps
     * the given order and only inserts missing required packs at their default position.
     */
    private List<Pack> rebuildSelected(Collection<String> ids) {
        List<Pack> bottom = new ArrayList<>();
        List<Pack> top = new ArrayList<>();
        Set<Pack> chosen = new LinkedHashSet<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null) {
                chosen.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired()) {
                chosen.add(pack);
            }
        }
        for (Pack pack : chosen) {
            (pack.getDefaultPosition() == Pack.Position.BOTTOM ? bottom : top).add(pack);
        }
        bottom.addAll(top);
        return List.copyOf(bottom);
    }

    public synchronized Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    public synchronized Collection<Pack> getAvailablePacks() {
        return List.copyOf(available.values());
    }

    public synchronized Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public synchronized Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public synchronized Pack getPack(String id) {
        return available.get(id);
    }

    public synchronized boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    /** Opens every selected pack, bottom first; the caller closes them. */
    public synchronized List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
