// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties of an owner
// and every state made from them (the full cartesian product, built once and interned).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> propertiesByName) {
        this.owner = owner;
        this.propertiesByName = Collections.unmodifiableMap(propertiesByName);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.create(owner, values);
            byValues.put(values, state);
            all.add(state);
        }
        for (S state : all) {
            state.populateNeighbours(byValues);
        }
        this.states = Collections.unmodifiableList(all);
    }

    public O getOwner() {
        return owner;
    }

    public List<S> getPossibleStates() {
        return states;
    }

    /** The first state (every property at its first value). */
    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    /** The property with that name, or null. */
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    @Override
    public String toString() {
        return "StateDefinition{owner=" + owner + ", properties=" + propertiesByName.keySet() + "}";
    }

    /** Makes one state of the owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Minecraft also rejects property names and value names that are not made of
                // lower-case letters, digits and underscores; here only duplicate names and
                // properties with fewer than two values are refused.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                }
                if (property.getPossibleValues().size() <= 1) {
                    throw new IllegalArgumentException(owner + " attempted use property " + property.getName() + " with <= 1 possible values");
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, factory, new LinkedHashMap<>(properties));
        }
    }
}
