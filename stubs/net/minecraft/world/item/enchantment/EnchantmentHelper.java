// Stand-in for Minecraft 1.21.1: EnchantmentHelper, reading and rolling enchantments on stacks (enchanting-table rules).
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY);
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, enchantments);
    }

    /** Rolls enchantments as the enchanting table does at the given level; a book becomes an enchanted book with them stored. */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, RegistryAccess registries,
                                        Optional<? extends HolderSet<Enchantment>> options) {
        Enchantments.bootstrap(registries);
        Registry<Enchantment> registry = registries.registryOrThrow(Registries.ENCHANTMENT);
        List<Holder<Enchantment>> pool = new ArrayList<>();
        if (options.isPresent()) {
            for (Holder<Enchantment> h : options.get()) pool.add(h);
        } else {
            registry.holders().filter(h -> !h.value().treasure()).forEach(pool::add);
        }
        List<Instance> picked = selectEnchantment(random, stack, level, pool);
        boolean book = stack.is(Items.BOOK);
        if (book) stack = stack.transmuteCopy(Items.ENCHANTED_BOOK, stack.getCount());
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantmentsForCrafting(stack));
        for (Instance i : picked) mutable.upgrade(i.enchantment(), i.level());
        setEnchantments(stack, mutable.toImmutable());
        return stack;
    }

    public record Instance(Holder<Enchantment> enchantment, int level) {
    }

    public static List<Instance> selectEnchantment(RandomSource random, ItemStack stack, int level, List<Holder<Enchantment>> pool) {
        List<Instance> out = new ArrayList<>();
        int value = enchantmentValue(stack);
        if (value <= 0) return out;
        level += 1 + random.nextInt(value / 4 + 1) + random.nextInt(value / 4 + 1);
        float f = (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F;
        level = Math.max(1, Math.round(level + level * f));
        List<Instance> available = getAvailableEnchantmentResults(level, stack, pool);
        if (available.isEmpty()) return out;
        Instance first = pickWeighted(random, available);
        out.add(first);
        while (random.nextInt(50) <= level) {
            // Only exact repeats of a picked enchantment are dropped here, because this record has
            // no exclusive sets; vanilla also removes every enchantment that is incompatible with
            // one already picked, so Sharpness and Smite can come out together here but never from
            // a real enchanting table.
            available.removeIf(i -> out.stream().anyMatch(o -> o.enchantment().equals(i.enchantment())));
            if (available.isEmpty()) break;
            out.add(pickWeighted(random, available));
            level /= 2;
        }
        return out;
    }

    private static Instance pickWeighted(RandomSource random, List<Instance> list) {
        int total = 0;
        for (Instance i : list) total += i.enchantment().value().getWeight();
        int roll = random.nextInt(Math.max(1, total));
        for (Instance i : list) {
            roll -= i.enchantment().value().getWeight();
            if (roll < 0) return i;
        }
        return list.get(list.size() - 1);
    }

    public static List<Instance> getAvailableEnchantmentResults(int level, ItemStack stack, List<Holder<Enchantment>> pool) {
        List<Instance> out = new ArrayList<>();
        boolean book = stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK);
        Set<String> kinds = kinds(stack.getItem());
        for (Holder<Enchantment> h : pool) {
            Enchantment e = h.value();
            if (!book && !kinds.contains(e.slots())) continue;
            for (int l = e.getMaxLevel(); l >= e.getMinLevel(); l--) {
                if (level >= e.getMinCost(l) && level <= e.getMaxCost(l)) {
                    out.add(new Instance(h, l));
                    break;
                }
            }
        }
        return out;
    }

    /** What enchantments an item takes, from its kind (sword, pickaxe, helmet ...). */
    public static Set<String> kinds(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String p = id == null ? "" : id.getPath();
        Set<String> kinds = new java.util.HashSet<>();
        if (p.endsWith("_sword")) kinds.add("sword");
        if (p.endsWith("_pickaxe") || p.endsWith("_axe") || p.endsWith("_shovel") || p.endsWith("_hoe")) kinds.add("digger");
        if (p.endsWith("_helmet")) kinds.addAll(List.of("armor", "head"));
        if (p.endsWith("_chestplate")) kinds.addAll(List.of("armor", "chest"));
        if (p.endsWith("_leggings")) kinds.addAll(List.of("armor", "legs"));
        if (p.endsWith("_boots")) kinds.addAll(List.of("armor", "feet"));
        if (p.equals("bow")) kinds.add("bow");
        if (p.equals("crossbow")) kinds.add("crossbow");
        if (p.equals("trident")) kinds.add("trident");
        if (p.equals("fishing_rod")) kinds.add("fishing");
        if (p.equals("mace")) kinds.add("mace");
        if (item.components().has(DataComponents.MAX_DAMAGE)) kinds.add("durability");
        return kinds;
    }

    /** The item's enchantability (vanilla material values); 0 means it cannot be enchanted. */
    public static int enchantmentValue(ItemStack stack) {
        if (stack.is(Items.BOOK)) return 1;
        // Every damageable item that matches no prefix below falls through to 1. In vanilla,
        // shears, shields, elytra and flint and steel have an enchantability of 0, so the table
        // cannot enchant them, and the mace has 15.
        if (!stack.has(DataComponents.MAX_DAMAGE)) return 0;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String p = id == null ? "" : id.getPath();
        boolean armor = p.endsWith("_helmet") || p.endsWith("_chestplate") || p.endsWith("_leggings") || p.endsWith("_boots");
        if (p.startsWith("wooden_")) return 15;
        if (p.startsWith("stone_")) return 5;
        if (p.startsWith("iron_")) return armor ? 9 : 14;
        if (p.startsWith("golden_")) return armor ? 25 : 22;
        if (p.startsWith("diamond_")) return 10;
        if (p.startsWith("netherite_")) return 15;
        if (p.startsWith("leather_")) return 15;
        if (p.startsWith("chainmail_")) return 12;
        if (p.startsWith("turtle_")) return 9;
        return 1;
    }
}
