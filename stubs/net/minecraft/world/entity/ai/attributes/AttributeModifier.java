// Stand-in for Minecraft 1.21.1: AttributeModifier, a named change to an attribute value.
package net.minecraft.world.entity.ai.attributes;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    @Nullable
    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        Operation op = Operation.ADD_VALUE;
        // An unknown or missing operation falls back to ADD_VALUE in this stub, whereas
        // Minecraft's codec-based load returns null.
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(tag.getString("operation"))) op = o;
        return new AttributeModifier(id, tag.getDouble("amount"), op);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;

        Operation(String name, int id) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }
    }
}
