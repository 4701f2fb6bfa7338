// Stand-in for Minecraft 1.21.1: Item, an item kind with its default components and the use hooks the game calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** The item of each block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final DataComponentMap components;
    private final Rarity rarity;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.rarity = properties.rarity;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Item> builtInRegistryHolder() {
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(this);
        if (holder instanceof Holder.Reference<Item> ref) return ref;
        throw new IllegalStateException("Item is not registered: " + this);
    }

    public DataComponentMap components() {
        return components;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Rarity getRarity() {
        return rarity;
    }

    // --- names ---

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location()).orElse(null);
            descriptionId = key == null ? "item.unregistered_sadface" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        Component itemName = stack.getComponents().get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : Component.translatable(getDescriptionId(stack));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        Boolean glint = stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : stack.isEnchanted();
    }

    // --- use hooks (called the way the game calls them) ---

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This stub passes for every item, unlike Minecraft's Item.use, which starts eating when
        // the held stack has a food component.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    /** NeoForge: client extensions (custom renderers); nothing draws here. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(k -> k.location().toString()).orElse("unregistered_item");
    }

    /** What tooltips are built against: registries and tick rate. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        static TooltipContext of(@Nullable HolderLookup.Provider registries) {
            // The context built here carries nothing, so the given registries are dropped, unlike
            // Minecraft, whose context hands them on to tooltip code.
            return registries == null ? EMPTY : new TooltipContext() {
            };
        }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        private int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /**
         * Does nothing in this stub, unlike Minecraft, where it adds the fire resistance component
         * to the item's defaults.
         */
        public Properties fireResistant() {
            return this;
        }

        DataComponentMap buildComponents() {
            DataComponentMap.Builder all = DataComponentMap.builder();
            all.set(DataComponents.MAX_STACK_SIZE, maxStackSize);
            all.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            all.set(DataComponents.REPAIR_COST, 0);
            if (maxDamage > 0) {
                all.set(DataComponents.MAX_DAMAGE, maxDamage);
                all.set(DataComponents.DAMAGE, 0);
            }
            all.addAll(components.build());
            return all.build();
        }
    }
}
