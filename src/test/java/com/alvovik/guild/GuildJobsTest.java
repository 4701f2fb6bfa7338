/*
 * Runs the guild features end to end on a live server through the Host driver, the way a player
 * meets them: a hall or a board stand appearing when a village's chunks load, the admin commands
 * that build both, and talking, banking, trading and buying leads from the four staff roles. A
 * per-class lifecycle lets one Host serve both tests. It starts once with Dev logged in, and every
 * line it prints goes into out for the printed checks. The second test stops and restarts the
 * host, then logs Dev back in, so the host is still running when stop is called.
 */
package com.alvovik.guild;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.data.AlvovikData;
import com.alvovik.economy.Coins;
import com.alvovik.event.VillageBoards;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.registry.ModBlocks;

import host.Host;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Village halls and stands and the guild staff as players meet them, through the host driver. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GuildJobsTest {
    /**
     * Every line the host prints, in order. Nothing here clears it, so a printed check can also
     * match a line left by an earlier test.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("guild-jobs"), out::add);
        host.start();
        // Dev logs in at level 4 so his admin commands are accepted. Bob later logs in at 0, and
        // his attempt is expected to build nothing.
        host.login("Dev", 4);
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    private ServerLevel level() {
        return host.server().overworld();
    }

    /**
     * Collects the guild NPCs inside a box of radius blocks around near, keyed by role. The
     * EnumMap holds one NPC per role, so a later NPC of the same role replaces an earlier one.
     * size() therefore counts roles, not NPCs: 4 means every role is present.
     */
    private Map<GuildRole, GuildNpc> staff(BlockPos near, int radius) {
        Map<GuildRole, GuildNpc> found = new EnumMap<>(GuildRole.class);
        for (GuildNpc npc : level().getEntitiesOfClass(GuildNpc.class, new AABB(near).inflate(radius))) found.put(npc.role(), npc);
        return found;
    }

    @Test
    void villagesGetAHallOrABoardStandAsTheirChunksLoadAndAdminsBuildBoth() {
        // One village the seeded choice gives a hall, one it gives a stand.
        int hallX = 0, standX = 0;
        // Walks village spots east from x 3000 in 300-block steps along chunk row z 0, stopping
        // once one spot gets a hall and another gets a stand. x >> 4 turns a block x into a chunk
        // x, e.g. 3300 >> 4 = 206. The ternaries keep the first spot found of each kind.
        for (int x = 3000; hallX == 0 || standX == 0; x += 300) {
            if (VillageBoards.wantsGuild(level(), ChunkPos.asLong(x >> 4, 0))) hallX = hallX == 0 ? x : hallX;
            else standX = standX == 0 ? x : standX;
        }
        host.teleport(hallX, 64, -100, null);
        host.structure("village_plains", hallX, 8, 32);
        host.teleport(standX, 64, -100, null);
        host.structure("village_desert", standX, 8, 32);
        // 41 ticks are one more than the 40 that make two seconds, so at least one village tick
        // has run since the structures went down.
        host.tick(41); // the waiting hall goes up on the village tick, every two seconds

        BlockPos hallVillage = new BlockPos(hallX, 64, 8);
        assertEquals(4, staff(hallVillage, 80).size(), "the hall's staff");
        // Board positions are saved as packed longs, and BlockPos::of unpacks each one.
        List<BlockPos> boards = AlvovikData.get(host.server()).questBoardPositions.stream().map(BlockPos::of).toList();
        assertTrue(boards.stream().anyMatch(b -> b.closerThan(hallVillage, 80) && level().getBlockState(b).is(ModBlocks.QUEST_BOARD.get())), boards.toString());
        BlockPos standVillage = new BlockPos(standX, 64, 8);
        // The stand's board is the first saved board within 16 blocks of the stand village.
        // orElseThrow fails the test if none was built.
        BlockPos stand = boards.stream().filter(b -> b.closerThan(standVillage, 16)).findFirst().orElseThrow();
        Direction facing = level().getBlockState(stand).getValue(HorizontalDirectionalBlock.FACING);
        // Dot product of the board's facing with the vector from the board to the village centre
        // at (standX, 8). It is positive only when the facing points toward the village. For a
        // board facing south at z -5 on the same x: 1 × (8 − (−5)) = 13.
        assertTrue(facing.getStepX() * (standX - stand.getX()) + facing.getStepZ() * (8 - stand.getZ()) > 0, "the stand faces the village");
        assertTrue(staff(standVillage, 80).isEmpty());

        // An admin builds them in front of himself; a player who is no op cannot.
        host.login("Bob", 0);
        // Bob, logged in at level 0, is the acting player when this runs.
        host.command("/alvovik admin guild stand");
        host.as("Dev");
        host.teleport(9000.5, 64, 0.5, null);
        // With Dev standing in block z 0, the stand built in front of him lands at z 3.
        host.look(0, 0); // facing south
        host.command("/alvovik admin guild stand");
        assertTrue(printed(out, "[Dev] Board stand built"), out.toString());
        assertTrue(level().getBlockState(new BlockPos(9000, 64, 3)).is(ModBlocks.QUEST_BOARD.get()));
        host.teleport(9100.5, 64, 0.5, null);
        host.command("/alvovik admin guild");
        assertTrue(printed(out, "[Dev] Guild hall built"), out.toString());
        // The staff of the hall built at x 9100 are searched for within 12 blocks of a point 10
        // blocks south of the builder.
        assertEquals(4, staff(new BlockPos(9100, 64, 10), 12).size());
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[Bob]") && line.contains("built")), out.toString());
    }

    @Test
    void guildStaffTalkOpenTheBoardAndBankTradeSellLeadsAndSurviveARestart() {
        host.teleport(20000.5, 64, 0.5, null);
        host.look(0, 0);
        host.command("/alvovik admin guild"); // the hall's door 4 blocks south, its middle 9
        host.teleport(20000.5, 64, 9.5, null);
        // Radius 8 around the hall's middle, where the player now stands.
        Map<GuildRole, GuildNpc> staff = staff(new BlockPos(20000, 64, 9), 8);
        assertEquals(4, staff.size());

        // Signing up with the guild master unlocks the reply that opens the quest board screen.
        host.interact(staff.get(GuildRole.GUILD_MASTER));
        assertTrue(host.screenText().contains("[button \"Sign me up\"]"), host.screenText());
        host.click("Sign me up");
        assertTrue(host.screenText().contains("Welcome to the guild!"), host.screenText());
        host.click("Any work for me?");
        assertTrue(host.screenText().startsWith("== QuestBoardScreen"), host.screenText());

        host.interact(staff.get(GuildRole.BANKER));
        host.click("Open my account");
        assertTrue(host.screenText().startsWith("== BankScreen"), host.screenText());

        var player = host.player();
        host.give("alvovik:copper_coin", 50);
        // The coin count taken after the gift is the baseline for the price checks below.
        long coins = Coins.count(player);
        host.interact(staff.get(GuildRole.QUARTERMASTER));
        host.click("Let's trade");
        host.click("-> 8 item.minecraft.bread"); // 20 coins (rank 0: no discount)
        // One use on the first offer means exactly one bread trade went through.
        assertEquals(1, ((MerchantMenu) host.minecraft().player.containerMenu).getOffers().get(0).getUses());
        host.click("iron_sword"); // 60 coins: too few, no trade
        host.press("escape"); // the unspent payment back in the inventory
        // Only the bread was bought: 8 loaves, no sword, and exactly 20 coins fewer than the
        // baseline.
        assertEquals(8, player.getInventory().countItem(Items.BREAD));
        assertEquals(0, player.getInventory().countItem(Items.IRON_SWORD));
        assertEquals(coins - 20, Coins.count(player));
        // Closing the menu also releases the quartermaster for the next trader.
        assertNull(staff.get(GuildRole.QUARTERMASTER).getTradingPlayer());

        // A lead to the biome an open quest needs, then none once the quest slots are full.
        host.command("/alvovik admin quest Dev explore_biome easy");
        var profile = QuestManager.profile(player);
        // The admin command appends the new quest, so the last active entry is the explore quest.
        Quest explore = profile.active.get(profile.active.size() - 1);
        host.biome("river", 19000, -1000, 21000, 1000); // no quest asks for a river, so the target lies only 200 blocks east
        // The quest's target biome is painted on a 60 by 60 patch from x 20200 to 20260, and the
        // lead must point into that patch.
        host.biome(explore.target, 20200, -30, 20260, 30);
        host.give("alvovik:gold_coin", 2);
        host.interact(staff.get(GuildRole.CARTOGRAPHER));
        host.click("Sell me a lead");
        assertTrue(host.screenText().contains("Here's"), host.screenText());
        Quest lead = profile.active.get(profile.active.size() - 1);
        assertTrue(lead.source == QuestSource.CARTOGRAPHER && lead.x >= 20200 && lead.x <= 20260, "a lead into the quest's biome");
        // The assertion counts the two gold coins as 200 added to the baseline. The count must end
        // below that total, so the lead took some coin.
        assertTrue(Coins.count(player) < coins - 20 + 200, "the lead is paid");
        while (QuestManager.usedSlots(profile) < QuestManager.slots(profile)) host.command("/alvovik admin quest Dev mine easy");
        host.interact(staff.get(GuildRole.CARTOGRAPHER));
        host.click("Sell me a lead");
        assertTrue(host.screenText().contains("Your quest slots are full"), host.screenText());

        // Staff keep their names and roles through a restart.
        Map<UUID, String> names = new java.util.HashMap<>();
        // Records each staff NPC's UUID with its role id and custom name before the restart.
        staff.values().forEach(npc -> names.put(npc.getUUID(), npc.role().id + " " + npc.getCustomName().getString()));
        // Stopping and starting the same host reloads the saved world, so the staff come back from
        // disk. Dev must log in again.
        host.stop();
        host.start();
        host.login("Dev", 4);
        Map<UUID, String> loaded = new java.util.HashMap<>();
        staff(new BlockPos(20000, 64, 9), 8).values().forEach(npc -> loaded.put(npc.getUUID(), npc.role().id + " " + npc.getCustomName().getString()));
        assertEquals(names, loaded);
        assertNotNull(host.player());
    }
}
