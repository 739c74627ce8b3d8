// Stand-in for Minecraft's Registry: id <-> value lookups of one kind of game object.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value under the id, or the registry's default value (air for blocks and items), or null. */
    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Stream<T> stream();

    default Optional<T> getOptional(ResourceLocation id) {
        return containsKey(id) ? Optional.ofNullable(get(id)) : Optional.empty();
    }

    /** Host side: adds the value under the key and returns it. */
    T register(ResourceKey<T> key, T value);
}
