// Stand-in for Minecraft 1.21.1: ItemStack, an item with a count and data components (patched over the item's defaults), with NBT and network codecs.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** A non-empty stack as {id, count, components}. */
    public static final Codec<ItemStack> CODEC = nbtCodec(false);
    /** Like CODEC, but an empty stack is saved as {} and {} reads as empty. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = nbtCodec(true);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byIdOrThrow(buf.readVarInt());
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            return new ItemStack(item.builtInRegistryHolder(), count, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.components.asPatch());
        }
    };

    private int count;
    @Nullable
    private final Item item;
    private final PatchedDataComponentMap components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count, PatchedDataComponentMap.fromPatch(item.value().components(), patch));
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, new PatchedDataComponentMap(item.asItem().components()));
    }

    private ItemStack(ItemLike item, int count, PatchedDataComponentMap components) {
        this.item = item.asItem();
        this.count = count;
        this.components = components;
    }

    private ItemStack(@Nullable Void unused) {
        this.item = null;
        this.count = 0;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    // --- item and count ---

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.hasInfiniteMaterials())) shrink(amount);
    }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike other, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(other, count);
        copy.applyComponents(components.asPatch());
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // --- durability ---

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    // --- components ---

    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public DataComponentMap getPrototype() {
        return isEmpty() ? DataComponentMap.EMPTY : item.components();
    }

    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return getComponents().getOrDefault(type, fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return components.set(type, value);
    }

    public void applyComponents(DataComponentPatch patch) {
        components.applyPatch(patch);
    }

    public void applyComponents(DataComponentMap values) {
        components.setAll(values);
    }

    // --- comparisons ---

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.components, b.components);
    }

    // --- names and tooltips ---

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    /** The custom name when set, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getStyledHoverName() {
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        return name;
    }

    public Rarity getRarity() {
        // Rarity is read from the item here, so a rarity component set on the stack is ignored,
        // unlike Minecraft, which reads the stack's rarity component.
        Rarity rarity = getItem().getRarity();
        if (!isEnchanted()) return rarity;
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    /** Name, the item's own lines, then enchantments (stored ones for books). */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Fewer lines are built here than in Minecraft, whose tooltip also adds lore, attribute
        // modifiers and, in advanced mode, a count of the stack's components.
        List<Component> lines = new ArrayList<>();
        lines.add(getStyledHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        ItemEnchantments enchantments = getEnchantments();
        ItemEnchantments stored = get(DataComponents.STORED_ENCHANTMENTS);
        for (ItemEnchantments e : stored == null ? List.of(enchantments) : List.of(enchantments, stored)) {
            for (var entry : e.entrySet()) lines.add(Enchantment.getFullname(entry.getKey(), entry.getIntValue()));
        }
        if (flag.isAdvanced()) {
            if (isDamaged()) lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    // --- use (delegating to the item) ---

    public InteractionResult useOn(UseOnContext context) {
        // This stub only delegates to the item, unlike Minecraft's ItemStack.useOn, which also
        // applies the adventure-mode placement check and awards the item-used statistic.
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity entity, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, entity, hand);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    /** NeoForge: a capability of this stack (e.g. an item handler), or null. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // --- saving ---

    /** {id, count, components?}; fails for an empty stack. */
    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is ignored here and the components are written with plain
        // NbtOps, unlike Minecraft, which encodes through registry-aware ops built from the
        // provider.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return saveTag();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        Tag own = save(registries);
        if (prefix instanceof CompoundTag p && own instanceof CompoundTag o) {
            CompoundTag merged = p.copy();
            for (String key : o.getAllKeys()) merged.put(key, o.get(key));
            return merged;
        }
        return own;
    }

    /** Like save, but an empty stack saves as an empty compound. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : saveTag();
    }

    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        DataComponentPatch patch = components.asPatch();
        if (!patch.isEmpty()) {
            DataResult<Tag> encoded = DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patch);
            Tag componentTag = encoded.result().orElseThrow(() -> new IllegalStateException(
                    "Cannot encode components of " + this + ": " + encoded.error().map(e -> e.message()).orElse("?")));
            if (!(componentTag instanceof CompoundTag c) || !c.isEmpty()) tag.put("components", componentTag);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return parseTag(tag).result();
    }

    /** The stack a tag holds; empty for an empty, malformed or unknown-item tag. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        // A tag that fails to parse gives the empty stack silently in this stub, unlike Minecraft,
        // which also logs an error naming the invalid item.
        return tag.isEmpty() ? EMPTY : parseTag(tag).result().orElse(EMPTY);
    }

    private static DataResult<ItemStack> parseTag(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + tag);
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null) return DataResult.error(() -> "Bad item id: " + compound.getString("id"));
        Optional<Holder.Reference<Item>> item = BuiltInRegistries.ITEM.getHolder(id);
        if (item.isEmpty() || item.get().value() == Items.AIR) return DataResult.error(() -> "Unknown item: " + id);
        int count = compound.contains("count", Tag.TAG_ANY_NUMERIC) ? compound.getInt("count") : 1;
        // Only a count of zero or less is refused here, while Minecraft's item codec also refuses
        // counts above 99.
        if (count <= 0) return DataResult.error(() -> "Bad count " + count);
        DataComponentPatch patch = DataComponentPatch.EMPTY;
        if (compound.contains("components", Tag.TAG_COMPOUND)) {
            DataResult<DataComponentPatch> parsed = DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, compound.get("components"));
            if (parsed.result().isEmpty()) return DataResult.error(() -> "Bad components of " + id + ": " + parsed.error().map(e -> e.message()).orElse("?"));
            patch = parsed.result().get();
        }
        return DataResult.success(new ItemStack(item.get(), count, patch));
    }

    /** A codec over any DynamicOps: the stack's NBT form, converted. */
    @SuppressWarnings("unchecked")
    private static Codec<ItemStack> nbtCodec(boolean optional) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
                if (stack.isEmpty()) {
                    return optional ? DataResult.success(ops.createMap(java.util.Map.of()))
                            : DataResult.error(() -> "Empty ItemStack not allowed");
                }
                Tag tag = stack.saveTag();
                return DataResult.success(ops == (DynamicOps<?>) NbtOps.INSTANCE ? (T) tag : NbtOps.INSTANCE.convertTo(ops, tag));
            }

            @Override
            public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
                Tag tag = ops == (DynamicOps<?>) NbtOps.INSTANCE ? (Tag) input : ops.convertTo(NbtOps.INSTANCE, input);
                if (optional && tag instanceof CompoundTag c && c.isEmpty()) return DataResult.success(EMPTY);
                return parseTag(tag);
            }
        };
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
