// Stand-in for NeoForge's DeferredHolder: a registry entry that can be read once its register event has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry object not present: " + key.location());
        }
        return value;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) {
        value = (T) registered;
    }
}
