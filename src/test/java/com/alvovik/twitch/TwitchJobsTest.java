package com.alvovik.twitch;

import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import host.Host;
import host.twitch.TwitchStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** The Twitch link through the host driver and the Twitch stand-in: link, events, live tag, token refresh, admin simulation, unlink. */
class TwitchJobsTest {
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Host host;

    /** Ticks until the text is printed: Twitch answers on its own threads. */
    private void await(String text) {
        // Waits at most 20 ticks and then fails, reporting everything printed so far.
        assertTrue(host.tickUntil(() -> printed(out, text), 20), "never printed \"" + text + "\": " + out);
    }

    private static int subscriptions(TwitchStandIn twitch, String userId) {
        // Sums subscriptions over every session of the user; the checks below treat 10 as a fully
        // set-up link.
        return twitch.sessionsOf(userId).stream().mapToInt(s -> twitch.subscriptions(s).size()).sum();
    }

    private long count(String item) {
        // Keeps inventory lines that contain the item id between spaces, splits each on runs of
        // spaces and colons, and reads the second field as the count.
        return host.inventory().stream().filter(l -> l.contains(" " + item + " ")).mapToInt(l -> Integer.parseInt(l.trim().split("[: ]+")[1])).sum();
    }

    private static int named(ServerPlayer p, String name) {
        int n = 0;
        // Counts every entity in the player's level whose name matches exactly.
        for (Entity e : p.serverLevel().getAllEntities()) if (e.getName().getString().equals(name)) n++;
        return n;
    }

    @Test
    void linksReactsToStreamEventsRefreshesAndUnlinks() throws Exception {
        Path run = TestRuns.folder("twitch-jobs");
        host = new Host(run, out::add);
        TwitchStandIn twitch = host.twitch("jobs-client").pollInterval(1);
        try {
            host.start();
            ServerPlayer dev = host.login("Dev", 4);
            String id = Host.twitchUserId("Dev");

            host.command("/twitch link");
            await("and enter the code ");
            // Pulls the code out of the printed prompt by capturing the word after "enter the code
            // ".
            String code = out.stream().filter(l -> l.contains("enter the code ")).findFirst().orElseThrow()
                    .replaceAll(".*enter the code (\\w+) .*", "$1");
            assertEquals(List.of(code), twitch.pendingUserCodes());
            assertTrue(twitch.authorise(code, id, "dev", "Dev"));
            await("[Dev] Linked to Twitch as dev!");
            assertTrue(host.tickUntil(() -> subscriptions(twitch, id) == 10, 20), "subscribed: " + subscriptions(twitch, id));
            host.command("/twitch");
            assertTrue(printed(out, "Twitch: twitch.tv/dev · Login: valid · Events: connected · Stream: offline · Effects: on"), out.toString());

            twitch.goLive(id, "Building", "Minecraft", 5);
            await("[Dev] Dev is now live: twitch.tv/dev");
            assertEquals("LIVE Dev", dev.getTabListDisplayName().getString());
            host.command("/twitch live");
            assertTrue(printed(out, "[Dev]  Dev - twitch.tv/dev"), out.toString());

            twitch.follow(id, "Alice");
            twitch.subscribe(id, "Bob", 2, false);
            twitch.gift(id, "Carol", 1, 3);
            twitch.cheer(id, "Dave", 250, "go");
            twitch.raid(id, "Eve", 40);
            twitch.redeem(id, "Fay", "Hydrate", 100, "");
            twitch.chat(id, "Gus", "!hello there");
            for (String line : List.of("Thanks for the follow, Alice!", "(subtitle) Bob subscribed!", "Carol gifted 3 subs!",
                    "Dave cheered 250 bits!", "Eve is raiding with 40 viewers!", "Fay redeemed Hydrate!", "Gus says hello from Twitch!")) await(line);
            assertEquals(1, count("minecraft:golden_apple"));
            assertEquals(3, count("minecraft:diamond"));
            List<String> effects = dev.getActiveEffects().stream().map(e -> e.getEffect().getRegisteredName()).sorted().toList();
            assertEquals(List.of("minecraft:speed", "minecraft:strength"), effects);
            // The 250-bit cheer spawned two entities named after the cheerer.
            assertEquals(2, named(dev, "Dave"));

            host.command("/twitch effects off");
            twitch.cheer(id, "Dave", 500, "");
            await("Dave cheered 500 bits!");
            // With effects off, a new cheer still prints but spawns nothing, so the count stays at
            // 2.
            assertEquals(2, named(dev, "Dave"));

            // An expired token is refreshed when the player comes back, and Helix tells the stream is still live.
            String old = twitch.liveTokens(id).get(0);
            // Exactly one live token is expired.
            assertEquals(1, twitch.expireTokens(id));
            host.logout("Dev");
            out.clear();
            dev = host.login("Dev", 4);
            // On login the expired token is refreshed and the stream is found live again, so the
            // live line prints anew.
            await("[Dev] Dev is now live: twitch.tv/dev");
            assertTrue(host.tickUntil(() -> twitch.liveTokens(id).size() == 1 && subscriptions(twitch, id) == 10, 20), out.toString());
            // The single live token afterwards is a new one.
            assertNotEquals(old, twitch.liveTokens(id).get(0));

            host.command("/alvovik admin twitch test Dev twitch_offline");
            assertTrue(printed(out, "Your stream has ended. Thanks for streaming!") && printed(out, "[Dev] 1 graph runs started"), out.toString());
            // Ending the stream clears the LIVE tab name set earlier.
            assertNull(dev.getTabListDisplayName());
            host.command("/alvovik admin twitch chat Dev Zed !hello");
            assertTrue(printed(out, "Zed says hello from Twitch!"), out.toString());

            host.command("/twitch unlink");
            assertTrue(printed(out, "[Dev] Twitch account unlinked."), out.toString());
            // Unlinking revokes the tokens and closes the sessions; this is waited for because it
            // happens on Twitch's threads.
            assertTrue(host.tickUntil(() -> twitch.liveTokens(id).isEmpty() && twitch.sessions().isEmpty(), 20));
            host.stop();
        } finally {
            twitch.close();
        }
    }
}
