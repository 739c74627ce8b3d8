// Stand-in for NeoForge's ClientExtensionsManager: at client start it asks every mod for its client-side
// item extensions (RegisterClientExtensionsEvent) and keeps one extension per item; a second registration
// for the same item is an error.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.Item;
import net.neoforged.fml.ModLoader;

public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();
    private static boolean initialized;

    private ClientExtensionsManager() {
    }

    /** Client start: collects the mods' registrations once. */
    public static synchronized void init() {
        if (initialized) {
            throw new IllegalStateException("Duplicate initialization of ClientExtensionsManager");
        }
        initialized = true;
        ModLoader.postEvent(new RegisterClientExtensionsEvent());
    }

    /** Host side: how many items got a client extension. */
    public static int itemExtensionCount() {
        return ITEMS.size();
    }

    @SafeVarargs
    static <T, E> void register(T extensions, Map<E, T> target, E... targetObjects) {
        if (targetObjects.length == 0) {
            throw new IllegalArgumentException("At least one target must be provided");
        }
        Objects.requireNonNull(extensions, "Client extensions must not be null");
        for (E targetObject : targetObjects) {
            Objects.requireNonNull(targetObject, "Target of client extensions must not be null");
            T previous = target.put(targetObject, extensions);
            if (previous != null) {
                throw new IllegalStateException("Duplicate client extensions registration for " + targetObject
                        + " (old: " + previous + ", new: " + extensions + ")");
            }
        }
    }
}
