/*
 * Tests the encounter rules: reading `encounters.json`, choosing a type by weight, spawning and
 * boosting mobs, expiry by time, removing leftovers on restart, traveler hand-ins, stranger
 * contracts and merchant pricing. The admin workflow is reproduced by writing the settings file
 * into the run folder and running the reload command. A small graph file lets a random encounter
 * be started through `GraphEngine.test`. After each test every active quest is abandoned, any
 * contract offer is declined and the bundled settings are restored, so each test starts with no
 * encounter.
 */
package com.alvovik.encounter;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.AlvovikConfig;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.GraphStore;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules encounters rest on: settings, the weighted choice, spawning, expiry, leftovers, hand-ins and contracts. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EncounterRulesTest {
    private final List<String> out = new ArrayList<>();
    /**
     * The run folder, kept so tests can rewrite the config files the server reloads.
     */
    private Path run;
    private Host host;
    /**
     * Replaced after a restart, because the old player object no longer belongs to the running
     * server.
     */
    private ServerPlayer dev;

    @BeforeAll
    void start() throws Exception {
        run = TestRuns.folder("encounter-rules");
        host = new Host(run, out::add);
        host.start();
        dev = host.login("Dev", 4);
        // A graph an admin can test-run: a random encounter for whoever runs it.
        Files.writeString(run.resolve("config/alvovik/graphs/pick.json"), """
                {"id": "pick", "name": "Pick", "enabled": true,
                 "nodes": [{"id": "t", "type": "test", "x": 0, "y": 0, "props": {}},
                           {"id": "s", "type": "start_encounter", "x": 100, "y": 0, "props": {"encounter": "random"}}],
                 "wires": [{"from": "t", "output": "out", "to": "s"}]}""");
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    /** Each test ends with its encounters gone and the default settings back. */
    @AfterEach
    void clear() throws Exception {
        host.as("Dev");
        // Iterates a copy because abandoning removes entries from the active list.
        for (Quest q : List.copyOf(QuestManager.profile(dev).active)) QuestManager.abandon(dev, q.id);
        EncounterManager.declineContract(dev);
        settings("{}");
        out.clear();
    }

    /** The admin edits encounters.json and reloads; "{}" brings back the bundled file. */
    private void settings(String json) throws Exception {
        Path file = run.resolve("config/alvovik/encounters.json");
        // Restores by copying the bundled resource file over the edited one, not by writing an
        // empty object, so all defaults come back.
        if (json.equals("{}")) Files.copy(getClass().getResourceAsStream("/alvovik_defaults/encounters.json"), file,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        else Files.writeString(file, json);
        // Writing the file alone changes nothing until this reload runs.
        host.command("/alvovik admin reload");
    }

    private List<Quest> encounters(ServerPlayer p) {
        // Only quests started by encounters; contract and ordinary quests are left out.
        return QuestManager.profile(p).active.stream().filter(q -> q.source == QuestSource.ENCOUNTER).toList();
    }

    @Test
    void settingsAreReadLeniently() {
        // A negative weight becomes 0 and a type left out also gets 0. An empty mob list for a
        // dimension falls back to "default". Offers and requests that lack a target item are
        // dropped, while a bread offer with count 0 and price −3 is kept, set to 1 and 1.
        EncounterSettings s = EncounterSettings.parse(JsonParser.parseString("""
                {"weights": {"ambush": -5, "elite": 7},
                 "ambush": {"mobs": {"default": ["minecraft:zombie"], "minecraft:the_nether": []}, "count": [4, 2]},
                 "merchant": {"offers": [{"sells": "minecraft:bread", "count": 0, "price": -3}, {"buys": "minecraft:bone"}, {"price": 5}]},
                 "lost_traveler": {"requests": [{"target": "minecraft:apple", "amount": [2, 3]}, {"amount": [1, 1]}]}}""").getAsJsonObject());
        assertEquals(List.of(0, 7, 0), List.of(s.weights.get(EncounterType.AMBUSH), s.weights.get(EncounterType.ELITE),
                s.weights.get(EncounterType.TREASURE)));
        assertEquals(List.of("minecraft:zombie"), s.mobsFor(s.ambushMobs, "minecraft:the_nether"));
        assertTrue(s.mobsFor(s.eliteMobs, "minecraft:overworld").isEmpty());
        // A count range given high-to-low is kept as written.
        assertEquals(List.of(4, 2), List.of(s.ambushCount[0], s.ambushCount[1]));
        assertEquals(List.of(new EncounterSettings.MerchantEntry("minecraft:bread", 1, 1, 3, true, 10),
                new EncounterSettings.MerchantEntry("minecraft:bone", 1, 10, 3, false, 10)), s.merchantOffers);
        assertEquals(1, s.travelerRequests.size());
        assertEquals(List.of(2, 3), List.of(s.travelerRequests.get(0).min(), s.travelerRequests.get(0).max()));
    }

    @Test
    void randomEncountersFollowTheWeightsAndTheSwitch() throws Exception {
        // With treasure the only weight above zero, every run starts a treasure encounter, and the
        // null result means no error.
        settings("{\"weights\": {\"treasure\": 5, \"ambush\": 0}}");
        for (int i = 0; i < 3; i++) assertNull(GraphEngine.test(dev, GraphStore.get("pick"), null, Map.of(), 1, false));
        assertEquals(3, encounters(dev).size());
        assertTrue(encounters(dev).stream().allMatch(q -> q.titleKey.equals("alvovik.encounter.treasure.title")));

        settings("{\"weights\": {\"ambush\": 0}}");
        GraphEngine.test(dev, GraphStore.get("pick"), null, Map.of(), 1, false);
        // With all weights zero, the graph node reports an error in the log instead of starting
        // anything.
        assertEquals("s: no encounter type has a weight above 0", GraphEngine.log().entries().get(0).error);
        settings("{}");
        AlvovikConfig.ENCOUNTERS_ENABLED.set(false);
        // The switch is a shared config value, so `finally` turns it back on even when the
        // assertion fails.
        try {
            GraphEngine.test(dev, GraphStore.get("pick"), null, Map.of(), 1, false);
            assertEquals("s: encounters are switched off", GraphEngine.log().entries().get(0).error);
        } finally {
            AlvovikConfig.ENCOUNTERS_ENABLED.set(true);
        }
        // Neither failing run added an encounter to the three from before.
        assertEquals(3, encounters(dev).size());
    }

    @Test
    void mobEncountersNeedRealMobsAndLeaveNothingWhenTheyCannotStart() throws Exception {
        settings("""
                {"ambush": {"mobs": {"default": ["minecraft:zombie"]}, "count": [1, 1]},
                 "elite": {"mobs": {"default": ["minecraft:item", "alvovik:no_such_mob"]}}}""");
        // Takes a count of living entities first, so the check below shows that nothing spawned
        // was left behind.
        int entities = count(dev);
        host.command("/alvovik admin encounter Dev ambush");
        host.command("/alvovik admin encounter Dev elite");
        // Elite lists only an item entity and an unknown id, neither of them a real mob.
        assertEquals(2, out.stream().filter(l -> l.equals("[Dev] No encounter could start")).count(), out.toString());
        assertEquals(entities, count(dev), "the lone ambusher is taken away again");
        // The owner map must not keep Dev either, or a failed start would still count as a running
        // encounter.
        assertTrue(encounters(dev).isEmpty() && !EncounterManager.owners(host.server()).containsValue(dev.getUUID()));
    }

    private static int count(ServerPlayer p) {
        int n = 0;
        for (Entity e : p.serverLevel().getAllEntities()) if (e.isAlive()) n++;
        return n;
    }

    @Test
    void eliteIsBoostedToItsSettings() throws Exception {
        // A zombie's 20 health × 2.5 gives 50, set as both maximum and current health.
        settings("""
                {"elite": {"mobs": {"default": ["minecraft:zombie"]}, "health_multiplier": 2.5, "coins": [90, 90]}}""");
        host.command("/alvovik admin encounter Dev elite");
        Quest q = encounters(dev).get(0);
        Mob elite = (Mob) dev.serverLevel().getEntity(q.encounterEntities.get(0));
        assertEquals(50.0F, elite.getMaxHealth());
        assertEquals(50.0F, elite.getHealth());
        assertTrue(elite.hasGlowingTag() && elite.getCustomName().getString().startsWith("Elite "));
        assertEquals(QuestTier.HARD, q.tier);
        // The 90-coin setting is scaled by the configured reward multiplier and rounded.
        assertEquals(Math.round(90 * AlvovikConfig.REWARD_MULTIPLIER.get()), q.reward.coins);
    }

    @Test
    void encounterQuestsRunOutAndTheirLeftoversStayOut() throws Exception {
        settings("""
                {"ambush": {"mobs": {"default": ["minecraft:skeleton"]}, "count": [2, 2], "time_limit_seconds": 1}}""");
        host.command("/alvovik admin encounter Dev ambush");
        List<java.util.UUID> mobs = List.copyOf(encounters(dev).get(0).encounterEntities);
        host.tick(40);
        assertTrue(printed(out, "[Dev] Time's up: Ambush! failed."), out.toString());
        // Failing the quest also removes both of its mobs from the world.
        assertTrue(encounters(dev).isEmpty() && mobs.stream().allMatch(id -> dev.serverLevel().getEntity(id) == null));

        // Saved entities whose encounter is gone stay out on the next start; a live traveler comes back.
        host.spawn("minecraft:zombie", dev.position().add(3, 0, 0),
                TagParser.parseTag("{Tags:[\"alvovik_encounter\",\"alvovik_enc_gone\"]}"));
        settings("{}");
        host.command("/alvovik admin encounter Dev lost_traveler");
        java.util.UUID traveler = encounters(dev).get(0).encounterEntities.get(0);
        host.stop();
        // A full restart reloads saved entities, so the leftover must be removed on load while the
        // live traveler stays.
        host.start();
        dev = host.login("Dev", 4);
        int zombies = 0;
        for (Entity e : dev.serverLevel().getAllEntities()) if (e.getTags().contains("alvovik_enc_gone")) zombies++;
        assertEquals(0, zombies);
        assertTrue(dev.serverLevel().getEntity(traveler) != null);
        // An entity tagged only as an encounter entity, with no quest behind it, counts as a
        // leftover.
        assertTrue(EncounterManager.isLeftover(host.server(), host.spawn("minecraft:villager", dev.position(),
                TagParser.parseTag("{Tags:[\"alvovik_encounter\"]}"))));
    }

    @Test
    void aTravelerTakesExactlyWhatItAskedFromItsOwnerOnly() throws Exception {
        settings("""
                {"lost_traveler": {"requests": [{"target": "minecraft:apple", "amount": [3, 3], "coins_each": 2}]}}""");
        host.command("/alvovik admin encounter Dev lost_traveler");
        Quest q = encounters(dev).get(0);
        Entity traveler = dev.serverLevel().getEntity(q.encounterEntities.get(0));
        host.login("Other", 0);
        // Another player standing next to the traveler cannot hand in.
        host.teleport(traveler.getX() + 1, traveler.getY(), traveler.getZ(), null);
        host.interact(traveler);
        assertTrue(printed(out, "[Other] (action bar) This traveler is waiting for someone else."), out.toString());
        host.logout("Other");

        host.as("Dev");
        dev.getInventory().clearContent();
        host.teleport(traveler.getX() + 1, traveler.getY(), traveler.getZ(), null);
        host.give("minecraft:apple", 2);
        host.interact(traveler);
        // The reply uses the raw translation key of the item.
        assertTrue(printed(out, "[Dev] (action bar) I need 3 item.minecraft.apple. You have 2."), out.toString());
        host.give("minecraft:apple", 5);
        // Seven apples are carried but only the 3 asked for are taken, leaving 4; the reward is 3
        // × 2 coins = 6.
        host.interact(traveler);
        assertTrue(q.completed && !traveler.isAlive());
        assertEquals(4, dev.getInventory().countItem(BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("minecraft:apple"))));
        assertEquals(6, q.reward.coins);
    }

    @Test
    void aContractWaitsForAFreeSlotButNotForever() throws Exception {
        // Three easy quests fill all three slots.
        for (int i = 0; i < 3; i++) host.command("/alvovik admin quest Dev kill_mob easy");
        host.command("/alvovik admin encounter Dev stranger");
        // With every slot full the acceptance is refused and the offer stays open.
        host.command("/alvovik contract accept");
        assertTrue(printed(out, "[Dev] Your 3 quest slots are all full."), out.toString());
        QuestManager.abandon(dev, QuestManager.profile(dev).active.get(0).id);
        host.command("/alvovik contract accept");
        // Accepting starts one contract quest and ends the stranger encounter.
        assertEquals(1, QuestManager.profile(dev).active.stream().filter(q -> q.source == QuestSource.CONTRACT).count());
        assertFalse(EncounterManager.hasEncounter(dev));

        // An offer time of 0 makes the deadline the moment of spawning.
        settings("{\"stranger\": {\"offer_seconds\": 0}}");
        host.command("/alvovik admin encounter Dev stranger");
        assertTrue(EncounterManager.hasEncounter(dev));
        // The short sleep moves the clock past the deadline, because the offer ends only once the
        // clock is past it.
        Thread.sleep(2); // the offer ends once the wall clock is past its deadline, not on it
        host.tick(20);
        assertTrue(printed(out, "[Dev] The stranger has gone."), out.toString());
        host.command("/alvovik contract accept");
        // Once the stranger has gone there is nothing to accept.
        assertTrue(printed(out, "[Dev] No contract is on offer."), out.toString());
    }

    @Test
    void merchantsPriceInTheSmallestCoinThatFitsAStackAndSkipBadOffers() throws Exception {
        // The expected stacks are the smallest coin whose count fits in 64, rounded up. 0 still
        // costs 1 copper, 65 becomes 7 silver, 641 becomes 7 gold, and the largest values stop at
        // 64 platinum.
        assertEquals(List.of("1 copper_coin", "64 copper_coin", "7 silver_coin", "64 silver_coin", "7 gold_coin", "64 platinum_coin"),
                java.util.stream.LongStream.of(0, 64, 65, 640, 641, 1_000_000_000L).mapToObj(EncounterManager::coinStack)
                        .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());

        settings("""
                {"merchant": {"offer_count": [5, 5], "offers": [{"sells": "minecraft:bread", "price": 12},
                  {"buys": "minecraft:bone", "count": 8, "price": 70}, {"sells": "minecraft:no_such_item"}]}}""");
        host.command("/alvovik admin encounter Dev merchant");
        var trader = (net.minecraft.world.entity.npc.AbstractVillager) host.entity("minecraft:wandering_trader");
        List<String> offers = trader.getOffers().stream().map(o -> o.getCostA().getCount() + " "
                + BuiltInRegistries.ITEM.getKey(o.getCostA().getItem()).getPath() + " -> " + o.getResult().getCount() + " "
                + BuiltInRegistries.ITEM.getKey(o.getResult().getItem()).getPath()).sorted().toList();
        // The bread costs 12 copper; buying 8 bone for 70 pays 7 silver.
        assertEquals(List.of("12 copper_coin -> 1 bread", "8 bone -> 7 silver_coin"), offers);
        // Removes the trader so that only one trader is present for later lookups.
        trader.discard();

        settings("{\"merchant\": {\"offers\": [{\"sells\": \"minecraft:no_such_item\"}]}}");
        host.command("/alvovik admin encounter Dev merchant");
        // With only invalid offers the merchant cannot start at all.
        assertTrue(printed(out, "[Dev] No encounter could start"), out.toString());
    }
}
