// Host-only (no Minecraft counterpart): the contents of every tag, for blocks, items and any other registry.
// Minecraft binds tags from data packs; here the built-in contents are added at bootstrap (BlockTags by
// Blocks) and data-pack tag files may add more. A tag holds values and may include other tags.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public final class HostTags {
    private static final Map<TagKey<?>, Set<Object>> VALUES = new LinkedHashMap<>();
    private static final Map<TagKey<?>, Set<TagKey<?>>> INCLUDES = new LinkedHashMap<>();
    /** Resolved contents (included tags followed), rebuilt after any change. */
    private static final Map<TagKey<?>, Set<Object>> RESOLVED = new java.util.HashMap<>();

    private HostTags() {
    }

    @SafeVarargs
    public static <T> void add(TagKey<T> tag, T... values) {
        add(tag, List.of(values));
    }

    public static synchronized <T> void add(TagKey<T> tag, Collection<? extends T> values) {
        VALUES.computeIfAbsent(tag, key -> new LinkedHashSet<>()).addAll(values);
        RESOLVED.clear();
    }

    /** Makes every value of {@code included} (now and later) a value of {@code tag}, like "#ns:name" in a tag file. */
    public static synchronized <T> void addTag(TagKey<T> tag, TagKey<T> included) {
        VALUES.computeIfAbsent(tag, key -> new LinkedHashSet<>());
        INCLUDES.computeIfAbsent(tag, key -> new LinkedHashSet<>()).add(included);
        RESOLVED.clear();
    }

    /** Empties the tag (values and included tags), as a tag file with "replace": true does before adding. */
    public static synchronized void clear(TagKey<?> tag) {
        VALUES.remove(tag);
        INCLUDES.remove(tag);
        RESOLVED.clear();
    }

    public static synchronized <T> boolean contains(TagKey<T> tag, T value) {
        return resolved(tag).contains(value);
    }

    private static Set<Object> resolved(TagKey<?> tag) {
        Set<Object> values = RESOLVED.get(tag);
        if (values == null) {
            Set<Object> out = new LinkedHashSet<>();
            collect(tag, out, new HashSet<>());
            values = Collections.unmodifiableSet(out);
            RESOLVED.put(tag, values);
        }
        return values;
    }

    /** Every value of the tag, included tags resolved, in the order they were added. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Set<T> values(TagKey<T> tag) {
        return (Set<T>) resolved(tag);
    }

    private static void collect(TagKey<?> tag, Set<Object> out, Set<TagKey<?>> visited) {
        if (!visited.add(tag)) {
            return;
        }
        out.addAll(VALUES.getOrDefault(tag, Set.of()));
        for (TagKey<?> included : INCLUDES.getOrDefault(tag, Set.of())) {
            collect(included, out, visited);
        }
    }

    /** True when the tag has been given any contents. */
    public static synchronized boolean exists(TagKey<?> tag) {
        return VALUES.containsKey(tag);
    }

    /** The tags of that registry that hold the value. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, T value) {
        List<TagKey<T>> out = new ArrayList<>();
        for (TagKey<?> tag : VALUES.keySet()) {
            if (tag.registry().equals(registry) && resolved(tag).contains(value)) {
                out.add((TagKey<T>) tag);
            }
        }
        return out;
    }

    /** Every tag with contents in that registry. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<TagKey<T>> tags(ResourceKey<? extends Registry<T>> registry) {
        List<TagKey<T>> out = new ArrayList<>();
        for (TagKey<?> tag : VALUES.keySet()) {
            if (tag.registry().equals(registry)) {
                out.add((TagKey<T>) tag);
            }
        }
        return out;
    }
}
