/*
 * Finds and builds a guild hall on the server. findSite walks rings of candidate centres outward
 * from a point and calls check on each, until one footprint is loaded, natural, level enough and
 * free of anything that cannot be cleared. originFor then turns the winning centre into a corner
 * origin at the average ground height. build (or buildInFront, which works out its own origin)
 * clears the volume, shores the foundation, raises the frame, glass, door and roof, then furnishes
 * the hall, lays the path, writes the sign and spawns the staff, in that order. Every placement
 * goes through a Blueprint holding the origin and front direction, so all layout numbers are
 * hall-local coordinates.
 */
package com.alvovik.guild;

import com.alvovik.block.BountyBoardBlock;
import com.alvovik.block.QuestBoardBlock;
import com.alvovik.block.ServiceBlock;
import com.alvovik.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Site selection and construction of the guild hall.
 *
 * <p>The hall is a 13x11 timber longhouse with its front door facing the search centre: a bank counter,
 * barrels and a cartography corner in front, the bounty and quest boards behind. Logs, leaves, flowers and
 * undergrowth in the way are cleared and the foundation is cobblestone shored down to solid ground.
 */
public final class GuildHall {
    private GuildHall() {}

    public static final int WIDTH = 13;
    public static final int DEPTH = 11;

    /**
     * Height of the cleared volume above the floor, the number of blocks probed above each ground
     * column, and the base for the roof's ridge and gable heights.
     */
    private static final int TOP = 11;
    /**
     * Local x of the door column, centred in the 13-wide front wall; the site search and
     * buildInFront both anchor on it.
     */
    static final int DOOR_X = 6;

    public record Site(BlockPos origin, Direction front) {}

    public enum Search {
        FOUND,
        /** Every probe was readable and none was good enough. */
        NO_ROOM,
        /** Some chunk was not loaded, so no negative answer may be trusted yet. */
        NOT_LOADED
    }

    public record Found(Search search, @Nullable Site site) {}

    /**
     * Looks for a pad for the hall around {@code origin}, nearest first.
     */
    public static Found findSite(ServerLevel level, BlockPos origin) {
        // Set as soon as any probe hits an unloaded chunk, so a search that finds nothing can
        // report NOT_LOADED instead of NO_ROOM.
        boolean sawUnloaded = false;
        // Eight rings at radii 18, 24 … 60. Each ring has max(8, radius/3) evenly spaced probes: 8
        // at radius 18 and 24, 10 at 30, and 20 at 60. The first FOUND in this order wins, so
        // nearer rings always take priority.
        for (int radius = 18; radius <= 60; radius += 6) {
            int steps = Math.max(8, radius / 3);
            for (int i = 0; i < steps; i++) {
                double angle = 2 * Math.PI * i / steps;
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
                // The front is the horizontal direction closest to the vector from the probe back
                // to the search centre, so the door faces where the search started.
                Direction front = Direction.getNearest(origin.getX() - x, 0.0F, origin.getZ() - z);
                if (front.getAxis() == Direction.Axis.Y) {
                    front = Direction.SOUTH;
                }
                Search probe = check(level, x, z, front);
                if (probe == Search.NOT_LOADED) {
                    sawUnloaded = true;
                }
                if (probe == Search.FOUND) {
                    BlockPos at = originFor(level, x, z, front);
                    return new Found(Search.FOUND, new Site(at, front));
                }
            }
        }
        return new Found(sawUnloaded ? Search.NOT_LOADED : Search.NO_ROOM, null);
    }

    /**
     * Origin for a hall centred on column {@code (cx, cz)}, standing on the average ground height of its
     * footprint.
     */
    private static BlockPos originFor(ServerLevel level, int cx, int cz, Direction front) {
        Blueprint anchor = new Blueprint(level, BlockPos.ZERO, front);
        BlockPos probe = anchor.at(DOOR_X, 0, DEPTH / 2);
        // Subtracting the local-to-world offset of the door column at mid-depth (DOOR_X, DEPTH/2)
        // puts that column exactly on (cx, cz), whichever way the hall faces.
        BlockPos base = new BlockPos(cx - probe.getX(), 0, cz - probe.getZ());
        Blueprint natural = new Blueprint(level, base, front);
        long sum = 0;
        int count = 0;
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                BlockPos column = natural.at(x, 0, z);
                sum += ground(level, column.getX(), column.getZ());
                count++;
            }
        }
        // Averages all 13 × 11 = 143 footprint columns and rounds. For example, a sum of 9295
        // gives y = 65. Foundation and clearing in build absorb the difference from the real
        // ground on each side.
        return new BlockPos(base.getX(), (int) Math.round((double) sum / count), base.getZ());
    }

    /**
     * Uses the same centring as originFor, but scans one block beyond the footprint on every side:
     * x from -1 to 13 and z from -1 to 11, 195 columns in all. The first column that fails decides
     * the result. An unloaded column found after a NO_ROOM column is never reached, so a probe
     * only reports NOT_LOADED if it gets that far.
     */
    private static Search check(ServerLevel level, int cx, int cz, Direction front) {
        Blueprint anchor = new Blueprint(level, BlockPos.ZERO, front);
        BlockPos probe = anchor.at(DOOR_X, 0, DEPTH / 2);
        Blueprint space = new Blueprint(level, new BlockPos(cx - probe.getX(), 0, cz - probe.getZ()), front);

        int lowY = Integer.MAX_VALUE;
        int highY = Integer.MIN_VALUE;
        for (int x = -1; x <= WIDTH; x++) {
            for (int z = -1; z <= DEPTH; z++) {
                BlockPos column = space.at(x, 0, z);
                if (!level.hasChunkAt(column)) {
                    return Search.NOT_LOADED;
                }
                int floor = ground(level, column.getX(), column.getZ());
                BlockPos floorPos = new BlockPos(column.getX(), floor, column.getZ());
                BlockState ground = level.getBlockState(floorPos);
                // The ground block must be natural terrain with no fluid directly on top of it,
                // which rules out water and lava surfaces.
                if (!isNaturalGround(ground)
                        || !level.getFluidState(floorPos.above()).isEmpty()) {
                    return Search.NO_ROOM;
                }
                lowY = Math.min(lowY, floor);
                highY = Math.max(highY, floor);
                // The spread between the lowest and highest ground seen so far may be at most 4
                // blocks. With ground at 64 and 69 the spread is 5, and the probe fails.
                if (highY - lowY > 4) {
                    // Too much slope for one pad.
                    return Search.NO_ROOM;
                }
                // The full TOP = 11 blocks above each ground column must be clearable. Natural
                // ground counts as clearable, so a small rise of dirt or stone inside the volume
                // does not reject the site.
                for (int dy = 1; dy <= TOP; dy++) {
                    BlockState above = level.getBlockState(floorPos.above(dy));
                    if (!isClearable(above)) {
                        return Search.NO_ROOM;
                    }
                }
            }
        }
        return Search.FOUND;
    }

    private static int ground(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES gives the first free y above the highest motion-blocking
        // non-leaf block. Subtracting one gives that block itself, so leaf canopies are ignored,
        // but a log column returns the log and then fails the natural-ground test.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    private static boolean isNaturalGround(BlockState state) {
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(BlockTags.SNOW);
    }

    private static boolean isClearable(BlockState state) {
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(Blocks.BAMBOO)
                || state.is(Blocks.SUGAR_CANE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.PUMPKIN)
                || state.is(Blocks.MELON)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || isNaturalGround(state);
    }

    /**
     * Builds the hall three blocks in front of {@code feet}, its entrance facing back towards them.
     *
     * @return the origin the hall was built at
     */
    public static BlockPos buildInFront(ServerLevel level, BlockPos feet, Direction facing) {
        Direction front = facing.getOpposite();
        // Local cell (DOOR_X, 0, -1) is the path block just outside the door. Its world offset is
        // what the origin must be shifted by to land that cell where wanted.
        BlockPos anchor = new Blueprint(level, BlockPos.ZERO, front).at(DOOR_X, 0, -1);
        // One block below the feet and three blocks ahead, the path cell lands, so the entrance
        // faces back towards the caller.
        BlockPos origin = feet.below().relative(facing, 3).subtract(anchor);
        build(level, origin, front);
        return origin;
    }

    /**
     * Builds the hall with its corner at {@code origin}.
     */
    public static void build(ServerLevel level, BlockPos origin, Direction front) {
        Blueprint b = new Blueprint(level, origin, front);
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState wood = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState beam = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState log = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState();
        BlockState pane = Blocks.GLASS_PANE.defaultBlockState();

        // Clears to air one block beyond the walls on every side and from floor+1 up to TOP,
        // making room for the roof overhang and the path-side fences.
        b.fill(-1, 1, -1, WIDTH, TOP, DEPTH, air);

        // Each floor cell gets cobblestone from y = -1 down to solid ground. The extra run under x
        // 4 to 8 at z = -1 supports the front path and its fence posts.
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                foundation(b, x, -1, z);
            }
        }
        for (int x = 4; x <= 8; x++) {
            foundation(b, x, 0, -1);
        }

        // Stone is laid across the whole floor first, and the inner rectangle is then overwritten
        // with planks, leaving a one-block stone border under the walls.
        b.fill(0, 0, 0, WIDTH - 1, 0, DEPTH - 1, stone);
        b.fill(1, 0, 1, WIDTH - 2, 0, DEPTH - 2, wood);

        // Frame.
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                boolean side = x == 0 || x == WIDTH - 1;
                boolean endWall = z == 0 || z == DEPTH - 1;
                if (side || endWall) {
                    b.set(x, 1, z, stone);
                    b.fill(x, 2, z, x, 3, z, wood);
                    // Top-course logs lie along the wall they sit in. Plain end-wall cells get
                    // axis X and side-wall cells get Z; at the four corners the side rule wins,
                    // but the posts placed next overwrite them anyway.
                    b.set(x, 4, z, log.setValue(RotatedPillarBlock.AXIS,
                            endWall && !side ? Direction.Axis.X : Direction.Axis.Z));
                }
            }
        }
        // Vertical log posts, y 1 to 4, go at the four corners, on both sides of the door, at the
        // centre of the back wall and at the middle of each side wall. They overwrite the wall
        // blocks just placed, so they must come after the frame loop.
        for (int[] corner : new int[][] {{0, 0}, {WIDTH - 1, 0}, {0, DEPTH - 1}, {WIDTH - 1, DEPTH - 1},
                {DOOR_X - 1, 0}, {DOOR_X + 1, 0}, {DOOR_X, DEPTH - 1}, {0, DEPTH / 2}, {WIDTH - 1, DEPTH / 2}}) {
            b.fill(corner[0], 1, corner[1], corner[0], 4, corner[1], log);
        }

        // Glass.
        for (int x : new int[] {2, 3, 9, 10}) {
            b.fill(x, 2, 0, x, 3, 0, pane);
        }
        for (int x : new int[] {4, 8}) {
            b.fill(x, 2, DEPTH - 1, x, 3, DEPTH - 1, pane);
        }
        for (int z : new int[] {3, 7}) {
            b.fill(0, 2, z, 0, 3, z, pane);
            b.fill(WIDTH - 1, 2, z, WIDTH - 1, 3, z, pane);
        }

        // Door.
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        // Placed after the frame so the door halves replace the plank wall at the door column.
        b.set(DOOR_X, 1, 0, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        b.set(DOOR_X, 2, 0, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        // Roof. Two slopes meeting in a ridge over the centre line, and the end walls filled in beneath it.
        BlockState stairsSouth = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);
        BlockState stairsNorth = Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        // Steps 0 to 5 rise one block per row inwards from an overhang at z = -1 and z = DEPTH,
        // reaching y = 9 at z = 4 and z = 6. The ridge slab at y = 10 over z = 5 caps the gap
        // between them.
        for (int step = 0; step <= DEPTH / 2; step++) {
            b.fill(-1, 4 + step, -1 + step, WIDTH, 4 + step, -1 + step, stairsSouth);
            b.fill(-1, 4 + step, DEPTH - step, WIDTH, 4 + step, DEPTH - step, stairsNorth);
        }
        b.fill(-1, TOP - 1, DEPTH / 2, WIDTH, TOP - 1, DEPTH / 2,
                Blocks.DARK_OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM));
        // Gable infill for y from 5 to 9 covers z from y-4 to 14-y, one block inside the stairs at
        // z = y-5 and z = 15-y. At y = 5 this is z 1 to 9, and at y = 9 only z = 5.
        for (int y = DEPTH / 2; y <= TOP - 2; y++) {
            for (int x : new int[] {0, WIDTH - 1}) {
                b.fill(x, y, y - 4, x, y, 14 - y, beam);
            }
        }
        // Gable windows are set after the gable beams so that they replace a beam block.
        b.set(0, 6, DEPTH / 2, pane);
        b.set(WIDTH - 1, 6, DEPTH / 2, pane);

        // Furnishing, path and staff come last because they overwrite air and floor blocks laid
        // above.
        furnish(b);
        paths(b);
        signAndStaff(b);
    }

    private static void foundation(Blueprint b, int x, int fromY, int z) {
        // Walks down at most 13 blocks, from fromY to fromY-12, turning air, replaceable blocks
        // and fluids into cobblestone. It stops at the first solid block, so deeper gaps are left
        // open below.
        for (int y = fromY; y >= fromY - 12; y--) {
            BlockState there = b.level.getBlockState(b.at(x, y, z));
            if (there.isAir() || there.canBeReplaced() || !there.getFluidState().isEmpty()) {
                b.set(x, y, z, Blocks.COBBLESTONE.defaultBlockState());
            } else {
                break;
            }
        }
    }

    private static void furnish(Blueprint b) {
        ServerLevel level = b.level;

        // Back half: the questing walls, and facing in somewhere between them.
        for (int x : new int[] {1, 2, 3, 10, 11}) {
            b.fill(x, 1, DEPTH - 2, x, 2, DEPTH - 2, Blocks.BOOKSHELF.defaultBlockState());
        }
        // The bounty board's facing is the world direction of local north, so it faces into the
        // hall from the back wall whatever the front direction.
        Direction inward = b.dir(Direction.NORTH);
        BlockPos board = b.at(DOOR_X, 1, DEPTH - 2);
        BlockState boardState = ModBlocks.BOUNTY_BOARD.get().defaultBlockState().setValue(BountyBoardBlock.FACING, inward);
        // The board is 3 columns by 2 rows of parts. Their positions come from
        // BountyBoardBlock.partPos, and they are written straight to the level with UPDATE_CLIENTS
        // rather than through the blueprint.
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 2; r++) {
                level.setBlock(BountyBoardBlock.partPos(board, inward, c, r),
                        boardState.setValue(BountyBoardBlock.COLUMN, c).setValue(BountyBoardBlock.ROW, r), Block.UPDATE_CLIENTS);
            }
        }
        b.set(DOOR_X + 3, 1, DEPTH - 2,
                ModBlocks.QUEST_BOARD.get().defaultBlockState().setValue(QuestBoardBlock.FACING, Direction.NORTH));
        // TOP-7 = 4, so the banner hangs at y 4 above the bounty board.
        b.set(DOOR_X, TOP - 7, DEPTH - 2,
                Blocks.RED_WALL_BANNER.defaultBlockState().setValue(WallBannerBlock.FACING, Direction.NORTH));

        // Front half.
        b.set(2, 1, 4, ModBlocks.BANK_COUNTER.get().defaultBlockState().setValue(ServiceBlock.FACING, Direction.EAST));
        b.set(2, 2, 4, Blocks.LANTERN.defaultBlockState());
        b.set(1, 1, 2, ModBlocks.ATM.get().defaultBlockState().setValue(ServiceBlock.FACING, Direction.EAST));
        b.set(1, 1, 6, Blocks.BARREL.defaultBlockState());
        b.set(1, 1, 7, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST));

        // rx = WIDTH-3 = 10 is the column of the right-hand fittings; the wall-side ones use rx+1
        // = 11.
        int rx = WIDTH - 3;
        b.set(rx, 1, 4, Blocks.BARREL.defaultBlockState());
        b.set(rx, 2, 4, Blocks.LANTERN.defaultBlockState());
        b.set(rx + 1, 1, 2, Blocks.BARREL.defaultBlockState());
        b.set(rx + 1, 2, 2, Blocks.BARREL.defaultBlockState());
        b.set(rx + 1, 1, 3, Blocks.BARREL.defaultBlockState());
        b.set(rx + 1, 1, 5, Blocks.HAY_BLOCK.defaultBlockState());
        b.set(rx, 1, 7, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        b.set(rx, 2, 7, Blocks.LANTERN.defaultBlockState());

        // Hanging lanterns down the centre.
        for (int x : new int[] {3, 6, 9}) {
            // Chains fill y 8 to TOP-2 = 9 along the ridge line, and each lantern hangs at TOP-4 =
            // 7.
            b.fill(x, 8, DEPTH / 2, x, TOP - 2, DEPTH / 2, Blocks.CHAIN.defaultBlockState());
            b.set(x, TOP - 4, DEPTH / 2, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        }
        for (int x : new int[] {4, 8}) {
            b.set(x, 3, 1, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.SOUTH));
        }

        // Carpet runs from just inside the door (z 1) to z 6, stopping short of the guild master
        // at z 7.
        for (int z = 1; z <= 6; z++) {
            b.set(DOOR_X, 1, z, Blocks.RED_CARPET.defaultBlockState());
        }
    }

    private static void paths(Blueprint b) {
        // Path blocks at y 0, z = -1 for x 5 to 7 sit on the cobblestone step laid by build. Fence
        // posts with lanterns go at x 4 and 8, the two ends of that step.
        for (int x = DOOR_X - 1; x <= DOOR_X + 1; x++) {
            b.set(x, 0, -1, Blocks.DIRT_PATH.defaultBlockState());
        }
        for (int x : new int[] {DOOR_X - 2, DOOR_X + 2}) {
            b.set(x, 1, -1, Blocks.SPRUCE_FENCE.defaultBlockState());
            b.set(x, 2, -1, Blocks.LANTERN.defaultBlockState());
        }
    }

    private static void signAndStaff(Blueprint b) {
        // TOP-8 = 3, so the sign hangs outside the front wall at z = -1, one block above the
        // two-block door.
        b.set(DOOR_X, TOP - 8, -1,
                Blocks.SPRUCE_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.NORTH));
        // settle() is called before the block entity is looked up. If no sign entity is found, the
        // text is skipped and the rest still runs.
        b.settle();
        if (b.level.getBlockEntity(b.at(DOOR_X, TOP - 8, -1)) instanceof SignBlockEntity sign) {
            sign.setText(new SignText()
                    .setMessage(1, Component.translatable("alvovik.guild.sign.top"))
                    .setMessage(2, Component.translatable("alvovik.guild.sign.bottom")), true);
            sign.setWaxed(true);
        }

        // rx = WIDTH-2 = 11 stands the quartermaster and cartographer by the right-hand wall,
        // beside their barrel and the cartography table at x 10.
        int rx = WIDTH - 2;
        spawn(b, GuildRole.GUILD_MASTER, DOOR_X, 7, Direction.NORTH);
        spawn(b, GuildRole.BANKER, 1, 4, Direction.EAST);
        spawn(b, GuildRole.QUARTERMASTER, rx, 4, Direction.WEST);
        spawn(b, GuildRole.CARTOGRAPHER, rx, 7, Direction.WEST);
    }

    private static void spawn(Blueprint b, GuildRole role, int x, int z, Direction facing) {
        // b.dir turns the hall-local facing into a world direction, and b.at gives the feet
        // position one block above the floor.
        b.level.addFreshEntity(GuildNpc.create(b.level, role, b.at(x, 1, z), b.dir(facing)));
    }
}
