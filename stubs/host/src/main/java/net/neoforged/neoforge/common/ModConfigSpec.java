// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: declares typed config entries
// (sections, comments, defaults, ranges, enum choices) and serves their values once a ModConfig has loaded the file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.neoforged.fml.config.ModConfig;

public final class ModConfigSpec {
    private static final String NOT_LOADED = "Cannot get config value before config is loaded";

    /** One section or value, in definition order; value is null for a section. */
    private record Entry(List<String> path, String comment, ConfigValue<?> value) {
    }

    private final List<Entry> entries;
    private final Map<List<String>, Entry> byPath = new HashMap<>();
    private ModConfig owner;
    private volatile CommentedConfig data;

    private ModConfigSpec(List<Entry> entries) {
        this.entries = List.copyOf(entries);
        for (Entry entry : this.entries) {
            byPath.put(entry.path(), entry);
            if (entry.value() != null) {
                entry.value().spec = this;
            }
        }
    }

    /**
     * Host-facing: builds a fresh config in definition order, with comments, taking each value from
     * {@code read} when it is valid and the default otherwise. Every replaced or dropped entry adds a
     * line to {@code problems}.
     */
    public CommentedConfig correct(UnmodifiableConfig read, List<String> problems) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (Entry entry : entries) {
            if (entry.value() == null) {
                if (!(out.get(entry.path()) instanceof CommentedConfig)) {
                    out.set(entry.path(), out.createSubConfig());
                }
            } else {
                ConfigValue<?> value = entry.value();
                Object raw = lookup(read, entry.path());
                Object stored = raw == null ? null : value.normalize(raw);
                if (stored == null) {
                    stored = value.toStoredDefault();
                    problems.add((raw == null ? "missing" : "invalid value " + raw + " for")
                            + " '" + String.join(".", entry.path()) + "', using default " + stored);
                }
                out.set(entry.path(), stored);
            }
            String comment = entry.comment();
            if (comment != null && !comment.isEmpty()) {
                out.setComment(entry.path(), comment);
            }
        }
        findUnknown(read, new ArrayList<>(), problems);
        return out;
    }

    /** Host-facing: makes {@code loaded} the source of every value. Only one ModConfig may hold a spec. */
    public synchronized void bind(ModConfig config, CommentedConfig loaded) {
        if (owner != null && owner != config) {
            throw new IllegalStateException("Config spec is already loaded by " + owner.getFileName()
                    + ", cannot also load it for " + config.getFileName());
        }
        owner = config;
        data = Objects.requireNonNull(loaded);
        clearCaches();
    }

    /** Host-facing: values become unreadable again until the next bind. */
    public synchronized void unbind(ModConfig config) {
        if (owner != config) {
            return;
        }
        owner = null;
        data = null;
        clearCaches();
    }

    private void clearCaches() {
        for (Entry entry : entries) {
            if (entry.value() != null) {
                entry.value().clearCache();
            }
        }
    }

    private static Object lookup(UnmodifiableConfig config, List<String> path) {
        Object current = config;
        for (String key : path) {
            if (!(current instanceof UnmodifiableConfig section)) {
                return null;
            }
            current = section.get(List.of(key));
        }
        return current;
    }

    private void findUnknown(UnmodifiableConfig read, List<String> prefix, List<String> problems) {
        for (UnmodifiableConfig.Entry e : read.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(e.getKey());
            Entry known = byPath.get(path);
            if (known == null) {
                problems.add("removed unknown entry '" + String.join(".", path) + "'");
            } else if (known.value() == null && e.getRawValue() instanceof UnmodifiableConfig section) {
                findUnknown(section, path, problems);
            }
        }
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();
        private final Map<List<String>, Entry> defined = new HashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;
        private boolean pendingWorldRestart;

        /** The lines become the comment of the next define or push; a second call replaces the first. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Marks the next define as needing a world restart; this host only records it. */
        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        public Builder push(String name) {
            String comment = takeComment();
            pendingWorldRestart = false;
            List<String> keys = split(name);
            for (int i = 0; i < keys.size(); i++) {
                current.add(keys.get(i));
                List<String> path = List.copyOf(current);
                Entry existing = defined.get(path);
                if (existing != null && existing.value() != null) {
                    throw new IllegalArgumentException("'" + String.join(".", path) + "' is already a value");
                }
                boolean last = i == keys.size() - 1;
                if (existing == null || (last && comment != null)) {
                    add(new Entry(path, last ? comment : null, null));
                }
            }
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return register(name, new BooleanValue(defaultValue), "");
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of '" + name
                        + "' is not within " + min + " ~ " + max);
            }
            return register(name, new IntValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            EnumValue<E> value = new EnumValue<>(defaultValue);
            String allowed = Arrays.stream(value.type.getEnumConstants()).map(Enum::name)
                    .collect(Collectors.joining(", "));
            return register(name, value, "Allowed Values: " + allowed);
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) {
                throw new IllegalStateException("Unbalanced push(): still inside " + String.join(".", current));
            }
            return new ModConfigSpec(entries);
        }

        private <V extends ConfigValue<?>> V register(String name, V value, String extraComment) {
            List<String> path = new ArrayList<>(current);
            path.addAll(split(name));
            if (defined.containsKey(path)) {
                throw new IllegalArgumentException("'" + String.join(".", path) + "' is defined twice");
            }
            String comment = takeComment();
            if (!extraComment.isEmpty()) {
                comment = comment == null ? extraComment : comment + "\n" + extraComment;
            }
            ConfigValue<?> entry = value;
            entry.path = List.copyOf(path);
            entry.worldRestart = pendingWorldRestart;
            pendingWorldRestart = false;
            add(new Entry(entry.path, comment, entry));
            return value;
        }

        private void add(Entry entry) {
            Entry old = defined.put(entry.path(), entry);
            if (old != null) {
                entries.set(entries.indexOf(old), entry);
            } else {
                entries.add(entry);
            }
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private static List<String> split(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Config name must not be empty");
            }
            return List.of(name.split("\\."));
        }
    }

    /** A typed entry; get() reads the loaded file and caches the result until the next load or set. */
    public abstract static class ConfigValue<T> {
        private final T defaultValue;
        private List<String> path;
        private boolean worldRestart;
        private ModConfigSpec spec;
        private volatile T cached;

        ConfigValue(T defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue);
        }

        public T get() {
            T value = cached;
            if (value != null) {
                return value;
            }
            CommentedConfig loaded = spec == null ? null : spec.data;
            if (loaded == null) {
                throw new IllegalStateException(NOT_LOADED);
            }
            value = fromStored(loaded.get(path));
            if (spec.data == loaded) {
                cached = value;
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Changes the loaded value in memory; the file on disk is left as it is. */
        public void set(T value) {
            Object stored = normalize(toStored(Objects.requireNonNull(value)));
            if (stored == null) {
                throw new IllegalArgumentException(value + " is not allowed for '" + String.join(".", path) + "'");
            }
            CommentedConfig loaded = spec == null ? null : spec.data;
            if (loaded == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            loaded.set(path, stored);
            cached = null;
        }

        public void clearCache() {
            cached = null;
        }

        Object toStoredDefault() {
            return toStored(defaultValue);
        }

        /** The form kept in the TOML data. */
        abstract Object toStored(T value);

        /** The raw file value in stored form, or null when it is of the wrong type or not allowed. */
        abstract Object normalize(Object raw);

        abstract T fromStored(Object stored);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        Object toStored(Boolean value) {
            return value;
        }

        @Override
        Object normalize(Object raw) {
            return raw instanceof Boolean ? raw : null;
        }

        @Override
        Boolean fromStored(Object stored) {
            return (Boolean) stored;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object toStored(Integer value) {
            return value;
        }

        @Override
        Object normalize(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            return number >= min && number <= max ? Integer.valueOf((int) number) : null;
        }

        @Override
        Integer fromStored(Object stored) {
            return (Integer) stored;
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(E defaultValue) {
            super(defaultValue);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object toStored(E value) {
            return value.name();
        }

        @Override
        Object normalize(Object raw) {
            // Only a string that is exactly a constant's name is accepted here, so a case
            // difference counts as invalid; NeoForge's defineEnum(name, default) also accepts
            // names in any case.
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equals(name)) {
                        return name;
                    }
                }
            }
            return null;
        }

        @Override
        E fromStored(Object stored) {
            return Enum.valueOf(type, (String) stored);
        }
    }
}
