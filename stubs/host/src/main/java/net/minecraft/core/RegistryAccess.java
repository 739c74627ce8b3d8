// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the set of registries a server uses. The host
// has one frozen set, builtIn(): every BuiltInRegistries registry plus the biome registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<Registry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(RegistryAccess::asLookup);
    }

    /** The host's registry set (same instance every call). */
    static Frozen builtIn() {
        return BuiltIn.INSTANCE;
    }

    private static <T> HolderLookup.RegistryLookup<T> asLookup(Registry<T> registry) {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                // Each call builds a new Reference, so two lookups of one key give distinct
                // objects that are equal only through Reference.equals; Minecraft's registries
                // return the same stored reference each time.
                return registry.containsKey(key.location())
                        ? Optional.of(Holder.Reference.createStandAlone(key, registry.get(key.location())))
                        : Optional.empty();
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.keySet().stream().map(id -> Holder.Reference.createStandAlone(
                        ResourceKey.create(registry.key(), id), registry.get(id)));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }

    final class BuiltIn implements Frozen {
        static final BuiltIn INSTANCE = new BuiltIn();

        private BuiltIn() {
        }

        private volatile Map<ResourceLocation, Registry<?>> registries;

        private Map<ResourceLocation, Registry<?>> all() {
            Map<ResourceLocation, Registry<?>> map = registries;
            if (map == null) {
                map = new LinkedHashMap<>();
                for (Registry<?> registry : BuiltInRegistries.all()) {
                    map.put(registry.key().location(), registry);
                }
                map.put(Biomes.REGISTRY.key().location(), Biomes.REGISTRY);
                registries = map;
            }
            return map;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) all().get(key.location()));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return all().values().stream();
        }
    }
}
