// Stand-in for Minecraft's EnumProperty: a block-state property over (some of) an enum's constants, named
// by their serialized names.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("No values for property " + name);
        }
        List<T> list = new ArrayList<>(values);
        // Sorting by ordinal differs from Minecraft, which keeps the values in the order they were
        // given. Minecraft also rejects two values with the same serialized name, and this stub
        // does not check for that.
        list.sort(null);
        this.values = Collections.unmodifiableList(list);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, Predicate<T> filter) {
        return new EnumProperty<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList());
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, Collection<T> values) {
        return new EnumProperty<>(name, type, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        return value.getSerializedName();
    }

    @Override
    public Optional<T> getValue(String text) {
        for (T value : values) {
            if (value.getSerializedName().equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
