package com.alvovik.event;

import com.alvovik.Alvovik;
import com.alvovik.block.QuestBoardBlockEntity;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.guild.BoardStand;
import com.alvovik.guild.GuildHall;
import com.alvovik.registry.ModBlocks;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * When a village's chunk loads, the village may be granted a guild hall. Only
 * every so many (configurable) villages get one, chosen by a hash of the world
 * seed. The hall is put up on a server tick, once the area around the village
 * is loaded; the other villages get a board stand instead.
 */
@EventBusSubscriber(modid = "alvovik")
public final class VillageBoards {
    /** Chunk radius around the village's middle that must be loaded before a hall goes up. */
    private static final int HALL_AREA = 5;

    private VillageBoards() {}

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk loads also fire on the client and in other dimensions; halls and stands are only
        // handled in the server's overworld.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;

        // Only village chunks matter.
        if (villageStart(level, chunk) == null) return;

        ChunkPos pos = chunk.getPos();
        // Deferred to the server thread's task queue so no blocks are placed while the chunk is
        // still being loaded.
        level.getServer().execute(() -> arrive(level, pos));
    }

    /** Decide what this village gets, once, if our mark is missing from it. */
    private static void arrive(ServerLevel level, ChunkPos pos) {
        // By the time the task runs the chunk may have unloaded again; getChunkNow does not load
        // it, so the village is simply seen on a later load.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) return;

        StructureStart village = villageStart(level, chunk);
        if (village == null) return;

        AlvovikData data = AlvovikData.get(level.getServer());
        long key = pos.toLong();
        // Marked before anything is built, so a village whose placement fails is still never tried
        // again. The key is the loading chunk, so each village chunk that loads is decided on its
        // own.
        if (data.villageBoards.contains(key)) return;
        data.villageBoards.add(key);

        // A board already in the chunk (from a save or a player) counts as this village's board,
        // and no hall or stand is added.
        BlockPos existing = findBoard(chunk);
        if (existing != null) {
            data.rememberBoard(existing);
            return;
        }

        if (wantsGuild(level, key)) data.pendingGuilds.add(key);
        else putUpStand(level, village, pos);
    }

    /**
     * Whether this village is one of the ones getting a guild. A seeded coin
     * flip: the same village gets the same answer every time this world is
     * loaded.
     */
    public static boolean wantsGuild(ServerLevel level, long villageChunk) {
        int every = AlvovikJsonConfigs.guild().guildEvery();
        if (every <= 0) return false;
        // HashCommon.mix spreads the seed and chunk bits so neighbouring chunks don't fall into a
        // pattern. floorMod keeps a negative hash in 0..every-1, so with every = 4 about one
        // village in four gets a hall.
        return Math.floorMod(HashCommon.mix(level.getSeed() ^ villageChunk), every) == 0;
    }

    // ---- guild placement -----------------------------------------------------

    /**
     * Put up the guilds that are waiting for their village to be fully loaded.
     * Call from a server tick.
     */
    public static void tick(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        if (data.pendingGuilds.isEmpty()) return;

        ServerLevel level = server.overworld();
        // The iterator lets finished or stale entries be removed while walking the queue.
        Iterator<Long> queued = data.pendingGuilds.iterator();
        while (queued.hasNext()) {
            long key = queued.next();
            ChunkPos chunk = new ChunkPos(key);
            LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
            // Unloaded entries stay queued and are tried again when their chunk is back.
            if (loaded == null) continue;

            StructureStart village = villageStart(level, loaded);
            if (village == null) {
                queued.remove(); // no village here any more
                continue;
            }
            BlockPos middle = middle(village);
            // The hall search needs every chunk within HALL_AREA, an 11 by 11 chunk square, or it
            // would read holes.
            if (!areaLoaded(level, middle)) continue; // not all there yet

            GuildHall.Found found = GuildHall.findSite(level, middle);
            if (found.search() == GuildHall.Search.NOT_LOADED) continue; // still a hole — try next tick

            // Removed only once the search reached an answer, so a site search that hit unloaded
            // ground is tried again.
            queued.remove();
            if (found.site() != null) {
                GuildHall.build(level, found.site().origin(), found.site().front());
                Alvovik.LOGGER.info("[Alvovik] Built an Adventurers' Guild by the village at {}", middle.toShortString());
            } else {
                // No room for a hall: fall back to the stand.
                putUpStand(level, village, chunk);
            }
            // At most one hall is built a tick, which spreads the block work of several waiting
            // villages over several ticks.
            return; // one only a tick
        }
    }

    /** Every chunk within the hall's reach of {@code middle} exists? */
    private static boolean areaLoaded(ServerLevel level, BlockPos middle) {
        // Shift by 4 turns block coordinates into chunk coordinates and rounds negatives down, so
        // block -1 falls in chunk -1.
        int cx = middle.getX() >> 4;
        int cz = middle.getZ() >> 4;
        for (int x = cx - HALL_AREA; x <= cx + HALL_AREA; x++)
            for (int z = cz - HALL_AREA; z <= cz + HALL_AREA; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    private static BlockPos middle(StructureStart village) {
        var box = village.getBoundingBox();
        // Takes the bounding box's floor height, with x and z at the midpoint of the box.
        return new BlockPos((box.minX() + box.maxX()) / 2, box.minY(), (box.minZ() + box.maxZ()) / 2);
    }

    /** Give a village that gets no guild its stand — or, failing that, any board. */
    private static void putUpStand(ServerLevel level, StructureStart village, ChunkPos chunk) {
        BlockPos stand = BoardStand.buildNear(level, middle(village));
        // Fallback when no stand fits: a single board placed only inside the village chunk that
        // was loaded.
        if (stand == null) stand = placeBoard(level, chunk, village);
        if (stand != null) AlvovikData.get(level.getServer()).rememberBoard(stand);
    }

    /** The village, if this chunk is part of one. */
    @Nullable
    private static StructureStart villageStart(ServerLevel level, LevelChunk chunk) {
        var structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (var e : chunk.getAllStarts().entrySet()) {
            StructureStart start = e.getValue();
            // Invalid starts mark chunks where the structure failed to generate and are skipped.
            if (!start.isValid()) continue;
            if (structures.wrapAsHolder(e.getKey()).is(StructureTags.VILLAGE)) return start;
        }
        return null;
    }

    @Nullable
    private static BlockPos findBoard(LevelChunk chunk) {
        for (BlockEntity be : chunk.getBlockEntities().values())
            if (be instanceof QuestBoardBlockEntity) return be.getBlockPos().immutable();
        return null;
    }

    /** The nearest free, solid spot to the village's middle within this chunk. */
    @Nullable
    private static BlockPos placeBoard(ServerLevel level, ChunkPos chunk, StructureStart village) {
        BlockPos spot = new BlockPos((village.getBoundingBox().minX() + village.getBoundingBox().maxX()) / 2,
                0,
                (village.getBoundingBox().minZ() + village.getBoundingBox().maxZ()) / 2);
        // The village middle may lie outside this chunk, so the search begins at the nearest
        // column inside it.
        int cx = Mth.clamp(spot.getX(), chunk.getMinBlockX(), chunk.getMinBlockX() + 15);
        int cz = Mth.clamp(spot.getZ(), chunk.getMinBlockZ(), chunk.getMinBlockZ() + 15);

        // Rings grow outward by Chebyshev distance. With r up to 7 from a clamped start, the ring
        // covers the whole 16 by 16 chunk only when the start is near its middle. Positions off
        // the chunk are skipped so no neighbouring chunk is written.
        for (int r = 0; r <= 7; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring only
                    int x = cx + dx;
                    int z = cz + dz;
                    if (x < chunk.getMinBlockX() || x > chunk.getMinBlockX() + 15) continue;
                    if (z < chunk.getMinBlockZ() || z > chunk.getMinBlockZ() + 15) continue;
                    BlockPos placed = tryPlace(level, x, z);
                    if (placed != null) return placed;
                }
        return null;
    }

    @Nullable
    private static BlockPos tryPlace(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The board needs its own block and one above inside the build height, and a block below
        // to stand on.
        if (y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight() - 1) return null;

        BlockPos at = new BlockPos(x, y, z);
        BlockPos ground = at.below();
        BlockState floor = level.getBlockState(ground);
        if (!level.getFluidState(at).isEmpty() || !level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir())
            return null;
        if (!floor.isFaceSturdy(level, ground, Direction.UP)) return null;
        // setBlock returns false when nothing changed, and that spot then counts as unusable.
        if (!level.setBlock(at, ModBlocks.QUEST_BOARD.get().defaultBlockState(), Block.UPDATE_ALL)) return null;
        return at.immutable();
    }
}
