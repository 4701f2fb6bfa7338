// Stands in for Twitch's OAuth, Helix and EventSub endpoints, for local runs and tests.
package host.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A local Twitch for the mod's Twitch link to talk to: the OAuth device flow and token endpoints
 * under {@link #authUrl()}, Helix under {@link #apiUrl()} and the EventSub WebSocket at
 * {@link #eventsubUrl()}, all on 127.0.0.1. Every answer comes from what was asked and from what
 * the host driver set through the public methods here; ids, codes and tokens are random.
 *
 * <p>Point the mod at it by writing {@link #twitchJson(String)} to config/alvovik/twitch.json.
 * The driver plays the streamer on the site ({@link #authorise}), sets stream status, and makes
 * EventSub send notifications. A notification only reaches a session holding a subscription of its
 * type for that broadcaster.
 */
public final class TwitchStandIn implements AutoCloseable {

    static final SecureRandom RANDOM = new SecureRandom();
    /** How long an access token lasts, in seconds. */
    private static final int TOKEN_LIFETIME = 14400;
    /** keepalive_timeout_seconds for sessions that do not ask for one. */
    private static final int KEEPALIVE_SECONDS = 10;
    /** Seconds a new session may go without a subscription before it is closed with 4003. */
    private static final int UNUSED_TIMEOUT = 10;

    // ----- settings, all changeable while running -------------------------------------------

    private volatile int pollInterval = 5;
    private volatile int deviceCodeLifetime = 1800;

    // ----- state; guarded by this ---------------------------------------------------------------

    final Map<String, User> users = new HashMap<>();
    final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    final Map<String, AccessToken> accessTokens = new HashMap<>();
    final Map<String, Grant> refreshTokens = new HashMap<>();
    final List<Grant> grants = new ArrayList<>();
    /** Live streams by user id; a user without an entry is offline. */
    final Map<String, Stream> streams = new HashMap<>();
    private final Map<String, String> gameIds = new HashMap<>();
    private final Map<String, String> rewardIds = new HashMap<>();
    private final Map<String, Integer> giftTotals = new HashMap<>();
    /** Open EventSub sessions by id. */
    final Map<String, Session> sessions = new LinkedHashMap<>();

    // ----- the servers --------------------------------------------------------------------------

    private HttpServer http;
    private ExecutorService httpThreads;
    private EventSubServer ws;
    /**
     * One thread for timers and for the WebSocket callbacks, which are handed over here so the
     * WebSocket library's threads never wait on this object's lock.
     */
    final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(daemon("eventsub"));

    private TwitchStandIn() {}

    /** Starts on free ports. */
    public static TwitchStandIn start() throws IOException {
        return start(0, 0);
    }

    /** Starts with HTTP (OAuth and Helix) on {@code httpPort} and EventSub on {@code wsPort}; 0 picks a free one. */
    public static TwitchStandIn start(int httpPort, int wsPort) throws IOException {
        TwitchStandIn t = new TwitchStandIn();
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            t.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
            t.http.createContext("/", new HttpSide(t));
            t.httpThreads = Executors.newCachedThreadPool(daemon("twitch-http"));
            t.http.setExecutor(t.httpThreads);
            t.http.start();
            t.ws = new EventSubServer(t, new InetSocketAddress(local, wsPort));
            t.ws.start();
            t.ws.awaitStart();
        } catch (IOException | RuntimeException e) {
            t.close();
            throw e;
        }
        t.loop.scheduleAtFixedRate(t::keepalives, 200, 200, TimeUnit.MILLISECONDS);
        return t;
    }

    @Override
    public void close() {
        if (ws != null) {
            try {
                ws.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) http.stop(0);
        if (httpThreads != null) httpThreads.shutdownNow();
        loop.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The base for oauth2/device, token, validate and revoke: twitch.json's auth_url. */
    public String authUrl() {
        return "http://127.0.0.1:" + httpPort() + "/oauth2";
    }

    /** The base for helix/streams and helix/eventsub/subscriptions: twitch.json's api_url. */
    public String apiUrl() {
        return "http://127.0.0.1:" + httpPort() + "/helix";
    }

    /** The EventSub WebSocket: twitch.json's eventsub_url. */
    public String eventsubUrl() {
        return "ws://127.0.0.1:" + ws.getPort() + "/ws";
    }

    /** A twitch.json that turns the mod's Twitch link on with {@code clientId} and points it here. */
    public JsonObject twitchJson(String clientId) {
        JsonObject o = new JsonObject();
        o.addProperty("client_id", clientId);
        o.addProperty("auth_url", authUrl());
        o.addProperty("api_url", apiUrl());
        o.addProperty("eventsub_url", eventsubUrl());
        return o;
    }

    // ----- settings -----------------------------------------------------------------------------

    /** The device grant's poll interval, in seconds (Twitch: 5). */
    public TwitchStandIn pollInterval(int seconds) {
        pollInterval = Math.max(1, seconds);
        return this;
    }

    /** How long a device code lasts, in seconds (Twitch: 1800). */
    public TwitchStandIn deviceCodeLifetime(int seconds) {
        deviceCodeLifetime = seconds;
        return this;
    }

    int pollIntervalSetting() {
        return pollInterval;
    }

    int deviceCodeLifetimeSetting() {
        return deviceCodeLifetime;
    }

    // ----- the streamer on the site -------------------------------------------------------------

    /**
     * The streamer types {@code userCode} in on the activation page while logged in as this user and
     * grants. Returns false when the code is unknown, expired or already answered.
     */
    public synchronized boolean authorise(String userCode, String userId, String login, String displayName) {
        DeviceCode c = pendingCode(userCode);
        if (c == null) return false;
        c.user = user(userId, login, displayName);
        return true;
    }

    /** The streamer refuses the code instead. */
    public synchronized boolean deny(String userCode) {
        DeviceCode c = pendingCode(userCode);
        if (c == null) return false;
        c.denied = true;
        return true;
    }

    /** User codes handed out and still waiting for an answer. */
    public synchronized List<String> pendingUserCodes() {
        List<String> out = new ArrayList<>();
        for (DeviceCode c : deviceCodes.values()) {
            if (pendingCode(c.userCode) == c) out.add(c.userCode);
        }
        return out;
    }

    /**
     * The streamer disconnects the app on the site: every token of theirs stops working, and every
     * subscription made with them is revoked with {@code authorization_revoked}. Returns how many
     * revocation messages went out.
     */
    public synchronized int revokeAuthorization(String userId) {
        for (Grant g : grants) {
            if (g.user.id.equals(userId)) g.revoked = true;
        }
        int n = 0;
        for (Session s : new ArrayList<>(sessions.values())) {
            for (Subscription sub : new ArrayList<>(s.subs)) {
                if (sub.ownerId.equals(userId)) n += revokeOne(s, sub, "authorization_revoked");
            }
        }
        return n;
    }

    /** Makes one access token expired now; its refresh token still works. */
    public synchronized boolean expireToken(String accessToken) {
        AccessToken t = accessTokens.get(accessToken);
        if (t == null) return false;
        t.expiresAt = System.currentTimeMillis() - 1;
        return true;
    }

    /** Makes every access token of the user expired now; returns how many were still alive. */
    public synchronized int expireTokens(String userId) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (AccessToken t : accessTokens.values()) {
            if (t.grant.user.id.equals(userId) && t.alive(now)) {
                t.expiresAt = now - 1;
                n++;
            }
        }
        return n;
    }

    /** The user's access tokens that still work, newest last. */
    public synchronized List<String> liveTokens(String userId) {
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        for (AccessToken t : accessTokens.values()) {
            if (t.grant.user.id.equals(userId) && t.alive(now)) out.add(t.token);
        }
        return out;
    }

    // ----- streams ------------------------------------------------------------------------------

    /** Sets what helix/streams says about the user, without any EventSub message. */
    public synchronized void setStream(String userId, boolean live, String title, String gameName,
                                       int viewerCount, Instant startedAt) {
        if (!live) {
            streams.remove(userId);
            return;
        }
        Stream old = streams.get(userId);
        String gameId = gameName == null || gameName.isEmpty() ? ""
                : gameIds.computeIfAbsent(gameName, k -> numericId());
        streams.put(userId, new Stream(old != null ? old.id() : numericId(), userId, title,
                gameId, gameName == null ? "" : gameName, viewerCount,
                startedAt.truncatedTo(ChronoUnit.SECONDS)));
    }

    /** The user goes live now: helix/streams shows it and stream.online is sent. Returns deliveries. */
    public synchronized int goLive(String userId, String title, String gameName, int viewerCount) {
        setStream(userId, true, title, gameName, viewerCount, Instant.now());
        Stream s = streams.get(userId);
        JsonObject e = new JsonObject();
        e.addProperty("id", s.id());
        named(e, "broadcaster_user", known(userId));
        e.addProperty("type", "live");
        e.addProperty("started_at", s.startedAt().toString());
        return notify("stream.online", e);
    }

    /** The user's stream ends: helix/streams shows nothing and stream.offline is sent. Returns deliveries. */
    public synchronized int goOffline(String userId) {
        streams.remove(userId);
        JsonObject e = new JsonObject();
        named(e, "broadcaster_user", known(userId));
        return notify("stream.offline", e);
    }

    // ----- EventSub: sessions -------------------------------------------------------------------

    /** Ids of the open EventSub sessions. */
    public synchronized List<String> sessions() {
        return new ArrayList<>(sessions.keySet());
    }

    /** Open sessions holding a subscription made with this user's token. */
    public synchronized List<String> sessionsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.subs.stream().anyMatch(sub -> sub.ownerId.equals(userId))) out.add(s.id);
        }
        return out;
    }

    /** A session's subscriptions, as Helix lists them. */
    public synchronized List<JsonObject> subscriptions(String sessionId) {
        List<JsonObject> out = new ArrayList<>();
        Session s = sessions.get(sessionId);
        if (s != null) s.subs.forEach(sub -> out.add(sub.json(true)));
        return out;
    }

    // ----- EventSub: notifications --------------------------------------------------------------

    /**
     * Sends a notification of {@code type} with this event to every session holding a matching
     * subscription: the subscription's broadcaster_user_id, to_broadcaster_user_id,
     * from_broadcaster_user_id and reward_id, where it has them, must equal the event's. Returns
     * how many were sent.
     */
    public synchronized int notify(String type, JsonObject event) {
        int n = 0;
        for (Session s : sessions.values()) {
            for (Subscription sub : s.subs) {
                if (!sub.type.equals(type) || !matches(sub.condition, event)) continue;
                JsonObject payload = new JsonObject();
                payload.add("subscription", sub.json(false));
                payload.add("event", event.deepCopy());
                if (send(s, message("notification", sub, payload))) n++;
            }
        }
        return n;
    }

    /** channel.follow (v2). */
    public synchronized int follow(String broadcasterId, String userName) {
        JsonObject e = new JsonObject();
        named(e, "user", viewer(userName));
        named(e, "broadcaster_user", known(broadcasterId));
        e.addProperty("followed_at", now());
        return notify("channel.follow", e);
    }

    /** channel.subscribe; {@code tier} 1, 2 or 3. */
    public synchronized int subscribe(String broadcasterId, String userName, int tier, boolean isGift) {
        JsonObject e = new JsonObject();
        named(e, "user", viewer(userName));
        named(e, "broadcaster_user", known(broadcasterId));
        e.addProperty("tier", tier(tier));
        e.addProperty("is_gift", isGift);
        return notify("channel.subscribe", e);
    }

    /** channel.subscription.message: a resub shared in chat. */
    public synchronized int resubscribe(String broadcasterId, String userName, int tier,
                                        int cumulativeMonths, String message) {
        JsonObject e = new JsonObject();
        named(e, "user", viewer(userName));
        named(e, "broadcaster_user", known(broadcasterId));
        e.addProperty("tier", tier(tier));
        JsonObject m = new JsonObject();
        m.addProperty("text", message);
        m.add("emotes", new JsonArray());
        e.add("message", m);
        e.addProperty("cumulative_months", cumulativeMonths);
        e.add("streak_months", null);
        // These are fixed here: no streak and always one month. On Twitch both follow the viewer's
        // actual subscription.
        e.addProperty("duration_months", 1);
        return notify("channel.subscription.message", e);
    }

    /** channel.subscription.gift; a null {@code userName} gifts anonymously. */
    public synchronized int gift(String broadcasterId, String userName, int tier, int total) {
        JsonObject e = new JsonObject();
        named(e, "user", userName == null ? null : viewer(userName));
        named(e, "broadcaster_user", known(broadcasterId));
        e.addProperty("total", total);
        e.addProperty("tier", tier(tier));
        if (userName == null) {
            e.add("cumulative_total", null);
        } else {
            e.addProperty("cumulative_total", giftTotals.merge(broadcasterId + "/" + userName, total, Integer::sum));
        }
        e.addProperty("is_anonymous", userName == null);
        return notify("channel.subscription.gift", e);
    }

    /** channel.cheer; a null {@code userName} cheers anonymously. */
    public synchronized int cheer(String broadcasterId, String userName, int bits, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("is_anonymous", userName == null);
        named(e, "user", userName == null ? null : viewer(userName));
        named(e, "broadcaster_user", known(broadcasterId));
        e.addProperty("message", message);
        e.addProperty("bits", bits);
        return notify("channel.cheer", e);
    }

    /** channel.raid into the broadcaster's channel from {@code fromName}'s. */
    public synchronized int raid(String broadcasterId, String fromName, int viewers) {
        JsonObject e = new JsonObject();
        named(e, "from_broadcaster_user", viewer(fromName));
        named(e, "to_broadcaster_user", known(broadcasterId));
        e.addProperty("viewers", viewers);
        return notify("channel.raid", e);
    }

    /** channel.channel_points_custom_reward_redemption.add. */
    public synchronized int redeem(String broadcasterId, String userName, String rewardTitle,
                                   int cost, String userInput) {
        JsonObject e = new JsonObject();
        e.addProperty("id", UUID.randomUUID().toString());
        named(e, "broadcaster_user", known(broadcasterId));
        named(e, "user", viewer(userName));
        e.addProperty("user_input", userInput);
        e.addProperty("status", "unfulfilled");
        JsonObject reward = new JsonObject();
        reward.addProperty("id", rewardIds.computeIfAbsent(broadcasterId + "/" + rewardTitle,
                k -> UUID.randomUUID().toString()));
        reward.addProperty("title", rewardTitle);
        reward.addProperty("cost", cost);
        reward.addProperty("prompt", "");
        e.add("reward", reward);
        e.addProperty("redeemed_at", now());
        return notify("channel.channel_points_custom_reward_redemption.add", e);
    }

    /**
     * channel.chat.message from {@code userName}, with badge set ids such as broadcaster,
     * moderator, vip, subscriber.
     */
    public synchronized int chat(String broadcasterId, String userName, String text, String... badges) {
        JsonObject e = new JsonObject();
        named(e, "broadcaster_user", known(broadcasterId));
        named(e, "chatter_user", viewer(userName));
        e.addProperty("message_id", UUID.randomUUID().toString());
        JsonObject fragment = new JsonObject();
        fragment.addProperty("type", "text");
        fragment.addProperty("text", text);
        fragment.add("cheermote", null);
        fragment.add("emote", null);
        fragment.add("mention", null);
        JsonArray fragments = new JsonArray();
        fragments.add(fragment);
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.add("fragments", fragments);
        e.add("message", message);
        e.addProperty("color", "");
        JsonArray list = new JsonArray();
        for (String b : badges) {
            JsonObject badge = new JsonObject();
            badge.addProperty("set_id", b);
            badge.addProperty("id", b.equals("subscriber") ? "0" : "1");
            badge.addProperty("info", "");
            list.add(badge);
        }
        e.add("badges", list);
        e.addProperty("message_type", "text");
        e.add("cheer", null);
        e.add("reply", null);
        e.add("channel_points_custom_reward_id", null);
        return notify("channel.chat.message", e);
    }

    // ----- inside: users and codes --------------------------------------------------------------

    /** The user with this id, created or renamed to match. */
    synchronized User user(String id, String login, String displayName) {
        User u = users.computeIfAbsent(id, User::new);
        u.login = login.toLowerCase(Locale.ROOT);
        u.displayName = displayName == null || displayName.isEmpty() ? login : displayName;
        return u;
    }

    synchronized User userByLogin(String login) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    /** Someone in chat by name: a known user, or a new one with a random id. */
    private User viewer(String name) {
        User u = userByLogin(name.replace(" ", ""));
        if (u != null) return u;
        String id;
        do id = numericId(); while (users.containsKey(id));
        return user(id, name.replaceAll("[^A-Za-z0-9_]", ""), name);
    }

    /** A user by id; one never seen gets their id as login. */
    private User known(String id) {
        User u = users.get(id);
        return u != null ? u : new User(id, id, id);
    }

    private DeviceCode pendingCode(String userCode) {
        long now = System.currentTimeMillis();
        for (DeviceCode c : deviceCodes.values()) {
            if (c.userCode.equalsIgnoreCase(userCode.trim())
                    && now < c.expiresAt && c.user == null && !c.denied) return c;
        }
        return null;
    }

    // ----- inside: EventSub sessions ------------------------------------------------------------

    /** From the WebSocket thread: a socket opened. */
    void opened(WebSocket conn, Integer keepalive) {
        later(() -> {
            synchronized (this) {
                if (!conn.isOpen()) return;
                Session s = new Session(sessionId(), conn, keepalive != null ? keepalive : KEEPALIVE_SECONDS);
                conn.setAttachment(s);
                sessions.put(s.id, s);
                JsonObject session = new JsonObject();
                session.addProperty("id", s.id);
                session.addProperty("status", "connected");
                session.addProperty("connected_at", s.connectedAt.toString());
                session.addProperty("keepalive_timeout_seconds", s.keepalive);
                session.add("reconnect_url", null);
                session.add("recovery_url", null);
                JsonObject payload = new JsonObject();
                payload.add("session", session);
                send(s, message("session_welcome", null, payload));
                loop.schedule(() -> {
                    synchronized (this) {
                        if (s.subs.isEmpty() && sessions.get(s.id) == s) {
                            drop(s);
                            conn.close(4003, "Connection unused");
                        }
                    }
                }, UNUSED_TIMEOUT, TimeUnit.SECONDS);
            }
        });
    }

    /** From the WebSocket thread: a socket closed. Its subscriptions go. */
    void closed(WebSocket conn) {
        later(() -> {
            synchronized (this) {
                Session s = conn.getAttachment();
                if (s != null) drop(s);
            }
        });
    }

    /** Forgets a session that is closing, with its subscriptions. */
    private synchronized void drop(Session s) {
        sessions.remove(s.id, s);
        s.subs.clear();
    }

    private void later(Runnable r) {
        try {
            loop.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Stopped: nothing left to keep track of.
        }
    }

    private void keepalives() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Session s : sessions.values()) {
                if (now - s.lastSent >= Math.max(1000, s.keepalive * 1000L - 1000)) {
                    send(s, message("session_keepalive", null, new JsonObject()));
                }
            }
        }
    }

    private int revokeOne(Session s, Subscription sub, String status) {
        s.subs.remove(sub);
        JsonObject payload = new JsonObject();
        JsonObject json = sub.json(false);
        json.addProperty("status", status);
        payload.add("subscription", json);
        return send(s, message("revocation", sub, payload)) ? 1 : 0;
    }

    /** An EventSub message: metadata, with the subscription's type and version when there is one. */
    private static JsonObject message(String type, Subscription sub, JsonObject payload) {
        JsonObject meta = new JsonObject();
        meta.addProperty("message_id", UUID.randomUUID().toString());
        meta.addProperty("message_type", type);
        meta.addProperty("message_timestamp", now());
        if (sub != null) {
            meta.addProperty("subscription_type", sub.type);
            meta.addProperty("subscription_version", sub.version);
        }
        JsonObject msg = new JsonObject();
        msg.add("metadata", meta);
        msg.add("payload", payload);
        return msg;
    }

    private boolean send(Session s, JsonObject msg) {
        try {
            if (!s.conn.isOpen()) return false;
            s.conn.send(msg.toString());
            s.lastSent = System.currentTimeMillis();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final List<String> CHANNEL_KEYS = List.of(
            "broadcaster_user_id", "to_broadcaster_user_id", "from_broadcaster_user_id");

    /** Whether the event is for the channel (and reward) the condition names. */
    private static boolean matches(JsonObject condition, JsonObject event) {
        boolean any = false;
        for (String key : CHANNEL_KEYS) {
            if (!condition.has(key)) continue;
            any = true;
            if (!condition.get(key).getAsString().equals(string(event, key))) return false;
        }
        if (condition.has("reward_id") && event.get("reward") instanceof JsonObject r
                && !condition.get("reward_id").getAsString().equals(string(r, "id"))) return false;
        return any;
    }

    // ----- inside: small things -----------------------------------------------------------------

    /** Puts prefix_id, prefix_login and prefix_name, all null for nobody (an anonymous user). */
    private static void named(JsonObject o, String prefix, User u) {
        o.addProperty(prefix + "_id", u == null ? null : u.id);
        o.addProperty(prefix + "_login", u == null ? null : u.login);
        o.addProperty(prefix + "_name", u == null ? null : u.displayName);
    }

    private static String tier(int tier) {
        return Math.max(1, Math.min(3, tier)) + "000";
    }

    static String now() {
        return Instant.now().toString();
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    static String randomString(int length, String alphabet) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    /** An id in Twitch's style: digits, not starting with 0. */
    static String numericId() {
        return (1 + RANDOM.nextInt(9)) + randomString(8, "0123456789");
    }

    /** A token in Twitch's style: 30 lower-case letters and digits. */
    static String token() {
        return randomString(30, "abcdefghijklmnopqrstuvwxyz0123456789");
    }

    private static String sessionId() {
        byte[] b = new byte[21];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, "twitch-stand-in " + name);
            t.setDaemon(true);
            return t;
        };
    }

    // ----- the records kept ---------------------------------------------------------------------

    static final class User {
        final String id;
        String login;
        String displayName;

        User(String id) {
            this(id, id, id);
        }

        User(String id, String login, String displayName) {
            this.id = id;
            this.login = login;
            this.displayName = displayName;
        }
    }

    static final class DeviceCode {
        final String deviceCode = randomString(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        final String userCode = randomString(8, "ABCDEFGHJKLMNPQRSTUVWXYZ");
        final String clientId;
        final List<String> scopes;
        final long expiresAt;
        int interval;
        long lastPoll;
        User user;
        boolean denied;

        DeviceCode(String clientId, List<String> scopes, int lifetime, int interval) {
            this.clientId = clientId;
            this.scopes = scopes;
            this.expiresAt = System.currentTimeMillis() + lifetime * 1000L;
            this.interval = interval;
        }
    }

    /** One authorisation by one user for one client, and the tokens it has handed out. */
    static final class Grant {
        final String clientId;
        final User user;
        final List<String> scopes;
        String refreshToken;
        boolean revoked;

        Grant(String clientId, User user, List<String> scopes) {
            this.clientId = clientId;
            this.user = user;
            this.scopes = scopes;
        }
    }

    static final class AccessToken {
        final String token = token();
        final Grant grant;
        long expiresAt;
        boolean revoked;

        AccessToken(Grant grant, int lifetime) {
            this.grant = grant;
            this.expiresAt = System.currentTimeMillis() + lifetime * 1000L;
        }

        boolean alive(long now) {
            return !revoked && !grant.revoked && now < expiresAt;
        }
    }

    /** A new access token (and refresh token) for the grant. */
    synchronized AccessToken issue(Grant g) {
        if (g.refreshToken != null) refreshTokens.remove(g.refreshToken);
        g.refreshToken = randomString(50, "abcdefghijklmnopqrstuvwxyz0123456789");
        refreshTokens.put(g.refreshToken, g);
        AccessToken t = new AccessToken(g, TOKEN_LIFETIME);
        accessTokens.put(t.token, t);
        return t;
    }

    record Stream(String id, String userId, String title, String gameId, String gameName,
                  int viewers, Instant startedAt) {}

    static final class Session {
        final String id;
        final WebSocket conn;
        final int keepalive;
        final Instant connectedAt = Instant.now();
        final List<Subscription> subs = new ArrayList<>();
        volatile long lastSent = System.currentTimeMillis();

        Session(String id, WebSocket conn, int keepalive) {
            this.id = id;
            this.conn = conn;
            this.keepalive = keepalive;
        }
    }

    static final class Subscription {
        final String id = UUID.randomUUID().toString();
        final String type;
        final String version;
        final JsonObject condition;
        final String ownerId;
        final String clientId;
        final Instant createdAt = Instant.now();
        Session session;

        Subscription(String type, String version, JsonObject condition, String ownerId,
                     String clientId, Session session) {
            this.type = type;
            this.version = version;
            this.condition = condition;
            this.ownerId = ownerId;
            this.clientId = clientId;
            this.session = session;
        }

        /** As Helix shows it ({@code helix}), or as it rides in an EventSub message. */
        JsonObject json(boolean helix) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("status", "enabled");
            o.addProperty("type", type);
            o.addProperty("version", version);
            o.add("condition", condition.deepCopy());
            o.addProperty("created_at", createdAt.toString());
            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            transport.addProperty("session_id", session.id);
            if (helix) transport.addProperty("connected_at", session.connectedAt.toString());
            o.add("transport", transport);
            o.addProperty("cost", 0);
            return o;
        }
    }
}
