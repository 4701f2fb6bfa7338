// Stand-in for Minecraft 1.21.1: Level, one dimension's world: a sparse block map, block entities, entities, time, biomes, structures.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.IntBidirectionalIterator;
import it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import it.unimi.dsi.fastutil.ints.IntSortedSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** Ground level of a column nobody built in: the first free y. */
    public static final int SURFACE = 64;

    static {
        // The data-driven worldgen content (biomes, structures) lives in the shared registry access.
        Biomes.bootstrap();
        BuiltinStructures.bootstrap();
    }

    public final boolean isClientSide;
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    /** The world's state; a client level shares its server level's store. */
    protected final Store store;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.store = new Store();
    }

    /** A view of {@code shared}'s world (same blocks, block entities, entities and time), e.g. the client level. */
    protected Level(Level shared, boolean isClientSide) {
        this.dimension = shared.dimension;
        this.registryAccess = shared.registryAccess;
        this.isClientSide = isClientSide;
        this.store = shared.store;
    }

    /** Everything a dimension holds. */
    protected static final class Store {
        final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<IntSortedSet> columns = new Long2ObjectOpenHashMap<>();
        final Long2ObjectLinkedOpenHashMap<BlockEntity> blockEntities = new Long2ObjectLinkedOpenHashMap<>();
        final Map<Integer, Entity> entities = new LinkedHashMap<>();
        final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
        final List<BiomeArea> biomes = new ArrayList<>();
        final Map<Long, Map<Structure, StructureStart>> starts = new LinkedHashMap<>();
        final Set<Long> unloaded = new HashSet<>();
        final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
        final WorldBorder border = new WorldBorder();
        long gameTime;
        long dayTime;
        boolean flatGround;
        BlockPos spawn = new BlockPos(0, SURFACE, 0);
        Difficulty difficulty = Difficulty.NORMAL;
    }

    /** A box of positions the host gave a biome. */
    protected record BiomeArea(BoundingBox box, Holder<Biome> biome) {
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The dimension type's range: -64 .. 319 in the overworld, 0 .. 255 in the nether and the end. */
    @Override
    public int getMinBuildHeight() {
        return dimension.equals(OVERWORLD) ? -64 : 0;
    }

    @Override
    public int getHeight() {
        return dimension.equals(OVERWORLD) ? 384 : 256;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public void close() {
    }

    // ---- time ----

    @Override
    public long getGameTime() {
        return store.gameTime;
    }

    @Override
    public long getDayTime() {
        return store.dayTime;
    }

    public void setDayTime(long time) {
        store.dayTime = time;
    }

    public void setGameTime(long time) {
        store.gameTime = time;
    }

    /** Advances game and day time by one tick (the server level calls this on its tick). */
    protected void advanceTime() {
        store.gameTime++;
        // Day time advances every tick here, but the game advances it only while the
        // daylight-cycle game rule is on.
        store.dayTime++;
    }

    public Difficulty getDifficulty() {
        return store.difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The game passes the chunk's inhabited time and the moon brightness here. This stub
        // always passes 0 and 1.0, so local difficulty depends only on the difficulty setting and
        // day time.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    public BlockPos getSharedSpawnPos() {
        return store.spawn;
    }

    public WorldBorder getWorldBorder() {
        return store.border;
    }

    // ---- blocks ----

    /**
     * With flat ground on, unset positions below the surface read as a plain world (grass on top,
     * dirt, then stone); off (the default), every unset position is air.
     */
    public void setFlatGround(boolean flat) {
        store.flatGround = flat;
    }

    private BlockState implicitState(int y) {
        if (!store.flatGround || y >= SURFACE || y < getMinBuildHeight()) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE - 1) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= SURFACE - 4) return Blocks.DIRT.defaultBlockState();
        return y == getMinBuildHeight() ? Blocks.BEDROCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = store.blocks.get(pos.asLong());
        return s != null ? s : implicitState(pos.getY());
    }

    /** Every explicitly set position in the level (for the host's inspection). */
    public Map<BlockPos, BlockState> getSetBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        store.blocks.long2ObjectEntrySet().forEach(e -> out.put(BlockPos.of(e.getLongKey()), e.getValue()));
        return out;
    }

    private void putState(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        long column = ChunkPos.asLong(pos.getX(), pos.getZ());
        if (state == implicitState(pos.getY())) {
            store.blocks.remove(key);
            IntSortedSet ys = store.columns.get(column);
            if (ys != null) {
                ys.remove(pos.getY());
                if (ys.isEmpty()) store.columns.remove(column);
            }
        } else {
            store.blocks.put(key, state);
            store.columns.computeIfAbsent(column, k -> new IntRBTreeSet()).add(pos.getY());
        }
    }

    /**
     * Sets a block the way the game does: the old state's onRemove, the new state's onPlace, the
     * block entity made (or kept) for entity blocks, then neighbour notifications and shape updates.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        putState(pos, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean sameBlock = old.is(state.getBlock());
        if (!isClientSide) {
            old.onRemove(this, pos, state, moved);
        } else if (!sameBlock && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!sameBlock && old.hasBlockEntity() && !state.hasBlockEntity()) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return true; // onRemove changed the position itself
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity be = store.blockEntities.get(pos.asLong());
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        // The game also updates comparators that read this position and the indirect neighbour
        // shapes of the old and new states; this stub does neither.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState ns = getBlockState(np);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated != ns) {
                    if (updated.isAir()) {
                        if (!ns.isAir()) destroyBlock(np, (f & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                    } else {
                        setBlock(np, updated, f, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        // This stub visits neighbours in Direction order (down, up, north, south, west, east),
        // while the game notifies them in the order west, east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            getBlockState(np).neighborChanged(this, np, source, pos, false);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Where the position holds a fluid, the game sets that fluid's own block, so a waterlogged
        // block becomes plain water. This stub keeps the current state instead, so nothing changes
        // and false is returned.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos),
                Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        // The game replaces the block with its fluid's own block and shows break particles. This
        // stub always sets air, so a waterlogged block loses its water as well.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Block updates reach the client by the shared store, so nothing is sent. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return store.blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = store.blockEntities.put(pos.asLong(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = store.blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** All block entities of this level, in placement order. */
    public List<BlockEntity> getBlockEntities() {
        return new ArrayList<>(store.blockEntities.values());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        // The game ticks block entities only in loaded chunks that are ticking. This stub ticks
        // each one, even in chunks marked unloaded through setChunkLoaded.
        for (BlockEntity be : getBlockEntities()) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    // ---- heights, chunks ----

    /** The first free y above the highest block matching the heightmap type; the surface (64) when none is set. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> counts = type.isOpaque();
        IntSortedSet ys = store.columns.get(ChunkPos.asLong(x, z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (ys != null && !ys.isEmpty()) {
            IntBidirectionalIterator it = ys.iterator(ys.lastInt());
            for (int y = ys.lastInt(); ; y = it.previousInt()) {
                if (store.flatGround && y < SURFACE) break;
                if (counts.test(getBlockState(p.set(x, y, z)))) return y + 1;
                if (!it.hasPrevious()) break;
            }
        }
        if (store.flatGround) {
            for (int y = SURFACE - 1; y >= getMinBuildHeight(); y--) {
                if (counts.test(getBlockState(p.set(x, y, z)))) return y + 1;
            }
            return getMinBuildHeight();
        }
        // For a column with nothing in it, the game gives the minimum build height; this stub
        // gives the surface instead while flat ground is off.
        return SURFACE;
    }

    public ChunkSource getChunkSource() {
        return new ChunkSource(this);
    }

    /** All chunks count as loaded unless the host unloaded them. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return !store.unloaded.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) store.unloaded.remove(ChunkPos.asLong(chunkX, chunkZ));
        else store.unloaded.add(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** The chunk at these chunk coordinates (one object per chunk, loaded or not). */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return store.chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    // ---- biomes ----

    /** Sets the biome of every position in the box between the two corners (inclusive); later areas win. */
    public void setBiome(BlockPos from, BlockPos to, ResourceKey<Biome> biome) {
        Holder<Biome> holder = registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(biome);
        store.biomes.add(new BiomeArea(BoundingBox.fromCorners(from, to), holder));
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        for (int i = store.biomes.size() - 1; i >= 0; i--) {
            BiomeArea a = store.biomes.get(i);
            if (a.box().isInside(pos)) return a.biome();
        }
        return registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(defaultBiome());
    }

    protected ResourceKey<Biome> defaultBiome() {
        if (dimension.equals(NETHER)) return Biomes.NETHER_WASTES;
        if (dimension.equals(END)) return Biomes.THE_END;
        return Biomes.PLAINS;
    }

    /** The biome areas the host set, in the order set (later ones win). */
    protected List<BiomeArea> biomeAreas() {
        return List.copyOf(store.biomes);
    }

    // ---- structures ----

    /** Places a start of {@code structure} covering {@code box}; it belongs to the chunk of the box's centre. */
    public StructureStart placeStructure(ResourceKey<Structure> structure, BoundingBox box) {
        Structure s = registryAccess.registryOrThrow(Registries.STRUCTURE).getOrThrow(structure);
        ChunkPos chunk = new ChunkPos(box.getCenter());
        StructureStart start = new StructureStart(s, chunk, 0, box);
        store.starts.computeIfAbsent(chunk.toLong(), k -> new LinkedHashMap<>()).put(s, start);
        return start;
    }

    public Map<Structure, StructureStart> getStartsIn(ChunkPos chunk) {
        return store.starts.computeIfAbsent(chunk.toLong(), k -> new LinkedHashMap<>());
    }

    /** Every structure start placed in this level. */
    public List<StructureStart> getAllStructureStarts() {
        List<StructureStart> out = new ArrayList<>();
        store.starts.values().forEach(m -> out.addAll(m.values()));
        return out;
    }

    // ---- entities ----

    /** Adds a new entity, as the game does: EntityJoinLevelEvent first, which may keep it out. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds an entity read back from a save (the join event says loadedFromDisk). */
    public boolean addLoadedEntity(Entity entity) {
        return addEntity(entity, true);
    }

    private boolean addEntity(Entity entity, boolean fromDisk) {
        if (entity.isRemoved()) return false;
        purgeRemoved();
        if (store.entitiesByUuid.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, fromDisk)).isCanceled()) return false;
        store.entities.put(entity.getId(), entity);
        store.entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes an entity out of the level at once (removed entities are otherwise dropped lazily). */
    public void removeEntity(Entity entity) {
        if (store.entities.remove(entity.getId()) != null) entity.onRemovedFromLevel();
        store.entitiesByUuid.remove(entity.getUUID());
    }

    protected void purgeRemoved() {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : store.entities.values()) if (e.isRemoved()) gone.add(e);
        for (Entity e : gone) removeEntity(e);
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = store.entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity e = store.entitiesByUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Every live entity of the level, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        purgeRemoved();
        return new ArrayList<>(store.entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // The game's two-argument form leaves out spectators. This stub passes every entity, so
        // spectator players are returned too.
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player p ? p : null;
    }

    // ---- sounds and particles draw nowhere ----

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
