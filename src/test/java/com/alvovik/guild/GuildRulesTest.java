/*
 * Checks the rules beneath guild buildings and staff on a live Host server. These cover which pad
 * GuildHall.findSite picks and when it reports no room or an unloaded chunk, the once-only
 * fallback to a lone board, and how Blueprint turns local coordinates for every front. They also
 * cover GuildConfig parsing, quartermaster prices with the rank discount, what
 * GuildDialogue.buyLead returns, and how staff answer replies and serve one trader at a time. A
 * single host and its overworld, cached in level, serve every test. Tests that change guild.json
 * or AlvovikConfig values put the saved values back in finally blocks, so later tests see the
 * defaults.
 */
package com.alvovik.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.block.BountyBoardBlock;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Coins;
import com.alvovik.event.VillageBoards;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestTier;
import com.alvovik.registry.ModBlocks;
import com.google.gson.JsonParser;

import host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules that village halls and the guild staff rest on: where a hall goes, how the blueprint turns, prices, leads and replies. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GuildRulesTest {
    private final List<String> out = new ArrayList<>();
    private Host host;
    private ServerLevel level;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("guild-rules"), out::add);
        host.start();
        host.login("Dev", 4);
        // Cached once. No test here restarts the host, so the level stays the live overworld.
        level = host.server().overworld();
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /**
     * Writes guild.json into the config folder and runs the reload command so the running server
     * picks up the new values. Passing null restores the bundled default, read from the mod's
     * resources.
     */
    private void guildJson(String json) throws IOException {
        if (json == null) {
            try (InputStream in = GuildConfig.class.getResourceAsStream("/alvovik_defaults/guild.json")) {
                // The String constructor without a charset decodes with the platform default.
                json = new String(in.readAllBytes());
            }
        }
        Files.writeString(AlvovikJsonConfigs.dir().resolve("guild.json"), json);
        host.command("/alvovik admin reload");
    }

    /**
     * Runs the site search, requires FOUND, and checks that the door faces the village centre. The
     * dot product of the front with the vector from the hall's middle to the centre must be
     * positive. Returning the Site lets tests compare pads with equals.
     */
    private GuildHall.Site site(BlockPos centre) {
        GuildHall.Found found = GuildHall.findSite(level, centre);
        assertEquals(GuildHall.Search.FOUND, found.search());
        // The middle is the blueprint point at the door's column, floor level, halfway through the
        // depth.
        BlockPos middle = new Blueprint(level, found.site().origin(), found.site().front()).at(GuildHall.DOOR_X, 0, GuildHall.DEPTH / 2);
        Direction front = found.site().front();
        assertTrue(front.getStepX() * (centre.getX() - middle.getX()) + front.getStepZ() * (centre.getZ() - middle.getZ()) > 0, "the door faces the centre");
        return found.site();
    }

    private void set(BlockPos pos, Block block) {
        // These flags send the change to clients without neighbour updates, so a placed block does
        // not set off changes in the blocks around it.
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    @Test
    void hallSearchTakesTheNearestPadThatIsLevelClearAndLoaded() {
        BlockPos centre = new BlockPos(5000, 64, 0);
        // On untouched ground the first pad found faces west, with its middle at (5018, 63, 0), 18
        // blocks east of the centre. mid is the block just above that floor point.
        GuildHall.Site first = site(centre);
        assertEquals(Direction.WEST, first.front());
        assertEquals(new BlockPos(5018, 63, 0), new Blueprint(level, first.origin(), first.front()).at(GuildHall.DOOR_X, 0, GuildHall.DEPTH / 2));
        BlockPos mid = new BlockPos(5018, 64, 0);

        set(mid.above(2), Blocks.TORCH); // something built stands in the way; leaves are cleared; ground must be natural
        assertNotEquals(first, site(centre));
        set(mid.above(2), Blocks.OAK_LEAVES);
        assertEquals(first, site(centre));
        set(mid.above(2), Blocks.AIR);
        set(mid.below(), Blocks.OAK_PLANKS);
        assertNotEquals(first, site(centre));
        set(mid.below(), Blocks.GRASS_BLOCK);

        // The dirt column fills y 64 to 68 over the pad's middle. After its top is removed it
        // reaches only y 67.
        for (int y = 0; y < 5; y++) set(mid.above(y), Blocks.DIRT); // ground five above the rest is too steep, four is not
        assertNotEquals(first, site(centre));
        set(mid.above(4), Blocks.AIR);
        assertEquals(first, site(centre));
        // Clears the four dirt blocks that remain.
        for (int y = 0; y < 4; y++) set(mid.above(y), Blocks.AIR);

        set(mid, Blocks.WATER);
        assertNotEquals(first, site(centre));
        set(mid, Blocks.AIR);
        // 5018 >> 4 = 313 is the chunk holding mid. With it unloaded, the search must still report
        // FOUND, just on another pad.
        level.setChunkLoaded(mid.getX() >> 4, 0, false); // a hole is no answer while another pad fits
        assertNotEquals(first, site(centre));
        level.setChunkLoaded(mid.getX() >> 4, 0, true);
        // Loading the chunk again brings the first pad back.
        assertEquals(first, site(centre));
    }

    @Test
    void withNoRoomAVillageFallsBackToAStandOrABoardAndIsDecidedOnce() throws IOException {
        BlockPos centre = new BlockPos(8000, 64, 0); // paved far around: no natural ground for a hall or a stand
        // Stone bricks under every block within 80 of the centre at y 63, a 161 by 161 paving.
        for (int x = -80; x <= 80; x++) for (int z = -80; z <= 80; z++) set(centre.offset(x, -1, z), Blocks.STONE_BRICKS);
        // NO_ROOM comes with a null site.
        assertEquals(new GuildHall.Found(GuildHall.Search.NO_ROOM, null), GuildHall.findSite(level, centre));
        // Unloading chunk 502, which holds x 8040, turns the answer into NOT_LOADED, even though
        // the paving already left no pad.
        level.setChunkLoaded((8000 + 40) >> 4, 0, false);
        assertEquals(GuildHall.Search.NOT_LOADED, GuildHall.findSite(level, centre).search());
        level.setChunkLoaded((8000 + 40) >> 4, 0, true);

        // This is the live list from the saved data, so boards added during the test show up in
        // its size.
        List<Long> boards = AlvovikData.get(host.server()).questBoardPositions;
        try {
            // With guild_every 1, the village chunk here wants a hall, so a missing hall can only
            // mean missing room.
            guildJson("{\"guild_every\": 1}");
            assertTrue(VillageBoards.wantsGuild(level, new ChunkPos(centre).toLong()));
            host.teleport(8000, 64, 0, null);
            host.structure("village_plains", 8000, 0, 32);
            host.tick(41);
            // No staff within 90 blocks means no hall was built.
            assertTrue(level.getEntitiesOfClass(GuildNpc.class, new AABB(centre).inflate(90)).isEmpty());
            BlockPos board = BlockPos.of(boards.get(boards.size() - 1)); // a lone board on the paving, in the village's chunk
            assertEquals(new ChunkPos(centre), new ChunkPos(board));
            // The board stands at y 64, on top of the paving.
            assertTrue(level.getBlockState(board).is(ModBlocks.QUEST_BOARD.get()) && board.getY() == 64);
            set(board, Blocks.AIR); // gone, and the village is not given another when its chunk loads again
            // The count before the reload. The size must still match it after the chunk loads
            // again.
            int known = boards.size();
            host.loadChunk(centre, false);
            host.tick(41);
            assertEquals(known, boards.size(), "a village is decided once");

            // guild_every 0 makes the same chunk want no hall.
            guildJson("{\"guild_every\": 0}");
            assertFalse(VillageBoards.wantsGuild(level, new ChunkPos(centre).toLong()));
        } finally {
            // Restores the default guild.json even if an assertion failed.
            guildJson(null);
        }
    }

    @Test
    void blueprintTurnsTheHallAndTheStandToFaceTheirBuilderFromEveryFront() {
        // For every front, local -z is one step toward the front, local +x is one step clockwise
        // of it, and local north maps to the front. For EAST, at(0, 0, -1) is (1, 0, 0) and at(1,
        // 0, 0) is (0, 0, 1), one block south.
        for (Direction front : Direction.Plane.HORIZONTAL) {
            Blueprint zero = new Blueprint(level, BlockPos.ZERO, front);
            assertEquals(BlockPos.ZERO.relative(front), zero.at(0, 0, -1));
            assertEquals(BlockPos.ZERO.relative(front.getClockWise()), zero.at(1, 0, 0));
            assertEquals(front, zero.dir(Direction.NORTH));
        }
        int x = 12000;
        for (Direction look : Direction.Plane.HORIZONTAL) {
            // x is raised by 100 inside the expression, so the four halls go up at x 12100, 12200,
            // 12300 and 12400.
            BlockPos feet = new BlockPos(x += 100, 64, 0);
            host.teleport(feet.getX() + 0.5, 64, 0.5, null);
            host.look(look.toYRot(), 0);
            host.command("/alvovik admin guild");
            Direction back = look.getOpposite();
            // The door's lower half is 4 blocks ahead at foot level, and its FACING matches the
            // builder's look.
            BlockState door = level.getBlockState(feet.relative(look, 4));
            assertEquals(look, door.getValue(DoorBlock.FACING), "the door opens inward, " + look);
            assertTrue(level.getBlockState(feet.relative(look, 4).above()).is(Blocks.SPRUCE_DOOR));
            // The sign is 3 blocks ahead and 2 up, facing back at the builder, with a solid block
            // behind it.
            BlockPos sign = feet.relative(look, 3).above(2);
            assertEquals(back, level.getBlockState(sign).getValue(HorizontalDirectionalBlock.FACING));
            assertFalse(level.getBlockState(sign.relative(look)).isAir(), "the sign hangs on the wall");
            // getMessage(1, false) is the sign's second line, unfiltered.
            assertEquals("Adventurers'", ((SignBlockEntity) level.getBlockEntity(sign)).getFrontText().getMessage(1, false).getString());

            AABB hall = new AABB(feet).inflate(20);
            List<BlockPos> bounty = new ArrayList<>();
            // Scans the two layers at y 64 and 65 across a 41 by 41 square. Each quest or bounty
            // board found must face back toward the door with air in front of it.
            for (BlockPos p : BlockPos.betweenClosed(feet.offset(-20, 0, -20), feet.offset(20, 1, 20))) {
                BlockState s = level.getBlockState(p);
                if (s.is(ModBlocks.QUEST_BOARD.get()) || s.is(ModBlocks.BOUNTY_BOARD.get())) {
                    assertEquals(back, s.getValue(HorizontalDirectionalBlock.FACING), "the boards face the door, " + look);
                    assertTrue(level.getBlockState(p.relative(back)).isAir());
                }
                // Only bottom-row bounty parts are collected, one per column, so three entries
                // mean a three-column board.
                if (s.is(ModBlocks.BOUNTY_BOARD.get()) && s.getValue(BountyBoardBlock.ROW) == 0) bounty.add(p.immutable());
            }
            assertEquals(3, bounty.size());
            // For columns 0 and 1, the next column must sit one block clockwise of the builder's
            // look.
            for (BlockPos p : bounty) { // column 0 on the left as seen from the door
                int column = level.getBlockState(p).getValue(BountyBoardBlock.COLUMN);
                if (column < 2) assertEquals(column + 1, level.getBlockState(p.relative(look.getClockWise())).getValue(BountyBoardBlock.COLUMN));
            }
            // The master faces the door, the banker faces a bank counter block, and the
            // quartermaster and cartographer face clockwise of the builder's look.
            for (GuildNpc npc : level.getEntitiesOfClass(GuildNpc.class, hall)) {
                Direction faces = Direction.fromYRot(npc.getYRot());
                if (npc.role() == GuildRole.GUILD_MASTER) assertEquals(back, faces);
                if (npc.role() == GuildRole.BANKER) assertTrue(level.getBlockState(npc.blockPosition().relative(faces)).is(ModBlocks.BANK_COUNTER.get()));
                if (npc.role() == GuildRole.QUARTERMASTER || npc.role() == GuildRole.CARTOGRAPHER) assertEquals(look.getClockWise(), faces);
            }

            // The stand goes 60 blocks south of the hall's builder spot, built with the same look.
            BlockPos standFeet = feet.offset(0, 0, 60);
            host.teleport(standFeet.getX() + 0.5, 64, standFeet.getZ() + 0.5, null);
            host.command("/alvovik admin guild stand");
            BlockPos board = standFeet.relative(look, 3);
            // The stand's board is 3 blocks ahead, facing back, with spruce planks behind it.
            assertEquals(back, level.getBlockState(board).getValue(HorizontalDirectionalBlock.FACING), "the stand's board, " + look);
            assertTrue(level.getBlockState(board.relative(look)).is(Blocks.SPRUCE_PLANKS));
        }
    }

    @Test
    void quartermasterPricesComeFromGuildJsonWithTheRankDiscount() throws IOException {
        // Out-of-range values do not survive parsing: guild_every -2 becomes 0, share 2 becomes
        // 1.0, and range 10 becomes 160. The missing quartermaster list comes out empty.
        GuildConfig odd = GuildConfig.parse(JsonParser.parseString(
                "{\"guild_every\": -2, \"cartographer_share\": 2, \"cartographer_range\": 10}").getAsJsonObject());
        assertEquals(new GuildConfig(0, 1.0, 160, List.of()), odd);
        // With a share of 0.25, a reward of 1 coin works out to 0.25 yet costs 1. A reward of 102
        // works out to 25.5 and costs 26.
        GuildConfig quarter = GuildConfig.parse(JsonParser.parseString("{\"cartographer_share\": 0.25}").getAsJsonObject());
        assertEquals(1, quarter.leadPrice(1));
        assertEquals(26, quarter.leadPrice(102));

        ServerPlayer dev = host.player();
        // The configured percent per rank, saved so it can be restored.
        int perRank = AlvovikConfig.RANK_SHOP_DISCOUNT_PERCENT.get();
        try {
            // Five stock entries go in. The empty item and the unknown item are dropped, and the
            // sword's count 0 and price 0 come out as 1 and 1.
            guildJson("{\"quartermaster\": [{\"item\": \"minecraft:bread\", \"count\": 3, \"price\": 40}, {\"item\": \"\", \"price\": 5},"
                    + " {\"item\": \"minecraft:no_such_thing\"}, {\"item\": \"minecraft:iron_sword\", \"count\": 0, \"price\": 0},"
                    + " {\"item\": \"minecraft:golden_apple\", \"price\": 150}]}");
            // The golden apple's 150 copper is offered as 15 silver coins. A null player gets no
            // discount.
            assertEquals(List.of("40 copper_coin -> 3 bread", "1 copper_coin -> 1 iron_sword", "15 silver_coin -> 1 golden_apple"),
                    offers(GuildDialogue.quartermasterStock(level, null)));
            assertEquals(2, perRank);
            // Five ranks at 2% make 10% off: bread goes from 40 to 36 and the apple from 150 to
            // 135, offered as 14 silver. The sword stays at 1.
            host.command("/alvovik admin renown set Dev 2400"); // rank 5: 2% a rank
            assertEquals(List.of("36 copper_coin -> 3 bread", "1 copper_coin -> 1 iron_sword", "14 silver_coin -> 1 golden_apple"),
                    offers(GuildDialogue.quartermasterStock(level, dev)));
            // 40% a rank at rank 5 would be 200% off, so bread goes from 40 to 20.
            AlvovikConfig.RANK_SHOP_DISCOUNT_PERCENT.set(40); // never more than half off
            assertEquals("20 copper_coin -> 3 bread", offers(GuildDialogue.quartermasterStock(level, dev)).get(0));
        } finally {
            // Restores the percent, Dev's renown and the default guild.json even after a failure.
            AlvovikConfig.RANK_SHOP_DISCOUNT_PERCENT.set(perRank);
            host.command("/alvovik admin renown set Dev 0");
            guildJson(null);
        }
    }

    /**
     * Renders each offer as "count item -> count item", stripping the alvovik: prefix from the
     * cost and the minecraft: prefix from the result.
     */
    private static List<String> offers(MerchantOffers offers) {
        List<String> out = new ArrayList<>();
        for (MerchantOffer o : offers) {
            out.add(o.getCostA().getCount() + " " + o.getCostA().getItem().toString().replace("alvovik:", "") + " -> "
                    + o.getResult().getCount() + " " + o.getResult().getItem().toString().replace("minecraft:", ""));
        }
        return out;
    }

    @Test
    void aLeadIsSoldOnceForCoinAndAFreeSlotAndFartherIsHarder() {
        // Cara logs in at level 0 and stays the acting player until the finally block.
        ServerPlayer cara = host.login("Cara", 0);
        host.teleport(30000.5, 64, 0.5, null);
        try {
            var profile = QuestManager.profile(cara);
            Component name = Component.literal("the old mill");
            int quests = profile.active.size();
            // Before any coins are given, the lead 300 blocks east is POOR. A price is quoted, but
            // no quest is added and no recent lead is recorded.
            GuildDialogue.Lead poor = GuildDialogue.buyLead(cara, name, new BlockPos(30300, 64, 0), 50, cara.getRandom());
            assertEquals(GuildDialogue.LeadResult.POOR, poor.result());
            assertTrue(poor.price() > 0 && profile.active.size() == quests && profile.recentLeads.isEmpty());

            host.give("alvovik:gold_coin", 20);
            QuestTier[] tiers = {QuestTier.EASY, QuestTier.NORMAL, QuestTier.HARD};
            // Leads 300, 500 and 900 blocks east give easy, normal and hard quests.
            int[] distances = {300, 500, 900};
            for (int i = 0; i < 3; i++) {
                long coins = Coins.count(cara);
                GuildDialogue.Lead lead = GuildDialogue.buyLead(cara, name, new BlockPos(30000 + distances[i], 64, 0), 50, cara.getRandom());
                assertEquals(GuildDialogue.LeadResult.MARKED, lead.result());
                assertEquals(tiers[i], lead.quest().tier);
                // Each price is the configured share of the quest's coin reward, and exactly that
                // much leaves Cara's coins.
                assertEquals(AlvovikJsonConfigs.guild().leadPrice(lead.quest().reward.coins), lead.price());
                assertEquals(coins - lead.price(), Coins.count(cara));
                assertTrue(profile.active.contains(lead.quest()));
                // x 30340 lies 40 blocks from the first lead at 30300 and 26 blocks higher. It
                // comes back RECENT, with no quest and no charge.
                if (i == 0) { // the same place, give or take 48 blocks, is not sold twice
                    assertEquals(new GuildDialogue.Lead(GuildDialogue.LeadResult.RECENT, null, 0),
                            GuildDialogue.buyLead(cara, name, new BlockPos(30340, 90, 0), 50, cara.getRandom()));
                }
            }
            // With the three leads taken, the next request is FULL.
            assertEquals(new GuildDialogue.Lead(GuildDialogue.LeadResult.FULL, null, 0),
                    GuildDialogue.buyLead(cara, name, new BlockPos(31200, 64, 0), 50, cara.getRandom()));
        } finally {
            // Cara is logged out and Dev made the acting player again even when an assertion
            // fails.
            host.logout("Cara");
            host.as("Dev");
        }
    }

    @Test
    void staffIgnoreFarOrUnknownRepliesAndServeOneTraderAtATime() {
        host.teleport(40000.5, 64, 0.5, null);
        ServerPlayer dev = host.player();
        // The master stands 2 blocks east facing west and the quartermaster 2 blocks south facing
        // north, both toward the player.
        GuildNpc master = GuildNpc.create(level, GuildRole.GUILD_MASTER, new BlockPos(40002, 64, 0), Direction.WEST);
        GuildNpc quartermaster = GuildNpc.create(level, GuildRole.QUARTERMASTER, new BlockPos(40000, 64, 2), Direction.NORTH);
        level.addFreshEntity(master);
        level.addFreshEntity(quartermaster);
        var profile = QuestManager.profile(dev);
        assertFalse(profile.introBoard);

        // Measured from the master at x 40002, so introBoard must stay false.
        host.teleport(40011.5, 64, 0.5, null); // nine blocks off: too far to answer
        GuildDialogue.choose(dev, master, "sign");
        assertFalse(profile.introBoard);
        host.teleport(40000.5, 64, 0.5, null);
        // An unknown reply id changes nothing either. Only "sign" from within range sets
        // introBoard.
        GuildDialogue.choose(dev, master, "steal");
        assertFalse(profile.introBoard);
        GuildDialogue.choose(dev, master, "sign");
        assertTrue(profile.introBoard);

        // "trade" opens a merchant menu for Dev and makes him the quartermaster's trading player.
        GuildDialogue.choose(dev, quartermaster, "trade");
        assertInstanceOf(MerchantMenu.class, dev.containerMenu);
        ServerPlayer bob = host.login("Bob", 0);
        host.teleport(40001.5, 64, 1.5, null);
        // Bob, a block away, is refused while Dev holds the trade.
        GuildDialogue.choose(bob, quartermaster, "trade");
        assertFalse(bob.containerMenu instanceof MerchantMenu, "busy with Dev");
        assertSame(dev, quartermaster.getTradingPlayer());
        host.as("Dev");
        host.teleport(40020.5, 64, 0.5, null); // walking off ends the trade
        // Two ticks are enough for the distance check to clear the trading player.
        host.tick(2);
        assertNull(quartermaster.getTradingPlayer());
        // The freed quartermaster then takes Bob's trade.
        GuildDialogue.choose(bob, quartermaster, "trade");
        assertSame(bob, quartermaster.getTradingPlayer());
        host.logout("Bob");
    }
}
