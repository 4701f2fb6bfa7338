package com.alvovik.twitch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvovik.util.Json;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The Twitch endpoints a mod talks to for itself, and the Device Code Grant flow: ask Twitch for a
 * code, show it, poll until the player has entered it on twitch.tv and authorised, exchange what
 * comes back for tokens, and from then on keep those tokens alive and able to revoke them.
 */
public final class TwitchAuth {

    private TwitchAuth() {}

    /** What Alvovik needs the player to grant. */
    public static final String SCOPES = "moderator:read:followers channel:read:subscriptions bits:read channel:read:redemptions user:read:chat";

    /** An OAuth endpoint under the auth_url base from twitch.json (id.twitch.tv/oauth2 by default). */
    private static String oauth(String endpoint) {
        return com.alvovik.data.AlvovikJsonConfigs.twitch().authUrl() + "/" + endpoint;
    }

    /** One client, shared. */
    static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** For the device-code poll and reconnect timers. Daemon, so it never keeps the process alive. */
    static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Alvovik Twitch");
        t.setDaemon(true);
        return t;
    });

    /**
     * A Twitch answer: the status, and the body parsed as JSON (an empty object when it isn't).
     */
    public record Reply(int status, JsonObject body) {

        public boolean ok() {
            return status >= 200 && status < 300;
        }

        public String message() {
            return Json.str(body, "message", "HTTP " + status);
        }
    }

    /** POST a form-encoded body. */
    static CompletableFuture<Reply> postForm(String url, Map<String, String> form) {
        java.util.StringJoiner body = new java.util.StringJoiner("&");
        // Both keys and values are URL-encoded as UTF-8, so spaces in the scope list become '+'.
        form.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8)
                + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return send(req);
    }

    /** Send a request and hand back what Twitch said. */
    static CompletableFuture<Reply> send(HttpRequest req) {
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> new Reply(r.statusCode(), parse(r.body())));
    }

    static JsonObject parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            // A non-object body, such as an array or a bare value, is also read as empty, so
            // callers can always look fields up.
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // An odd trailing argument has no value and is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The first answer in the flow: a code to show, and how long Twitch will wait. */
    public record DeviceCode(String deviceCode, String userCode, String verificationUri,
                             int interval, int expiresIn) {

    }

    /**
     * Step one: ask Twitch for a device code. The {@code user_code} is what the player types in, and
     * {@code device_code} is what the polling is done with.
     */
    public static CompletableFuture<DeviceCode> start(String clientId) {
        return postForm(oauth("device"), form("client_id", clientId, "scopes", SCOPES)).thenApply(r -> {
            if (!r.ok()) throw new IllegalStateException(r.message());
            return new DeviceCode(
                    Json.str(r.body(), "device_code", ""),
                    Json.str(r.body(), "user_code", ""),
                    Json.str(r.body(), "verification_uri", "https://www.twitch.tv/activate"),
                    Math.max(1, Json.i(r.body(), "interval", 5)),
                    Json.i(r.body(), "expires_in", 1800));
        });
    }

    /** Poll until the player has typed the code in and granted, or the code has expired. */
    public static void poll(String clientId, DeviceCode code,
                            Consumer<TwitchLink> done, Consumer<String> failed) {
        // Converts the seconds Twitch gave into a wall-clock deadline in milliseconds; the long
        // literal keeps the multiply from overflowing int. For example, 1800 s gives now +
        // 1,800,000 ms.
        long deadline = System.currentTimeMillis() + code.expiresIn() * 1000L;
        // The first request waits one full interval, because the player cannot have entered the
        // code yet.
        pollOnce(clientId, code, code.interval(), deadline, done, failed);
    }

    /**
     * Step two: poll the token endpoint every {@code interval} seconds. Twitch answers
     * {@code authorization_pending} until the player finishes, {@code slow_down} to ask us to be
     * less eager, and something final when the code expires or is refused; a failed request is
     * retried. The timer runs on the daemon executor, and the result goes to {@code done} or
     * {@code failed}.
     */
    private static void pollOnce(String clientId, DeviceCode code, int interval, long deadline,
                                 Consumer<TwitchLink> done, Consumer<String> failed) {
        EXECUTOR.schedule(() -> {
            // This check is the only thing that ends the loop when requests keep failing or
            // staying pending, because every retry below reschedules through here.
            if (System.currentTimeMillis() > deadline) {
                failed.accept("expired");
                return;
            }
            postForm(oauth("token"), form(
                    "client_id", clientId,
                    "scopes", SCOPES,
                    "device_code", code.deviceCode(),
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code"))
                .whenComplete((r, err) -> {
                    // A transport failure is retried at the same interval until the deadline, not
                    // reported.
                    if (err != null) {
                        pollOnce(clientId, code, interval, deadline, done, failed);
                        return;
                    }
                    // Any 2xx means the player granted, and the body holds the tokens.
                    if (r.ok()) {
                        finish(r.body(), done, failed);
                        return;
                    }
                    String msg = r.message();
                    // Twitch reports the pending and slow-down states in the message text, so they
                    // are matched by substring rather than by status.
                    if (msg.contains("authorization_pending")) {
                        pollOnce(clientId, code, interval, deadline, done, failed);
                    } else if (msg.contains("slow_down")) {
                        // The extra 5 seconds carries into every later poll, so repeated slow_down
                        // answers keep stretching the gap: 5, 10, 15 seconds and so on.
                        pollOnce(clientId, code, interval + 5, deadline, done, failed);
                    } else {
                        // Both wordings are folded into a single "expired" so callers can tell a
                        // stale code from a refusal.
                        failed.accept(msg.contains("invalid device code") || msg.contains("expired")
                                ? "expired" : msg);
                    }
                });
        }, interval, TimeUnit.SECONDS);
    }

    /** Turn the token exchange's answer into something to store, asking who this is at the same time. */
    private static void finish(JsonObject tokens, Consumer<TwitchLink> done,
                               Consumer<String> failed) {
        String access = Json.str(tokens, "access_token", "");
        String refresh = Json.str(tokens, "refresh_token", "");
        // The expiry is fixed before validation runs, so the validate round trip counts against
        // the token's lifetime rather than extending it. For example, expires_in 3600 gives now +
        // 3,600,000 ms.
        long expires = System.currentTimeMillis() + Json.i(tokens, "expires_in", 3600) * 1000L;
        java.util.StringJoiner scopes = new java.util.StringJoiner(" ");
        // Twitch returns the scopes as a JSON array, and they are stored space-separated in the
        // same form as SCOPES.
        Json.arr(tokens, "scope").forEach(e -> scopes.add(e.getAsString()));

        // Validation supplies the user id and login, which the token answer does not carry.
        validate(access).whenComplete((r, err) -> {
            if (err != null || !r.ok()) {
                failed.accept(err != null ? err.getMessage() : r.message());
                return;
            }
            String login = Json.str(r.body(), "login", "");
            done.accept(new TwitchLink(
                    Json.str(r.body(), "user_id", ""),
                    login, login,
                    access, refresh, expires, scopes.toString(), true));
        });
    }

    /** Ask Twitch who a token belongs to, and what it is good for. A 401 answer means it is dead. */
    public static CompletableFuture<Reply> validate(String accessToken) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(oauth("validate")))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "OAuth " + accessToken)
                .GET()
                .build();
        return send(req);
    }

    /**
     * Trade a refresh token for a fresh access token. The refresh token comes back too and is kept
     * in the new link.
     *
     * <p>A refusal (400 or 401) resolves to {@code null} rather than failing; any other error
     * status fails the future.
     */
    public static CompletableFuture<TwitchLink> refresh(String clientId, TwitchLink link) {
        return postForm(oauth("token"), form(
                "client_id", clientId,
                "grant_type", "refresh_token",
                "refresh_token", link.refreshToken()))
            .thenApply(r -> {
                // 400 and 401 mean the refresh token itself is refused. They resolve to null so
                // callers can treat this as revoked rather than as a transient error.
                if (r.status() == 400 || r.status() == 401) {
                    com.alvovik.Alvovik.LOGGER.warn(
                            "[Alvovik] Twitch wouldn't refresh the link for {}: {} {}",
                            link.login(), r.status(), r.message());
                    return null;
                }
                // Any other failure status fails the future, and callers treat that as worth
                // retrying.
                if (!r.ok()) throw new IllegalStateException(r.message());
                long expires = System.currentTimeMillis()
                        + Json.i(r.body(), "expires_in", 3600) * 1000L;
                return link.withTokens(
                        Json.str(r.body(), "access_token", link.accessToken()),
                        Json.str(r.body(), "refresh_token", link.refreshToken()),
                        expires);
            });
    }

    /**
     * Make sure a link's token is still usable, refreshing it when it has died. A token more than
     * five minutes from its expiry is validated; one closer to it is refreshed outright.
     */
    public static CompletableFuture<TwitchLink> fresh(String clientId, TwitchLink link) {
        // Five minutes is 300,000 ms. A token inside that margin is refreshed without a validate
        // call, which saves a request and avoids using a token about to lapse.
        if (link.expiresAt() > System.currentTimeMillis() + 5 * 60_000L) {
            // Only a 401 triggers a refresh. Any other validate answer, even an error, keeps the
            // link as it is.
            return validate(link.accessToken()).thenCompose(r -> r.status() == 401
                    ? refresh(clientId, link) : CompletableFuture.completedFuture(link));
        }
        return refresh(clientId, link);
    }

    /** Best effort: tell Twitch a token is over, and forget about it whether or not that lands. */
    public static void revoke(String clientId, String token) {
        // Only transport errors are logged; an error status from Twitch is ignored.
        postForm(oauth("revoke"), form("client_id", clientId, "token", token))
                .whenComplete((r, err) -> {
                    if (err != null) {
                        com.alvovik.Alvovik.LOGGER.warn(
                                "[Alvovik] Couldn't revoke a Twitch token: {}", err.getMessage());
                    }
                });
    }
}
