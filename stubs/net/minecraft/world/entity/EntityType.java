// Stand-in for Minecraft 1.21.1: EntityType, a registered kind of entity with its factory, category and size.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave().noSummon());
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<SnowGolem> SNOW_GOLEM = register("snow_golem", Builder.<SnowGolem>of(SnowGolem::new, MobCategory.MISC).sized(0.7F, 1.9F));
    /**
     * Every hostile type from here down is built on the plain Monster class, whereas Minecraft
     * gives each one its own class (the ender dragon is not even a Monster there), so no
     * type-specific behaviour exists.
     */
    public static final EntityType<Monster> ZOMBIE = monster("zombie", 0.6F, 1.95F);
    public static final EntityType<Monster> HUSK = monster("husk", 0.6F, 1.95F);
    public static final EntityType<Monster> DROWNED = monster("drowned", 0.6F, 1.95F);
    public static final EntityType<Monster> ZOMBIE_VILLAGER = monster("zombie_villager", 0.6F, 1.95F);
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6F, 1.99F);
    public static final EntityType<Monster> STRAY = monster("stray", 0.6F, 1.99F);
    public static final EntityType<Monster> WITHER_SKELETON = monster("wither_skeleton", 0.7F, 2.4F, true);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6F, 1.7F);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4F, 0.9F);
    public static final EntityType<Monster> CAVE_SPIDER = monster("cave_spider", 0.7F, 0.5F);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6F, 2.9F);
    public static final EntityType<Monster> WITCH = monster("witch", 0.6F, 1.95F);
    public static final EntityType<Monster> PILLAGER = monster("pillager", 0.6F, 1.95F);
    public static final EntityType<Monster> VINDICATOR = monster("vindicator", 0.6F, 1.95F);
    public static final EntityType<Monster> EVOKER = monster("evoker", 0.6F, 1.95F);
    public static final EntityType<Monster> RAVAGER = monster("ravager", 1.95F, 2.2F);
    public static final EntityType<Monster> SLIME = monster("slime", 0.52F, 0.52F);
    public static final EntityType<Monster> MAGMA_CUBE = monster("magma_cube", 0.52F, 0.52F, true);
    public static final EntityType<Monster> BLAZE = monster("blaze", 0.6F, 1.8F, true);
    public static final EntityType<Monster> GHAST = monster("ghast", 4.0F, 4.0F, true);
    public static final EntityType<Monster> PHANTOM = monster("phantom", 0.9F, 0.5F);
    public static final EntityType<Monster> SILVERFISH = monster("silverfish", 0.4F, 0.3F);
    public static final EntityType<Monster> GUARDIAN = monster("guardian", 0.85F, 0.85F);
    public static final EntityType<Monster> PIGLIN = monster("piglin", 0.6F, 1.95F);
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = monster("zombified_piglin", 0.6F, 1.95F, true);
    public static final EntityType<Monster> WARDEN = monster("warden", 0.9F, 2.9F, true);
    public static final EntityType<Monster> WITHER = monster("wither", 0.9F, 3.5F, true);
    public static final EntityType<Monster> ENDER_DRAGON = monster("ender_dragon", 16.0F, 8.0F, true);
    /**
     * Each of these is a plain Animal with only its category and size set, not Minecraft's
     * per-species class.
     */
    public static final EntityType<Animal> COW = animal("cow", 0.9F, 1.4F);
    public static final EntityType<Animal> MOOSHROOM = animal("mooshroom", 0.9F, 1.4F);
    public static final EntityType<Animal> SHEEP = animal("sheep", 0.9F, 1.3F);
    public static final EntityType<Animal> PIG = animal("pig", 0.9F, 0.9F);
    public static final EntityType<Animal> CHICKEN = animal("chicken", 0.4F, 0.7F);
    public static final EntityType<Animal> RABBIT = animal("rabbit", 0.4F, 0.5F);
    public static final EntityType<Animal> FOX = animal("fox", 0.6F, 0.7F);
    public static final EntityType<Animal> GOAT = animal("goat", 0.9F, 1.3F);
    public static final EntityType<Animal> BEE = animal("bee", 0.7F, 0.6F);
    public static final EntityType<Animal> TURTLE = animal("turtle", 1.2F, 0.4F);
    public static final EntityType<Animal> PANDA = animal("panda", 1.3F, 1.25F);
    public static final EntityType<Animal> POLAR_BEAR = animal("polar_bear", 1.4F, 1.4F);
    public static final EntityType<Animal> AXOLOTL = animal("axolotl", MobCategory.AXOLOTLS, 0.75F, 0.42F);
    public static final EntityType<Animal> FROG = animal("frog", 0.5F, 0.5F);
    /**
     * Squid, cod, salmon and bat extend Animal only here; in Minecraft they are water or ambient
     * creatures outside the Animal hierarchy.
     */
    public static final EntityType<Animal> SQUID = animal("squid", MobCategory.WATER_CREATURE, 0.8F, 0.8F);
    public static final EntityType<Animal> COD = animal("cod", MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    public static final EntityType<Animal> SALMON = animal("salmon", MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<Animal> BAT = animal("bat", MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<TamableAnimal> WOLF = tamable("wolf", 0.6F, 0.85F);
    public static final EntityType<TamableAnimal> CAT = tamable("cat", 0.6F, 0.7F);
    public static final EntityType<TamableAnimal> OCELOT = tamable("ocelot", 0.6F, 0.7F);
    public static final EntityType<TamableAnimal> PARROT = tamable("parrot", 0.5F, 0.9F);
    /**
     * Horse, donkey, mule, llama and camel are TamableAnimal only here; in Minecraft they descend
     * from AbstractHorse, which does not extend TamableAnimal.
     */
    public static final EntityType<TamableAnimal> HORSE = tamable("horse", 1.3964844F, 1.6F);
    public static final EntityType<TamableAnimal> DONKEY = tamable("donkey", 1.3964844F, 1.5F);
    public static final EntityType<TamableAnimal> MULE = tamable("mule", 1.3964844F, 1.6F);
    public static final EntityType<TamableAnimal> LLAMA = tamable("llama", 0.9F, 1.87F);
    public static final EntityType<TamableAnimal> CAMEL = tamable("camel", 1.7F, 2.375F);

    /** The common "c:bosses" tag (NeoForge's Tags.EntityTypes.BOSSES). */
    public static final TagKey<EntityType<?>> BOSSES_TAG =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));

    static {
        // The boss tag is filled in code here; in Minecraft, tag members come from data pack tag
        // files loaded by the server.
        if (BuiltInRegistries.ENTITY_TYPE instanceof MappedRegistry<EntityType<?>> registry) {
            registry.addToTag(BOSSES_TAG, WITHER, ENDER_DRAGON);
        }
    }

    @Nullable
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable
    private String descriptionId;

    public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      boolean fireImmune, float width, float height, float eyeHeight, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    private static EntityType<Monster> monster(String id, float width, float height) {
        return register(id, Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(width, height));
    }

    private static EntityType<Monster> monster(String id, float width, float height, boolean fireImmune) {
        Builder<Monster> builder = Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(width, height);
        return register(id, fireImmune ? builder.fireImmune() : builder);
    }

    private static EntityType<Animal> animal(String id, float width, float height) {
        return animal(id, MobCategory.CREATURE, width, height);
    }

    private static EntityType<Animal> animal(String id, MobCategory category, float width, float height) {
        return register(id, Builder.<Animal>of(Animal::new, category).sized(width, height));
    }

    private static EntityType<TamableAnimal> tamable(String id, float width, float height) {
        return register(id, Builder.<TamableAnimal>of(TamableAnimal::new, MobCategory.CREATURE).sized(width, height));
    }

    @Nullable
    private ResourceLocation key() {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).map(k -> k.location()).orElse(null);
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** A new entity of this type in the level (not yet added to it), or null for types that cannot be created. */
    @Nullable
    public T create(Level level) {
        // Skips Minecraft's check that the type is enabled by the level's feature flags, so any
        // type with a factory is created.
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates, places and finalizes a mob at pos, and adds it to the level; null when it cannot be created. */
    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        return spawn(level, null, pos, spawnType, false, false);
    }

    @Nullable
    public T spawn(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
                   boolean alignPosition, boolean invertY) {
        T entity = create(level, configure, pos, spawnType, alignPosition, invertY);
        if (entity != null) level.addFreshEntityWithPassengers(entity);
        return entity;
    }

    @Nullable
    public T create(ServerLevel level, @Nullable Consumer<T> configure, BlockPos pos, MobSpawnType spawnType,
                    boolean alignPosition, boolean invertY) {
        T entity = create(level);
        if (entity == null) return null;
        // alignPosition and invertY are ignored here; Minecraft uses them to offset the spawn
        // height.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
        }
        if (configure != null) configure.accept(entity);
        return entity;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = key();
            descriptionId = key == null ? "entity.unregistered_sadface" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return (Holder.Reference<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        ResourceLocation key = key();
        return key == null ? "EntityType[unregistered]" : key.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = Float.NaN;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(String id) {
            float eye = Float.isNaN(eyeHeight) ? height * 0.85F : eyeHeight;
            return new EntityType<>(factory, category, serialize, summon, fireImmune, width, height, eye, clientTrackingRange, updateInterval);
        }
    }
}
