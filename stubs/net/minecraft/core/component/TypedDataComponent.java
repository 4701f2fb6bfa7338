// Stand-in for Minecraft 1.21.1: TypedDataComponent, one component type with its value.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @Override
    public String toString() {
        return type + "=>" + value;
    }
}
