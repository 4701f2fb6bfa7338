// Stand-in for Minecraft 1.21.1: StateDefinition, every state of an owner built from its properties.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = List.copyOf(properties);
        for (Property<?> p : properties) byName.put(p.getName(), p);
        // Cartesian product of every property's values, in property order.
        List<List<Object>> keys = new ArrayList<>();
        keys.add(List.of());
        for (Property<?> p : properties) {
            List<List<Object>> next = new ArrayList<>();
            for (List<Object> k : keys) {
                for (Object v : p.getPossibleValues()) {
                    List<Object> n = new ArrayList<>(k);
                    n.add(v);
                    next.add(n);
                }
            }
            keys = next;
        }
        Map<List<Object>, S> table = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (List<Object> k : keys) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < k.size(); i++) values.put(properties.get(i), (Comparable<?>) k.get(i));
            S s = factory.create(owner, values);
            table.put(List.copyOf(k), s);
            all.add(s);
        }
        for (S s : all) {
            s.table = table;
            s.order = this.properties;
        }
        this.states = List.copyOf(all);
    }

    public S any() {
        return states.get(0);
    }

    @Nullable
    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here; the game also checks the property name's
                // characters, that it has more than one value, and its value names.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            // Properties sorted by name, like the game, so state strings read the same.
            List<Property<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort((a, b) -> a.getName().compareTo(b.getName()));
            // The defaultState argument is unused here; the game uses it to build the state codec.
            return new StateDefinition<>(owner, sorted, factory);
        }
    }
}
