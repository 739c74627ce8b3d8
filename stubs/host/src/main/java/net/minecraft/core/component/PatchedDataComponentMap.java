// Stand-in for Minecraft's net.minecraft.core.component.PatchedDataComponentMap: an item stack's components, kept as
// changes (set or removed) over its item's default components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this.prototype = prototype;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<Object> changed = patch.get(type);
        return changed != null ? (T) changed.orElse(null) : prototype.get(type);
    }

    /** Sets the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        Object previous = get(type);
        Object base = prototype.get(type);
        if (Objects.equals(base, value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.ofNullable(value));
        }
        return (T) previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        set(type, null);
        return previous;
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                keys.add(type);
            } else {
                keys.remove(type);
            }
        });
        return keys;
    }

    /** The changes over the item's defaults: a value for set components, empty for removed ones. */
    public Map<DataComponentType<?>, Optional<Object>> asPatch() {
        return Collections.unmodifiableMap(patch);
    }

    public PatchedDataComponentMap copy() {
        PatchedDataComponentMap copy = new PatchedDataComponentMap(prototype);
        copy.patch.putAll(patch);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Equal here means the same keys and values as any DataComponentMap, unlike the game,
        // where a patched map equals only another patched map with an equal prototype and an equal
        // patch.
        if (!(other instanceof DataComponentMap map) || !keySet().equals(map.keySet())) {
            return false;
        }
        for (DataComponentType<?> type : keySet()) {
            if (!Objects.equals(get(type), map.get(type))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (DataComponentType<?> type : keySet()) {
            hash += type.hashCode() ^ Objects.hashCode(get(type));
        }
        return hash;
    }

    @Override
    public String toString() {
        Map<DataComponentType<?>, Object> view = new LinkedHashMap<>();
        for (DataComponentType<?> type : keySet()) {
            view.put(type, get(type));
        }
        return view.toString();
    }
}
