package com.alvovik.twitch;

import com.google.gson.JsonObject;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.util.Json;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * One player's end of EventSub: the WebSocket, the subscriptions hung off it, and the reconnect
 * logic that keeps it going.
 *
 * <p>Each player's events are separate subscriptions on a separate socket. Reconnects are timers
 * on the mod's own scheduler, and every event is handed to the listener.
 */
public final class TwitchConnection {

    /** Where events and trouble end up. */
    public interface Listener {
        void onEvent(UUID player, String type, JsonObject event);

        /** Our access to EventSub is gone for good (revoked, or the token cannot be refreshed). */
        void onRevoked(UUID player, String reason);

        /** Something went wrong that is worth reporting. */
        void onProblem(UUID player, String message);
    }

    /** A topic to subscribe to, and which condition it needs. */
    private record Sub(String type, String version, String conditionKey) {}

    /** What an active link is subscribed to. */
    private static final List<Sub> SUBS = List.of(
            new Sub("stream.online", "1", "broadcaster_user_id"),
            new Sub("stream.offline", "1", "broadcaster_user_id"),
            new Sub("channel.follow", "2", "follow"),
            new Sub("channel.subscribe", "1", "broadcaster_user_id"),
            new Sub("channel.subscription.message", "1", "broadcaster_user_id"),
            new Sub("channel.subscription.gift", "1", "broadcaster_user_id"),
            new Sub("channel.cheer", "1", "broadcaster_user_id"),
            new Sub("channel.raid", "1", "to_broadcaster_user_id"),
            new Sub("channel.channel_points_custom_reward_redemption.add", "1", "broadcaster_user_id"),
            // Chat messages in the broadcaster's own channel.
            new Sub("channel.chat.message", "1", "chat"));

    private static final int MAX_BACKOFF = 120;

    private final UUID player;
    private final String clientId;
    private final String userId;
    private final Supplier<CompletableFuture<String>> token;
    private final Listener listener;

    private volatile boolean closed;
    private volatile @Nullable WebSocket socket;
    /** The old socket, kept open while its replacement is being welcomed. */
    private volatile @Nullable WebSocket replacing;
    private volatile long lastMessage = System.currentTimeMillis();
    private volatile int keepaliveSeconds = 10;
    private volatile int backoff = 1;

    /**
     * Message ids already acted on, so a message delivered twice is handled once. Only the last 500
     * are kept.
     */
    private final Deque<String> recentIds = new ArrayDeque<>();
    private final Set<String> recentSet = new HashSet<>();

    private @Nullable ScheduledFuture<?> watchdog;

    public TwitchConnection(UUID player, String clientId, String userId,
                            Supplier<CompletableFuture<String>> token, Listener listener) {
        this.player = player;
        this.clientId = clientId;
        this.userId = userId;
        this.token = token;
        this.listener = listener;
    }

    /** Open the socket, and keep an eye on it forever after. */
    public void open() {
        connect(AlvovikJsonConfigs.twitch().eventsubUrl(), false);
        // The first check comes 15 s after opening so the welcome message has time to arrive;
        // after that it runs every 5 s.
        watchdog = TwitchAuth.EXECUTOR.scheduleAtFixedRate(this::checkAlive, 15, 5, TimeUnit.SECONDS);
    }

    public void close() {
        closed = true;
        if (watchdog != null) watchdog.cancel(false);
        WebSocket s = socket;
        // The socket is cleared after the close is sent, so the close handler sees closed=true and
        // does not reconnect.
        if (s != null) s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        socket = null;
    }

    public boolean isOpen() {
        return socket != null && !closed;
    }

    /** Open a socket to {@code url}; on failure, retry the base URL after a backoff. */
    private void connect(String url, boolean reconnecting) {
        if (closed) return;
        TwitchAuth.HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(URI.create(url), new Handler(reconnecting))
                .whenComplete((ws, err) -> {
                    if (err != null) {
                        com.alvovik.Alvovik.LOGGER.warn(
                                "[Alvovik] Twitch connection for {} failed: {}", userId, err.getMessage());
                        retry();
                    } else if (closed) {
                        // A socket built after close() is let go at once, so nothing arrives on it.
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
                    } else if (!reconnecting) {
                        socket = ws;
                    }
                });
    }

    private void retry() {
        if (closed) return;
        // The wait doubles on each failure up to MAX_BACKOFF: 1, 2, 4 and so on up to 64, then
        // 120, 120 seconds. A welcome resets it to 1.
        int wait = backoff;
        backoff = Math.min(MAX_BACKOFF, backoff * 2);
        // Clearing the socket stops the watchdog and the close and error handlers from reacting to
        // the socket being abandoned.
        socket = null;
        // Every retry goes to the base URL and starts a fresh session, which means subscribing
        // again.
        TwitchAuth.EXECUTOR.schedule(() -> connect(AlvovikJsonConfigs.twitch().eventsubUrl(), false), wait, TimeUnit.SECONDS);
    }

    /** A socket whose keepalives have stopped is a dead socket; abort it and start again. */
    private void checkAlive() {
        if (closed) return;
        WebSocket s = socket;
        if (s == null) return;
        // The allowance is 10 s beyond Twitch's keepalive timeout. With the default of 10 s, a
        // socket is declared dead after 20 s with no message of any kind.
        if (System.currentTimeMillis() - lastMessage > (keepaliveSeconds + 10) * 1000L) {
            com.alvovik.Alvovik.LOGGER.info(
                    "[Alvovik] Twitch connection for {} went quiet, reconnecting", userId);
            s.abort();
            retry();
        }
    }

    private synchronized boolean seen(String id) {
        // A message without an id is never treated as a duplicate and is not remembered.
        if (id.isEmpty()) return false;
        if (!recentSet.add(id)) return true;
        recentIds.addLast(id);
        while (recentIds.size() > 500) recentSet.remove(recentIds.removeFirst());
        return false;
    }

    /** One JSON message from Twitch. Malformed JSON is read as an empty message. */
    private void handle(WebSocket ws, boolean reconnecting, String text) {
        // Any message, including a duplicate or one that cannot be parsed, counts as a sign of
        // life for the watchdog.
        lastMessage = System.currentTimeMillis();
        JsonObject msg = TwitchAuth.parse(text);
        JsonObject meta = Json.obj(msg, "metadata");
        JsonObject payload = Json.obj(msg, "payload");

        if (seen(Json.str(meta, "message_id", ""))) return;

        switch (Json.str(meta, "message_type", "")) {
            case "session_welcome" -> {
                JsonObject session = Json.obj(payload, "session");
                // The timeout is floored at 10 s, so the watchdog window is never under 20 s.
                keepaliveSeconds = Math.max(10, Json.i(session, "keepalive_timeout_seconds", 10));
                backoff = 1;
                if (reconnecting) {
                    // The new socket is welcomed: only now is it safe to let the old one go.
                    WebSocket old = socket;
                    socket = ws;
                    if (old != null) old.sendClose(WebSocket.NORMAL_CLOSURE, "reconnected");
                } else {
                    socket = ws;
                    // Subscriptions belong to a session, so only a fresh session subscribes. A
                    // reconnect session inherits the old one's subscriptions.
                    subscribe(Json.str(session, "id", ""));
                }
            }
            case "session_reconnect" -> {
                // Twitch asks us to move before the current socket closes.
                String url = Json.str(Json.obj(payload, "session"), "reconnect_url", "");
                if (!url.isEmpty()) {
                    // The old socket is remembered so its coming close is recognised as the
                    // handoff and not treated as a drop.
                    replacing = ws;
                    connect(url, true);
                }
            }
            case "notification" -> {
                String type = Json.str(Json.obj(payload, "subscription"), "type", "");
                listener.onEvent(player, type, Json.obj(payload, "event"));
            }
            case "revocation" -> {
                JsonObject sub = Json.obj(payload, "subscription");
                String status = Json.str(sub, "status", "");
                // These two statuses mean the whole grant is gone. Any other revocation affects a
                // single topic and is only reported.
                if (status.equals("authorization_revoked") || status.equals("user_removed")) {
                    listener.onRevoked(player, status);
                } else {
                    listener.onProblem(player,
                            Json.str(sub, "type", "?") + " was revoked (" + status + ")");
                }
            }
            default -> {
                // session_keepalive and anything new we do not understand yet.
            }
        }
    }

    /**
     * Subscribe every topic over the new socket, with the player's own token. A topic Twitch
     * refuses is reported, not retried in a loop.
     */
    private void subscribe(String sessionId) {
        token.get().whenComplete((access, err) -> {
            if (err != null) {
                listener.onProblem(player, "couldn't refresh the Twitch token ("
                        + err.getMessage() + "), trying again");
                WebSocket s = socket;
                // The socket is aborted so retry opens a new session, and the subscription is
                // tried again with a new token.
                if (s != null) s.abort();
                retry();
                return;
            }
            // A null token means the refresh was refused, which is final, so there is no retry.
            if (access == null) {
                listener.onRevoked(player, "token refused");
                return;
            }
            // Each topic is sent as its own request, so one topic's refusal does not stop the
            // others.
            for (Sub sub : SUBS) subscribeOne(sessionId, access, sub, true);
        });
    }

    private void subscribeOne(String sessionId, String access, Sub sub, boolean retryOnAuth) {
        JsonObject condition = new JsonObject();
        switch (sub.conditionKey) {
            case "follow" -> {
                condition.addProperty("broadcaster_user_id", userId);
                // channel.follow v2 also needs a moderator; the broadcaster is their own.
                condition.addProperty("moderator_user_id", userId);
            }
            case "chat" -> {
                // Read the broadcaster's own chat as the broadcaster.
                condition.addProperty("broadcaster_user_id", userId);
                condition.addProperty("user_id", userId);
            }
            default -> condition.addProperty(sub.conditionKey, userId);
        }

        JsonObject transport = new JsonObject();
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", sessionId);

        JsonObject body = new JsonObject();
        body.addProperty("type", sub.type);
        body.addProperty("version", sub.version);
        body.add("condition", condition);
        body.add("transport", transport);

        HttpRequest req = HttpRequest.newBuilder(URI.create(AlvovikJsonConfigs.twitch().apiUrl() + "/eventsub/subscriptions"))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + access)
                .header("Client-Id", clientId)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        TwitchAuth.send(req).whenComplete((r, err) -> {
            if (err != null) {
                listener.onProblem(player, "couldn't subscribe to " + sub.type + ": " + err.getMessage());
            } else if (r.status() == 401 && retryOnAuth) {
                // The token may have just expired; get a fresh one and try once more.
                token.get().whenComplete((fresh, e2) -> {
                    // retryOnAuth is false on this second attempt, so a second 401 is reported,
                    // not retried.
                    if (fresh != null) subscribeOne(sessionId, fresh, sub, false);
                    else if (e2 == null) listener.onRevoked(player, "token refused");
                    else listener.onProblem(player, "couldn't subscribe to " + sub.type + ": " + e2.getMessage());
                });
            } else if (!r.ok() && r.status() != 409) {
                // 409: already subscribed, which is exactly where we want to be.
                listener.onProblem(player,
                        "couldn't subscribe to " + sub.type + ": " + r.message());
            }
        });
    }

    private final class Handler implements WebSocket.Listener {

        private final boolean reconnecting;
        /**
         * Twitch may split a message across several frames, so text is buffered until the last
         * frame arrives.
         */
        private final StringBuilder buffer = new StringBuilder();

        Handler(boolean reconnecting) {
            this.reconnecting = reconnecting;
        }

        @Override
        public java.util.concurrent.CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                try {
                    // A failure while handling one message is logged and must not stop delivery of
                    // the next.
                    handle(ws, reconnecting, text);
                } catch (RuntimeException e) {
                    com.alvovik.Alvovik.LOGGER.warn("[Alvovik] Bad Twitch message: {}", e.getMessage());
                }
            }
            // The next frame is requested even for a partial message; without this the socket
            // would stall.
            ws.request(1);
            return null;
        }

        @Override
        public java.util.concurrent.CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Matching by identity tells the old socket closing after a handoff apart from a real
            // drop.
            if (ws == replacing) {
                // The handoff landed: this is the old socket finishing its goodbye.
                replacing = null;
                return null;
            }
            // A close from a socket that is no longer current, or one that follows close(), is
            // ignored.
            if (ws == socket && !closed) {
                com.alvovik.Alvovik.LOGGER.info(
                        "[Alvovik] Twitch closed the connection for {} ({} {}), reconnecting",
                        userId, statusCode, reason);
                // For these two close codes the backoff is reset to 1 second, so the reconnect
                // happens right away.
                if (statusCode == 4004 || statusCode == 4007) backoff = 1;
                retry();
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (ws == socket && !closed) {
                com.alvovik.Alvovik.LOGGER.warn(
                        "[Alvovik] Twitch connection error for {}: {}", userId, error.getMessage());
                retry();
            }
        }
    }
}
