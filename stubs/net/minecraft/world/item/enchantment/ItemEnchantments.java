// Stand-in for Minecraft 1.21.1: ItemEnchantments, the enchantments (and levels) carried by a stack.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(), true);

    /** Saved as {"minecraft:sharpness": 3, ...}; ids resolve in the shared registry access. */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).comapFlatMap(
            ItemEnchantments::fromIds, ItemEnchantments::toIds);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemEnchantments decode(RegistryFriendlyByteBuf buf) {
            // Enchantments travel here as id strings, whereas vanilla sends registry holders by
            // numeric id. An unknown id turns the whole set into EMPTY instead of failing the
            // decode.
            int n = buf.readVarInt();
            Map<String, Integer> ids = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) ids.put(buf.readUtf(), buf.readVarInt());
            boolean show = buf.readBoolean();
            ItemEnchantments e = fromIds(ids).result().orElse(EMPTY);
            return show ? e : e.withTooltip(false);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemEnchantments value) {
            Map<String, Integer> ids = toIds(value);
            buf.writeVarInt(ids.size());
            ids.forEach((id, level) -> {
                buf.writeUtf(id);
                buf.writeVarInt(level);
            });
            buf.writeBoolean(value.showInTooltip);
        }
    };

    final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;
    final boolean showInTooltip;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    private static DataResult<ItemEnchantments> fromIds(Map<String, Integer> ids) {
        RegistryAccess access = RegistryAccess.shared();
        Enchantments.bootstrap(access);
        Registry<Enchantment> registry = access.registryOrThrow(Registries.ENCHANTMENT);
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> map = new Object2IntLinkedOpenHashMap<>();
        for (Map.Entry<String, Integer> e : ids.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(e.getKey());
            var holder = id == null ? java.util.Optional.<Holder.Reference<Enchantment>>empty() : registry.getHolder(id);
            if (holder.isEmpty()) return DataResult.error(() -> "Unknown enchantment: " + e.getKey());
            map.put(holder.get(), Math.max(1, Math.min(255, e.getValue())));
        }
        return DataResult.success(map.isEmpty() ? EMPTY : new ItemEnchantments(map, true));
    }

    private static Map<String, Integer> toIds(ItemEnchantments value) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : value.enchantments.object2IntEntrySet()) {
            out.put(e.getKey().getRegisteredName(), e.getIntValue());
        }
        return out;
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    public ItemEnchantments withTooltip(boolean show) {
        return new ItemEnchantments(enchantments, show);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments) && e.showInTooltip == showInTooltip;
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + toIds(this) + "}";
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntLinkedOpenHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments from) {
            enchantments.putAll(from.enchantments);
            showInTooltip = from.showInTooltip;
        }

        /** Raises the level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() && showInTooltip ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments), showInTooltip);
        }
    }
}
