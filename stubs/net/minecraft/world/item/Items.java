// Stand-in for Minecraft 1.21.1: Items, the vanilla items registered at class load (and a BlockItem for every vanilla block).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items. Loading this class first loads Blocks, registers the items below, then a
 * BlockItem under the block's id for every registered block without an item, binds common item
 * tags, and fills the data-driven enchantment and damage type registries of the shared access.
 */
public class Items {
    public static final Item AIR = item("air");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item QUARTZ = item("quartz");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap", p().fireResistant());
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    /**
     * Redstone is a plain Item here and places nothing, unlike Minecraft, where redstone, string,
     * nether wart and glow berries are block items that place wire, tripwire, nether wart and cave
     * vines.
     */
    public static final Item REDSTONE = item("redstone");
    public static final Item GLOWSTONE_DUST = item("glowstone_dust");
    public static final Item FLINT = item("flint");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item BRICK = item("brick");
    public static final Item NETHER_BRICK = item("nether_brick");
    public static final Item STICK = item("stick");
    public static final Item BOWL = item("bowl");
    public static final Item STRING = item("string");
    public static final Item FEATHER = item("feather");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item LEATHER = item("leather");
    public static final Item RABBIT_HIDE = item("rabbit_hide");
    public static final Item RABBIT_FOOT = item("rabbit_foot");
    public static final Item PAPER = item("paper");
    public static final Item BOOK = item("book");
    public static final Item MAP = item("map");
    public static final Item FILLED_MAP = item("filled_map");
    public static final Item COMPASS = item("compass");
    public static final Item CLOCK = item("clock");
    public static final Item SLIME_BALL = item("slime_ball");
    public static final Item BONE = item("bone");
    public static final Item BONE_MEAL = item("bone_meal");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item GHAST_TEAR = item("ghast_tear");
    public static final Item MAGMA_CREAM = item("magma_cream");
    public static final Item SPIDER_EYE = item("spider_eye");
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane");
    public static final Item PRISMARINE_SHARD = item("prismarine_shard");
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals");
    public static final Item NAUTILUS_SHELL = item("nautilus_shell");
    public static final Item SHULKER_SHELL = item("shulker_shell");
    public static final Item GLASS_BOTTLE = item("glass_bottle");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item LEAD = item("lead");
    public static final Item SUGAR = item("sugar");
    public static final Item HONEYCOMB = item("honeycomb");
    public static final Item INK_SAC = item("ink_sac");
    public static final Item GLOW_INK_SAC = item("glow_ink_sac");
    public static final Item TURTLE_SCUTE = item("turtle_scute");
    public static final Item ARMADILLO_SCUTE = item("armadillo_scute");
    public static final Item BREEZE_ROD = item("breeze_rod");
    public static final Item ECHO_SHARD = item("echo_shard");
    public static final Item FIREWORK_ROCKET = item("firework_rocket");
    public static final Item FIRE_CHARGE = item("fire_charge");
    public static final Item ITEM_FRAME = item("item_frame");
    public static final Item PAINTING = item("painting");
    public static final Item ARROW = item("arrow");
    public static final Item SPECTRAL_ARROW = item("spectral_arrow");
    public static final Item WHEAT = item("wheat");
    public static final Item NETHER_WART = item("nether_wart");
    public static final Item CHORUS_FRUIT = item("chorus_fruit");
    public static final Item POPPED_CHORUS_FRUIT = item("popped_chorus_fruit");
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice");
    public static final Item ENDER_PEARL = item("ender_pearl", p().stacksTo(16));
    public static final Item EGG = item("egg", p().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", p().stacksTo(16));
    public static final Item BUCKET = item("bucket", p().stacksTo(16));
    public static final Item HONEY_BOTTLE = item("honey_bottle", p().stacksTo(16));
    public static final Item ARMOR_STAND = item("armor_stand", p().stacksTo(16));
    /**
     * Stacks to 16 in this stub, while Minecraft's ender eye stacks to 64.
     */
    public static final Item ENDER_EYE = item("ender_eye", p().stacksTo(16));
    public static final Item NETHERITE_INGOT = item("netherite_ingot", p().fireResistant());
    public static final Item WRITABLE_BOOK = item("writable_book", p().stacksTo(1));
    public static final Item WRITTEN_BOOK = item("written_book", p().stacksTo(16));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", p().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", p().rarity(Rarity.UNCOMMON));
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea", p().rarity(Rarity.UNCOMMON));
    public static final Item NETHER_STAR = item("nether_star", p().rarity(Rarity.RARE));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", p().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item SADDLE = item("saddle", p().stacksTo(1));
    public static final Item MINECART = item("minecart", p().stacksTo(1));
    public static final Item OAK_BOAT = item("oak_boat", p().stacksTo(1));
    public static final Item BUNDLE = item("bundle", p().stacksTo(1));
    /**
     * The potion and the buckets below are plain Items with no use behaviour here, unlike
     * Minecraft's PotionItem and BucketItem.
     */
    public static final Item POTION = item("potion", p().stacksTo(1));
    /**
     * A plain Item in this stub, so it places no cake block, unlike Minecraft, where the cake item
     * is a BlockItem.
     */
    public static final Item CAKE = item("cake", p().stacksTo(1));
    public static final Item WATER_BUCKET = item("water_bucket", p().stacksTo(1));
    public static final Item LAVA_BUCKET = item("lava_bucket", p().stacksTo(1));
    public static final Item MILK_BUCKET = item("milk_bucket", p().stacksTo(1));
    public static final Item COD_BUCKET = item("cod_bucket", p().stacksTo(1));
    public static final Item SALMON_BUCKET = item("salmon_bucket", p().stacksTo(1));
    /**
     * Tools are plain Items here with only durability, unlike Minecraft, where they are sword,
     * shovel, pickaxe, axe and hoe item classes with tiers, mining rules and attribute modifiers.
     */
    public static final Item WOODEN_SWORD = item("wooden_sword", p().durability(59));
    public static final Item WOODEN_SHOVEL = item("wooden_shovel", p().durability(59));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", p().durability(59));
    public static final Item WOODEN_AXE = item("wooden_axe", p().durability(59));
    public static final Item WOODEN_HOE = item("wooden_hoe", p().durability(59));
    public static final Item STONE_SWORD = item("stone_sword", p().durability(131));
    public static final Item STONE_SHOVEL = item("stone_shovel", p().durability(131));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", p().durability(131));
    public static final Item STONE_AXE = item("stone_axe", p().durability(131));
    public static final Item STONE_HOE = item("stone_hoe", p().durability(131));
    public static final Item IRON_SWORD = item("iron_sword", p().durability(250));
    public static final Item IRON_SHOVEL = item("iron_shovel", p().durability(250));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", p().durability(250));
    public static final Item IRON_AXE = item("iron_axe", p().durability(250));
    public static final Item IRON_HOE = item("iron_hoe", p().durability(250));
    public static final Item GOLDEN_SWORD = item("golden_sword", p().durability(32));
    public static final Item GOLDEN_SHOVEL = item("golden_shovel", p().durability(32));
    public static final Item GOLDEN_PICKAXE = item("golden_pickaxe", p().durability(32));
    public static final Item GOLDEN_AXE = item("golden_axe", p().durability(32));
    public static final Item GOLDEN_HOE = item("golden_hoe", p().durability(32));
    public static final Item DIAMOND_SWORD = item("diamond_sword", p().durability(1561));
    public static final Item DIAMOND_SHOVEL = item("diamond_shovel", p().durability(1561));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", p().durability(1561));
    public static final Item DIAMOND_AXE = item("diamond_axe", p().durability(1561));
    public static final Item DIAMOND_HOE = item("diamond_hoe", p().durability(1561));
    public static final Item NETHERITE_SWORD = item("netherite_sword", p().durability(2031).fireResistant());
    public static final Item NETHERITE_SHOVEL = item("netherite_shovel", p().durability(2031).fireResistant());
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", p().durability(2031).fireResistant());
    public static final Item NETHERITE_AXE = item("netherite_axe", p().durability(2031).fireResistant());
    public static final Item NETHERITE_HOE = item("netherite_hoe", p().durability(2031).fireResistant());
    public static final Item BOW = item("bow", p().durability(384));
    public static final Item CROSSBOW = item("crossbow", p().durability(465));
    public static final Item TRIDENT = item("trident", p().durability(250).rarity(Rarity.EPIC));
    public static final Item SHIELD = item("shield", p().durability(336));
    public static final Item FISHING_ROD = item("fishing_rod", p().durability(64));
    public static final Item SHEARS = item("shears", p().durability(238));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", p().durability(64));
    public static final Item ELYTRA = item("elytra", p().durability(432).rarity(Rarity.EPIC));
    public static final Item MACE = item("mace", p().durability(500).rarity(Rarity.EPIC));
    /**
     * Armour pieces are plain Items here with only durability, unlike Minecraft's ArmorItem, which
     * adds an equipment slot, armour attributes and equip sounds.
     */
    public static final Item TURTLE_HELMET = item("turtle_helmet", p().durability(275));
    public static final Item CARROT_ON_A_STICK = item("carrot_on_a_stick", p().durability(25));
    public static final Item LEATHER_HELMET = item("leather_helmet", p().durability(55));
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", p().durability(80));
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", p().durability(75));
    public static final Item LEATHER_BOOTS = item("leather_boots", p().durability(65));
    public static final Item CHAINMAIL_HELMET = item("chainmail_helmet", p().durability(165).rarity(Rarity.UNCOMMON));
    public static final Item CHAINMAIL_CHESTPLATE = item("chainmail_chestplate", p().durability(240).rarity(Rarity.UNCOMMON));
    public static final Item CHAINMAIL_LEGGINGS = item("chainmail_leggings", p().durability(225).rarity(Rarity.UNCOMMON));
    public static final Item CHAINMAIL_BOOTS = item("chainmail_boots", p().durability(195).rarity(Rarity.UNCOMMON));
    public static final Item IRON_HELMET = item("iron_helmet", p().durability(165));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", p().durability(240));
    public static final Item IRON_LEGGINGS = item("iron_leggings", p().durability(225));
    public static final Item IRON_BOOTS = item("iron_boots", p().durability(195));
    public static final Item GOLDEN_HELMET = item("golden_helmet", p().durability(77));
    public static final Item GOLDEN_CHESTPLATE = item("golden_chestplate", p().durability(112));
    public static final Item GOLDEN_LEGGINGS = item("golden_leggings", p().durability(105));
    public static final Item GOLDEN_BOOTS = item("golden_boots", p().durability(91));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", p().durability(363));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", p().durability(528));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", p().durability(495));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", p().durability(429));
    public static final Item NETHERITE_HELMET = item("netherite_helmet", p().durability(407).fireResistant());
    public static final Item NETHERITE_CHESTPLATE = item("netherite_chestplate", p().durability(592).fireResistant());
    public static final Item NETHERITE_LEGGINGS = item("netherite_leggings", p().durability(555).fireResistant());
    public static final Item NETHERITE_BOOTS = item("netherite_boots", p().durability(481).fireResistant());
    /**
     * Foods are plain Items here with no food component, so they cannot be eaten, unlike
     * Minecraft, which gives each its nutrition and saturation.
     */
    public static final Item APPLE = item("apple");
    public static final Item BREAD = item("bread");
    public static final Item COOKIE = item("cookie");
    public static final Item PUMPKIN_PIE = item("pumpkin_pie");
    public static final Item MELON_SLICE = item("melon_slice");
    public static final Item BAKED_POTATO = item("baked_potato");
    public static final Item POISONOUS_POTATO = item("poisonous_potato");
    public static final Item BEETROOT = item("beetroot");
    public static final Item BEEF = item("beef");
    public static final Item COOKED_BEEF = item("cooked_beef");
    public static final Item PORKCHOP = item("porkchop");
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop");
    public static final Item CHICKEN = item("chicken");
    public static final Item COOKED_CHICKEN = item("cooked_chicken");
    public static final Item MUTTON = item("mutton");
    public static final Item COOKED_MUTTON = item("cooked_mutton");
    public static final Item RABBIT = item("rabbit");
    public static final Item COOKED_RABBIT = item("cooked_rabbit");
    public static final Item COD = item("cod");
    public static final Item COOKED_COD = item("cooked_cod");
    public static final Item SALMON = item("salmon");
    public static final Item COOKED_SALMON = item("cooked_salmon");
    public static final Item TROPICAL_FISH = item("tropical_fish");
    public static final Item PUFFERFISH = item("pufferfish");
    public static final Item DRIED_KELP = item("dried_kelp");
    public static final Item GLOW_BERRIES = item("glow_berries");
    public static final Item GOLDEN_CARROT = item("golden_carrot");
    public static final Item GOLDEN_APPLE = item("golden_apple", p().rarity(Rarity.RARE));
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", p().rarity(Rarity.EPIC));
    public static final Item BEETROOT_SOUP = item("beetroot_soup", p().stacksTo(1));
    public static final Item MUSHROOM_STEW = item("mushroom_stew", p().stacksTo(1));
    public static final Item RABBIT_STEW = item("rabbit_stew", p().stacksTo(1));
    public static final Item WHITE_DYE = item("white_dye");
    public static final Item ORANGE_DYE = item("orange_dye");
    public static final Item MAGENTA_DYE = item("magenta_dye");
    public static final Item LIGHT_BLUE_DYE = item("light_blue_dye");
    public static final Item YELLOW_DYE = item("yellow_dye");
    public static final Item LIME_DYE = item("lime_dye");
    public static final Item PINK_DYE = item("pink_dye");
    public static final Item GRAY_DYE = item("gray_dye");
    public static final Item LIGHT_GRAY_DYE = item("light_gray_dye");
    public static final Item CYAN_DYE = item("cyan_dye");
    public static final Item PURPLE_DYE = item("purple_dye");
    public static final Item BLUE_DYE = item("blue_dye");
    public static final Item BROWN_DYE = item("brown_dye");
    public static final Item GREEN_DYE = item("green_dye");
    public static final Item RED_DYE = item("red_dye");
    public static final Item BLACK_DYE = item("black_dye");
    public static final Item WHEAT_SEEDS = registerItemNameBlockItem("wheat_seeds", "wheat");
    public static final Item CARROT = registerItemNameBlockItem("carrot", "carrots");
    public static final Item POTATO = registerItemNameBlockItem("potato", "potatoes");
    public static final Item BEETROOT_SEEDS = registerItemNameBlockItem("beetroot_seeds", "beetroots");
    public static final Item MELON_SEEDS = registerItemNameBlockItem("melon_seeds", "melon_stem");
    public static final Item PUMPKIN_SEEDS = registerItemNameBlockItem("pumpkin_seeds", "pumpkin_stem");
    public static final Item COCOA_BEANS = registerItemNameBlockItem("cocoa_beans", "cocoa");
    public static final Item SWEET_BERRIES = registerItemNameBlockItem("sweet_berries", "sweet_berry_bush");

    static {
        // A spawn egg for every vanilla mob type (colours only draw, so none are kept).
        for (EntityType<?> type : List.of(
            EntityType.VILLAGER, EntityType.WANDERING_TRADER, EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM,
            EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER, EntityType.SKELETON,
            EntityType.STRAY, EntityType.WITHER_SKELETON, EntityType.CREEPER, EntityType.SPIDER,
            EntityType.CAVE_SPIDER, EntityType.ENDERMAN, EntityType.WITCH, EntityType.PILLAGER, EntityType.VINDICATOR,
            EntityType.EVOKER, EntityType.RAVAGER, EntityType.SLIME, EntityType.MAGMA_CUBE, EntityType.BLAZE,
            EntityType.GHAST, EntityType.PHANTOM, EntityType.SILVERFISH, EntityType.GUARDIAN, EntityType.PIGLIN,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.WARDEN, EntityType.WITHER, EntityType.ENDER_DRAGON,
            EntityType.COW, EntityType.MOOSHROOM, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN,
            EntityType.RABBIT, EntityType.FOX, EntityType.GOAT, EntityType.BEE, EntityType.TURTLE, EntityType.PANDA,
            EntityType.POLAR_BEAR, EntityType.AXOLOTL, EntityType.FROG, EntityType.SQUID, EntityType.COD,
            EntityType.SALMON, EntityType.BAT, EntityType.WOLF, EntityType.CAT, EntityType.OCELOT, EntityType.PARROT,
            EntityType.HORSE, EntityType.DONKEY, EntityType.MULE, EntityType.LLAMA, EntityType.CAMEL)) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            @SuppressWarnings("unchecked")
            EntityType<? extends net.minecraft.world.entity.Mob> mob = (EntityType<? extends net.minecraft.world.entity.Mob>) type;
            registerItem(id.getPath() + "_spawn_egg", new SpawnEggItem(mob, 0xFFFFFF, 0xFFFFFF, p()));
        }
        registerMissingBlockItems();
        bindTags();
        // Loading the other vanilla registries of this area with Items (vanilla's Bootstrap does this).
        net.minecraft.world.effect.MobEffects.SPEED.value();
        net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH.value();
        net.minecraft.world.entity.npc.VillagerProfession.NONE.name();
        net.minecraft.world.entity.npc.VillagerType.PLAINS.name();
        net.minecraft.world.inventory.MenuType.MERCHANT.constructor();
        Enchantments.bootstrap(RegistryAccess.shared());
        DamageTypes.bootstrap(RegistryAccess.shared());
    }

    public static final Item STONE = byId("stone");
    public static final Item COBBLESTONE = byId("cobblestone");
    public static final Item DIRT = byId("dirt");
    public static final Item GRASS_BLOCK = byId("grass_block");
    public static final Item SAND = byId("sand");
    public static final Item GRAVEL = byId("gravel");
    public static final Item GLASS = byId("glass");
    public static final Item OAK_LOG = byId("oak_log");
    public static final Item OAK_PLANKS = byId("oak_planks");
    public static final Item WHITE_WOOL = byId("white_wool");
    public static final Item BOOKSHELF = byId("bookshelf");
    public static final Item BRICKS = byId("bricks");
    public static final Item FERN = byId("fern");
    public static final Item GLOWSTONE = byId("glowstone");
    public static final Item TORCH = byId("torch");
    public static final Item CHEST = byId("chest");
    public static final Item CRAFTING_TABLE = byId("crafting_table");
    public static final Item FURNACE = byId("furnace");
    public static final Item COAL_ORE = byId("coal_ore");
    public static final Item IRON_ORE = byId("iron_ore");
    public static final Item GOLD_ORE = byId("gold_ore");
    public static final Item DIAMOND_ORE = byId("diamond_ore");
    public static final Item EMERALD_ORE = byId("emerald_ore");
    public static final Item OBSIDIAN = byId("obsidian");
    public static final Item PUMPKIN = byId("pumpkin");
    public static final Item MELON = byId("melon");
    public static final Item HAY_BLOCK = byId("hay_block");
    public static final Item OAK_SAPLING = byId("oak_sapling");
    public static final Item SUGAR_CANE = byId("sugar_cane");
    public static final Item OAK_SIGN = byId("oak_sign");

    private static Item.Properties p() {
        return new Item.Properties();
    }

    private static Item item(String id) {
        return registerItem(id, new Item(p()));
    }

    private static Item item(String id, Item.Properties properties) {
        return registerItem(id, new Item(properties));
    }

    private static Item registerItem(String id, Item item) {
        if (id.equals("air")) Item.BY_BLOCK.put(Blocks.AIR, item);
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id));
        return block == null ? Blocks.AIR : block;
    }

    /** A block item named after what it plants (wheat_seeds for the wheat crop ...). */
    private static Item registerItemNameBlockItem(String id, String blockId) {
        Block block = block(blockId);
        if (block == Blocks.AIR) return registerItem(id, new Item(p()));
        return registerItem(id, new BlockItem(block, p()));
    }

    private static Item byId(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }

    /** Every block with no item gets a BlockItem under its own id; wall variants share the standing item; air, fluids and portals get none. */
    private static void registerMissingBlockItems() {
        List<Block> blocks = new ArrayList<>();
        BuiltInRegistries.BLOCK.forEach(blocks::add);
        for (Block block : blocks) {
            if (Item.BY_BLOCK.containsKey(block)) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) continue;
            String path = id.getPath();
            if (path.endsWith("_air") || path.equals("water") || path.equals("lava") || path.equals("fire")
                    || path.endsWith("_portal") || path.equals("end_portal_frame") && false) {
                continue;
            }
            if (path.contains("wall_")) {
                Item standing = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.replace("wall_", "")));
                if (standing != null && standing != AIR) {
                    Item.BY_BLOCK.put(block, standing);
                    continue;
                }
            }
            if (BuiltInRegistries.ITEM.containsKey(id)) continue;
            // Only the uncoloured shulker box gets a stack size of 1 here; coloured shulker boxes
            // and beds get 64, whereas in Minecraft every shulker box and every bed stacks to 1.
            int stack = path.equals("shulker_box") ? 1 : path.endsWith("_sign") || path.endsWith("_banner") ? 16 : 64;
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, p().stacksTo(stack)));
        }
    }

    /**
     * Tags here are filled by matching vanilla item ids against name patterns and lists, unlike
     * Minecraft, which loads tag contents from data-pack files, so members can differ from the
     * vanilla tags.
     */
    private static void bindTags() {
        tag("logs", p -> p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_stem") || p.endsWith("_hyphae") || p.equals("bamboo_block"));
        tag("logs_that_burn", p -> (p.endsWith("_log") || p.endsWith("_wood")));
        tag("planks", p -> p.endsWith("_planks"));
        tag("wool", p -> p.endsWith("_wool"));
        tag("wool_carpets", p -> p.endsWith("_carpet"));
        tag("banners", p -> p.endsWith("_banner"));
        tag("signs", p -> p.endsWith("_sign") && !p.contains("wall_"));
        tag("saplings", p -> p.endsWith("_sapling") || p.equals("mangrove_propagule"));
        tag("leaves", p -> p.endsWith("_leaves"));
        tag("slabs", p -> p.endsWith("_slab"));
        tag("stairs", p -> p.endsWith("_stairs"));
        tag("wooden_slabs", p -> p.endsWith("_slab") && isWood(p));
        tag("wooden_stairs", p -> p.endsWith("_stairs") && isWood(p));
        tag("wooden_fences", p -> p.endsWith("_fence") && isWood(p));
        tag("wooden_doors", p -> p.endsWith("_door") && isWood(p));
        tag("sand", p -> p.equals("sand") || p.equals("red_sand"));
        tag("terracotta", p -> p.endsWith("terracotta") && !p.contains("glazed"));
        tag("small_flowers", p -> List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower").contains(p));
        tag("flowers", p -> List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower",
                "sunflower", "lilac", "rose_bush", "peony", "cherry_leaves").contains(p));
        tag("swords", p -> p.endsWith("_sword"));
        tag("axes", p -> p.endsWith("_axe") && !p.endsWith("pickaxe"));
        tag("pickaxes", p -> p.endsWith("_pickaxe"));
        tag("shovels", p -> p.endsWith("_shovel"));
        tag("hoes", p -> p.endsWith("_hoe"));
        tag("head_armor", p -> p.endsWith("_helmet"));
        tag("chest_armor", p -> p.endsWith("_chestplate") || p.equals("elytra"));
        tag("leg_armor", p -> p.endsWith("_leggings"));
        tag("foot_armor", p -> p.endsWith("_boots"));
        tag("arrows", p -> p.equals("arrow") || p.equals("spectral_arrow"));
        tag("coals", p -> p.equals("coal") || p.equals("charcoal"));
        tag("fishes", p -> List.of("cod", "cooked_cod", "salmon", "cooked_salmon", "tropical_fish", "pufferfish").contains(p));
        tag("meat", p -> List.of("beef", "cooked_beef", "porkchop", "cooked_porkchop", "chicken", "cooked_chicken", "mutton",
                "cooked_mutton", "rabbit", "cooked_rabbit", "rotten_flesh").contains(p));
        tag("villager_plantable_seeds", p -> List.of("wheat_seeds", "potato", "carrot", "beetroot_seeds").contains(p));
        tag("gold_ores", p -> p.endsWith("gold_ore"));
        tag("iron_ores", p -> p.endsWith("iron_ore"));
        tag("diamond_ores", p -> p.endsWith("diamond_ore"));
        tag("coal_ores", p -> p.endsWith("coal_ore"));
        tag("emerald_ores", p -> p.endsWith("emerald_ore"));
        tag("copper_ores", p -> p.endsWith("copper_ore"));
        tag("lapis_ores", p -> p.endsWith("lapis_ore"));
        tag("redstone_ores", p -> p.endsWith("redstone_ore"));
        cTag("ingots", p -> p.endsWith("_ingot"));
        cTag("nuggets", p -> p.endsWith("_nugget"));
        cTag("gems", p -> List.of("diamond", "emerald", "lapis_lazuli", "quartz", "amethyst_shard", "prismarine_crystals").contains(p));
        cTag("ores", p -> p.endsWith("_ore") || p.equals("ancient_debris"));
        cTag("raw_materials", p -> p.startsWith("raw_") && !p.endsWith("_block"));
        cTag("dyes", p -> p.endsWith("_dye"));
        cTag("seeds", p -> p.endsWith("_seeds"));
        cTag("crops", p -> List.of("wheat", "carrot", "potato", "beetroot", "nether_wart", "cocoa_beans", "melon_slice", "pumpkin", "sugar_cane").contains(p));
        cTag("foods", p -> List.of("apple", "bread", "cookie", "pumpkin_pie", "melon_slice", "baked_potato", "carrot", "potato", "beetroot",
                "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton", "cooked_rabbit", "cooked_cod", "cooked_salmon",
                "golden_apple", "golden_carrot", "sweet_berries", "glow_berries", "dried_kelp", "beef", "porkchop", "chicken", "mutton",
                "rabbit", "cod", "salmon").contains(p));
        cTag("tools", p -> p.endsWith("_sword") || p.endsWith("_axe") || p.endsWith("_pickaxe") || p.endsWith("_shovel") || p.endsWith("_hoe")
                || List.of("bow", "crossbow", "trident", "shield", "fishing_rod", "shears", "mace").contains(p));
        cTag("armors", p -> p.endsWith("_helmet") || p.endsWith("_chestplate") || p.endsWith("_leggings") || p.endsWith("_boots"));
    }

    private static boolean isWood(String p) {
        for (String w : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped")) {
            if (p.startsWith(w + "_")) return true;
        }
        return false;
    }

    private static void tag(String name, Predicate<String> paths) {
        bind(ResourceLocation.withDefaultNamespace(name), paths);
    }

    private static void cTag(String name, Predicate<String> paths) {
        bind(ResourceLocation.fromNamespaceAndPath("c", name), paths);
    }

    private static void bind(ResourceLocation tagId, Predicate<String> paths) {
        if (!(BuiltInRegistries.ITEM instanceof MappedRegistry<Item> registry)) return;
        List<Item> members = new ArrayList<>();
        for (Item item : registry) {
            ResourceLocation id = registry.getKey(item);
            if (id != null && id.getNamespace().equals("minecraft") && item != AIR && paths.test(id.getPath())) members.add(item);
        }
        registry.addToTag(TagKey.create(Registries.ITEM, tagId), members.toArray(new Item[0]));
    }
}
