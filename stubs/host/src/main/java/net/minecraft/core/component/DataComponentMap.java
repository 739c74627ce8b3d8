// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: read access to a set of typed components.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = of(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    /** Host side: a fixed map holding a copy of the given entries. */
    static DataComponentMap of(Map<DataComponentType<?>, Object> entries) {
        Map<DataComponentType<?>, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        return new DataComponentMap() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<? extends T> type) {
                return (T) copy.get(type);
            }

            @Override
            public Set<DataComponentType<?>> keySet() {
                return copy.keySet();
            }

            @Override
            public String toString() {
                return copy.toString();
            }
        };
    }
}
