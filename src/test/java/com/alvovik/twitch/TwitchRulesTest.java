package com.alvovik.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvovik.TestRuns;
import com.alvovik.data.AlvovikData;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.RunLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import host.twitch.TwitchStandIn;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules the Twitch jobs rest on: device codes, token refresh, events to triggers, unlink and revocation. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TwitchRulesTest {
    private static final String CLIENT = "rules-client";
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Host host;
    private TwitchStandIn twitch;

    @BeforeAll
    void start() throws Exception {
        host = new Host(TestRuns.folder("twitch-rules"), out::add);
        twitch = host.twitch(CLIENT).pollInterval(1);
        host.start();
    }

    @AfterAll
    void stop() {
        host.stop();
        twitch.close();
    }

    private void await(String text) {
        // Passes as soon as any printed line contains the text, within 20 ticks.
        assertTrue(host.tickUntil(() -> out.stream().anyMatch(l -> l.contains(text)), 20), "never printed \"" + text + "\": " + out);
    }

    private int subscriptions(String userId) {
        return twitch.sessionsOf(userId).stream().mapToInt(s -> twitch.subscriptions(s).size()).sum();
    }

    /** /twitch link, the streamer authorises the code shown, and the link's subscriptions are made. */
    private void link(String name) {
        host.as(name);
        host.command("/twitch link");
        // The first pending code is taken as this player's, so only one link attempt should be
        // pending at a time.
        assertTrue(host.tickUntil(() -> !twitch.pendingUserCodes().isEmpty(), 20));
        assertTrue(twitch.authorise(twitch.pendingUserCodes().get(0), Host.twitchUserId(name), name, name));
        await("[" + name + "] Linked to Twitch as " + name.toLowerCase());
        // Ten subscriptions show the link's event sessions are set up.
        assertTrue(host.tickUntil(() -> subscriptions(Host.twitchUserId(name)) == 10, 20));
    }

    /** The device flow of TwitchAuth itself, for a grant no player holds. */
    private TwitchLink grant(String userId, String login) throws Exception {
        TwitchAuth.DeviceCode code = TwitchAuth.start(CLIENT).get(10, TimeUnit.SECONDS);
        assertTrue(twitch.authorise(code.userCode(), userId, login, login));
        CompletableFuture<TwitchLink> link = new CompletableFuture<>();
        // poll reports success or a reason string through callbacks; the future turns either one
        // into a value or an exception for get.
        TwitchAuth.poll(CLIENT, code, link::complete, why -> link.completeExceptionally(new IllegalStateException(why)));
        return link.get(15, TimeUnit.SECONDS);
    }

    private static TwitchLink await(CompletableFuture<TwitchLink> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aLiveTokenIsKeptAnExpiredOrExpiringOneRefreshedAndASpentRefreshRefused() throws Exception {
        TwitchLink link = grant("700000001", "ann");
        assertEquals("700000001", link.userId());
        // A token that still works comes back as the same link, with no refresh.
        assertEquals(link, await(TwitchAuth.fresh(CLIENT, link)));
        assertEquals(List.of(link.accessToken()), twitch.liveTokens("700000001"));

        assertTrue(twitch.expireToken(link.accessToken()));
        TwitchLink refreshed = await(TwitchAuth.fresh(CLIENT, link));
        // Refreshing replaces both tokens, and only the new access token stays live.
        assertNotEquals(link.accessToken(), refreshed.accessToken());
        assertNotEquals(link.refreshToken(), refreshed.refreshToken());
        assertEquals(List.of(refreshed.accessToken()), twitch.liveTokens("700000001"));

        // Within five minutes of its expiry a token is refreshed without asking whether it still works.
        TwitchLink expiring = refreshed.withTokens(refreshed.accessToken(), refreshed.refreshToken(), System.currentTimeMillis() + 60_000);
        assertNotEquals(refreshed.accessToken(), await(TwitchAuth.fresh(CLIENT, expiring)).accessToken());
        // The refresh token just used is spent: Twitch refuses it, which resolves to null, not a failure.
        assertNull(await(TwitchAuth.refresh(CLIENT, refreshed)));
    }

    @Test
    void aCodeNeverAuthorisedExpiresAndARefusedOneFails() {
        out.clear();
        host.login("Kim", 0);
        // A 2-second lifetime lets the code expire while the host ticks; it is set back to 1800 so
        // later links are unaffected.
        twitch.deviceCodeLifetime(2);
        host.command("/twitch link");
        await("[Kim] The code expired. Run /twitch link to try again.");
        twitch.deviceCodeLifetime(1800);
        host.command("/twitch link");
        assertTrue(host.tickUntil(() -> !twitch.pendingUserCodes().isEmpty(), 20));
        assertTrue(twitch.deny(twitch.pendingUserCodes().get(0)));
        await("[Kim] The Twitch link failed: access_denied");
        // The expired and denied attempts leave nothing behind that would block a new /twitch
        // link.
        assertFalse(out.stream().anyMatch(l -> l.contains("already in progress")), out.toString());
        // Neither attempt stored a Twitch link on Kim's profile.
        assertNull(AlvovikData.get(host.server()).profile(host.player().getUUID()).twitch);
    }

    private static JsonObject json(String text) {
        // The payloads use unquoted keys and single quotes, which Gson's lenient JsonParser
        // accepts.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static long newest() {
        List<RunLog.Entry> entries = GraphEngine.log().entries();
        // Entries are newest first, so the first entry's id marks the latest run; -1 stands for an
        // empty log.
        return entries.isEmpty() ? -1 : entries.get(0).id;
    }

    private void assertFires(ServerPlayer p, String type, String event, String trigger, double amount, Map<String, String> fields) {
        // A run counts as fired only if its id is newer than the latest one before the call.
        long before = newest();
        TwitchManager.handle(host.server(), p.getUUID(), type, json(event));
        RunLog.Entry run = GraphEngine.log().entries().get(0);
        assertTrue(run.id > before, type + " fired nothing");
        assertEquals(trigger, run.trigger);
        assertEquals(p.getUUID(), run.playerId);
        assertEquals(amount, run.amount);
        fields.forEach((k, v) -> assertEquals(v, run.fields.get(k), type + " " + k));
    }

    @Test
    void eventsBecomeTriggersWithTheirFields() {
        ServerPlayer lee = host.login("Lee", 0);
        long before = newest();
        // A gifted sub comes again as the gift event; unknown types and players who are not online fire nothing.
        TwitchManager.handle(host.server(), lee.getUUID(), "channel.subscribe", json("{user_name:'Gia',tier:'1000',is_gift:true}"));
        TwitchManager.handle(host.server(), lee.getUUID(), "channel.ban", json("{user_name:'Gia'}"));
        TwitchManager.handle(host.server(), UUID.randomUUID(), "channel.follow", json("{user_name:'Gia'}"));
        // None of the three calls added a run.
        assertEquals(before, newest());

        // Tier '3000' is reported as "3", and the 7 cumulative months become the amount.
        assertFires(lee, "channel.subscription.message", "{user_name:'Gia',tier:'3000',cumulative_months:7,message:{text:'seven!'}}",
                "twitch_sub", 7, Map.of("user", "Gia", "tier", "3", "months", "7", "message", "seven!"));
        // An anonymous cheer reports the user as "Anonymous"; the bits are the amount.
        assertFires(lee, "channel.cheer", "{is_anonymous:true,user_name:'Hid',bits:300,message:'boo'}",
                "twitch_cheer", 300, Map.of("user", "Anonymous", "bits", "300", "message", "boo"));
        // A raid's user is the raiding broadcaster, and its viewer count is the amount.
        assertFires(lee, "channel.raid", "{from_broadcaster_user_name:'Eve',to_broadcaster_user_name:'lee',viewers:12}",
                "twitch_raid", 12, Map.of("user", "Eve", "viewers", "12"));
        // The message is trimmed, args hold what follows the command word, the role is moderator
        // rather than subscriber, and the amount is 1.
        assertFires(lee, "channel.chat.message", "{chatter_user_name:'Mo',message:{text:' !hello  big world '},"
                        + "badges:[{set_id:'subscriber'},{set_id:'moderator'}]}",
                "twitch_chat", 1, Map.of("user", "Mo", "message", "!hello  big world", "args", "big world", "role", "moderator"));
    }

    @Test
    void unlinkAndRevocationsEndTheLink() {
        out.clear();
        ServerPlayer sam = host.login("Sam", 0);
        String id = Host.twitchUserId("Sam");
        host.command("/twitch unlink");
        // Unlinking with no link only prints a hint.
        assertTrue(out.contains("[Sam] You haven't linked a Twitch account. Use /twitch link."), out.toString());

        // The streamer disconnects the app on the site while playing.
        link("Sam");
        twitch.revokeAuthorization(id);
        // Revocation while online is noticed without any command, and the status then shows the
        // login expired and events not connected.
        await("[Sam] Your Twitch link stopped working (authorization_revoked). [Link again]");
        host.command("/twitch status");
        assertTrue(out.contains("[Sam] Twitch: twitch.tv/sam · Login: expired · Events: not connected · Stream: offline · Effects: on"), out.toString());

        // A link that no longer works may be made again; then revoked while away, it is refused on return.
        link("Sam");
        host.logout("Sam");
        twitch.revokeAuthorization(id);
        out.clear();
        // On login the stored link is checked, marked invalid and given no sessions.
        sam = host.login("Sam", 0);
        await("[Sam] Your Twitch link stopped working (");
        assertFalse(AlvovikData.get(host.server()).profile(sam.getUUID()).twitch.valid());
        assertTrue(twitch.sessionsOf(id).isEmpty());

        host.command("/twitch unlink");
        assertTrue(out.contains("[Sam] Twitch account unlinked."), out.toString());
        // Unlinking clears the stored link even when it no longer works.
        assertNull(AlvovikData.get(host.server()).profile(sam.getUUID()).twitch);
    }
}
