// Stand-in for Minecraft 1.21.1: ServerLevel, a level on the server: its server, players, saved data and searches.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Holds one dimension's chunk cache, structure manager and saved-data storage, runs a reduced tick
 * over time, block entities and entities, and answers structure and biome searches from what the
 * host placed rather than from generated terrain.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.structureManager = new StructureManager(this);
        this.dataStorage = new DimensionDataStorage(dimensionFolder(server.getWorldFolder(), dimension).resolve("data"), server.registryAccess());
    }

    private static Path dimensionFolder(Path world, ResourceKey<Level> dimension) {
        if (dimension.equals(OVERWORLD)) return world;
        if (dimension.equals(NETHER)) return world.resolve("DIM-1");
        if (dimension.equals(END)) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return server.getWorldSeed();
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public boolean addFreshEntityWithPassengers(Entity entity) {
        return addFreshEntity(entity);
    }

    /** One tick: time, block entity tickers, entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // The hasTimeLeft budget is ignored here, and weather, chunk, raid and spawning work that
        // the game's level tick does is left out.
        advanceTime();
        tickBlockEntities();
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) e.tick();
        }
        purgeRemoved();
    }

    /** Saves this level's dirty saved data. */
    public void save() {
        // Only the saved data is written, while the game's level save also writes chunks and
        // entities.
        dataStorage.save();
    }

    // ---- searches over what the host placed ----

    @Nullable
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radius, boolean skipKnownStructures) {
        var set = registryAccess().registryOrThrow(Registries.STRUCTURE).getTag(tag);
        if (set.isEmpty()) return null;
        Pair<BlockPos, Holder<Structure>> found = chunkSource.getGenerator()
                .findNearestMapStructure(this, set.get(), pos, radius, skipKnownStructures);
        return found == null ? null : found.getFirst();
    }

    /**
     * The nearest position within {@code radius} blocks (horizontally) whose biome passes the
     * test: the start itself, the nearest point of a host-set biome area, or for the default
     * biome a ring sample every {@code horizontalStep} blocks outside the areas.
     */
    @Nullable
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos pos, int radius,
                                                           int horizontalStep, int verticalStep) {
        // The verticalStep argument is unused and the default-biome ring is sampled only at the
        // start's height, unlike the game's search, which scans a three-dimensional grid over the
        // biome source.
        Holder<Biome> here = getBiome(pos);
        if (test.test(here)) return Pair.of(pos, here);
        BlockPos best = null;
        Holder<Biome> bestBiome = null;
        double bestD = (double) radius * radius;
        for (var area : biomeAreas()) {
            if (!test.test(area.biome())) continue;
            BoundingBox b = area.box();
            BlockPos p = new BlockPos(Math.max(b.minX(), Math.min(b.maxX(), pos.getX())),
                    Math.max(b.minY(), Math.min(b.maxY(), pos.getY())), Math.max(b.minZ(), Math.min(b.maxZ(), pos.getZ())));
            // The nearest point may be covered by a later area: then this area does not show there.
            if (getBiome(p) != area.biome()) continue;
            double dx = p.getX() - pos.getX(), dz = p.getZ() - pos.getZ();
            double d = dx * dx + dz * dz;
            if (d <= bestD) {
                bestD = d;
                best = p;
                bestBiome = area.biome();
            }
        }
        Holder<Biome> fallback = registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(defaultBiome());
        if (test.test(fallback)) {
            int step = Math.max(1, horizontalStep);
            for (int r = step; r <= radius && (best == null || (double) r * r < bestD); r += step) {
                for (int dx = -r; dx <= r; dx += step) {
                    for (int dz = -r; dz <= r; dz += step) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos p = pos.offset(dx, 0, dz);
                        double d = (double) dx * dx + (double) dz * dz;
                        if (d <= bestD && getBiome(p) == fallback) {
                            bestD = d;
                            best = p;
                            bestBiome = fallback;
                        }
                    }
                }
            }
        }
        return best == null ? null : Pair.of(best, bestBiome);
    }

    // ---- particles draw nowhere ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // No packet goes to any player, and the requested count is returned, whereas the game
        // returns how many players it sent the particles to.
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        // This always reports success, even when the player is out of range, where the game checks
        // distance first.
        return true;
    }
}
