// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state
// property with a fixed, ordered set of values and their text names.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value, in order; the first is the default a new block starts with. */
    public abstract List<T> getPossibleValues();

    /** The text form of a value, as in "facing=north". */
    public abstract String getName(T value);

    /** Parses the text form of a value; empty when it is not a value of this property. */
    public abstract Optional<T> getValue(String text);

    /** The value cast to this property's type, or an exception if it does not belong. */
    public T cast(Object value) {
        if (!valueClass.isInstance(value) || !getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + name + " to " + value);
        }
        return valueClass.cast(value);
    }

    public Collection<T> getAllValues() {
        return getPossibleValues();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Property<?> property && name.equals(property.name)
                && valueClass == property.valueClass && getPossibleValues().equals(property.getPossibleValues());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, valueClass, getPossibleValues());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + valueClass + ", values=" + getPossibleValues() + "}";
    }
}
