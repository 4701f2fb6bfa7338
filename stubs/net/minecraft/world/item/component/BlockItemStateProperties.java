// Stand-in for Minecraft 1.21.1: BlockItemStateProperties, block state property values (by name) carried by an item stack.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public BlockItemStateProperties {
        properties = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> copy = new LinkedHashMap<>(properties);
        copy.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(copy);
    }

    /** The stored value of the property, or null when it is absent or not a valid value. */
    @Nullable
    public <T extends Comparable<T>> T get(Property<T> property) {
        String raw = properties.get(property.getName());
        return raw == null ? null : property.getValue(raw).orElse(null);
    }

    /** The state with every stored property the block has set to its stored value. */
    public BlockState apply(BlockState state) {
        StateDefinition<?, ?> definition = state.getBlock().getStateDefinition();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property<?> property = definition.getProperty(e.getKey());
            if (property != null) state = updateState(state, property, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState updateState(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
