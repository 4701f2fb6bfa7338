// Stand-in for Minecraft 1.21.1: AttributeInstance, one attribute of one entity: base value and modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Uses the same modifier arithmetic as Minecraft, but getValue recomputes on every call instead of
 * caching the result until the attribute is marked dirty.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanentModifiers = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            onDirty.accept(this);
        }
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier removed = modifiers.remove(id);
        permanentModifiers.remove(id);
        if (removed != null) onDirty.accept(this);
        return removed != null;
    }

    /** base + adds, then each ADD_MULTIPLIED_BASE adds base*amount, then each ADD_MULTIPLIED_TOTAL multiplies. */
    public double getValue() {
        double base = baseValue;
        Collection<AttributeModifier> all = modifiers.values();
        for (AttributeModifier m : all) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        }
        double total = base;
        for (AttributeModifier m : all) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += base * m.amount();
        }
        for (AttributeModifier m : all) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1.0 + m.amount();
        }
        // With this stub's Attribute, sanitizeValue returns total unchanged. A max health of 20
        // with an ADD_VALUE of -30 gives -10 here, where Minecraft clamps the result to its
        // minimum of 1.
        return attribute.value().sanitizeValue(total);
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        permanentModifiers.clear();
        permanentModifiers.putAll(other.permanentModifiers);
        onDirty.accept(this);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", attribute.getRegisteredName());
        tag.putDouble("base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : permanentModifiers.values()) list.add(m.save());
            tag.put("modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier m = AttributeModifier.load(list.getCompound(i));
            if (m != null) {
                modifiers.put(m.id(), m);
                permanentModifiers.put(m.id(), m);
            }
        }
        onDirty.accept(this);
    }
}
