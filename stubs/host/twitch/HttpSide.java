// Stands in for Twitch's OAuth, Helix and EventSub endpoints, for local runs and tests.
package host.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.twitch.TwitchStandIn.AccessToken;
import host.twitch.TwitchStandIn.DeviceCode;
import host.twitch.TwitchStandIn.Grant;
import host.twitch.TwitchStandIn.Session;
import host.twitch.TwitchStandIn.Stream;
import host.twitch.TwitchStandIn.Subscription;
import host.twitch.TwitchStandIn.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP half: id.twitch.tv/oauth2 (device, token, validate, revoke), api.twitch.tv/helix
 * (streams, eventsub/subscriptions) and a bare activation page for a person to grant a code at.
 * OAuth errors are {@code {"status", "message"}}, Helix errors {@code {"error", "status",
 * "message"}}, as Twitch sends them.
 */
final class HttpSide implements HttpHandler {

    /** The topics this stand-in knows: version, required condition, the scopes (any one), and whose token it must be. */
    private record Topic(String type, String version, List<String> condition, List<String> scopes, String holder) {}

    /**
     * Only these twelve type and version pairs are accepted; Twitch offers many more EventSub
     * types, and any type missing here gets a 400 instead of a subscription.
     */
    private static final List<Topic> TOPICS = List.of(
            new Topic("stream.online", "1", List.of("broadcaster_user_id"), List.of(), null),
            new Topic("stream.offline", "1", List.of("broadcaster_user_id"), List.of(), null),
            new Topic("channel.update", "2", List.of("broadcaster_user_id"), List.of(), null),
            new Topic("channel.follow", "2", List.of("broadcaster_user_id", "moderator_user_id"),
                    List.of("moderator:read:followers", "moderator:manage:followers"), "moderator_user_id"),
            new Topic("channel.subscribe", "1", List.of("broadcaster_user_id"),
                    List.of("channel:read:subscriptions"), "broadcaster_user_id"),
            new Topic("channel.subscription.end", "1", List.of("broadcaster_user_id"),
                    List.of("channel:read:subscriptions"), "broadcaster_user_id"),
            new Topic("channel.subscription.message", "1", List.of("broadcaster_user_id"),
                    List.of("channel:read:subscriptions"), "broadcaster_user_id"),
            new Topic("channel.subscription.gift", "1", List.of("broadcaster_user_id"),
                    List.of("channel:read:subscriptions"), "broadcaster_user_id"),
            new Topic("channel.cheer", "1", List.of("broadcaster_user_id"),
                    List.of("bits:read"), "broadcaster_user_id"),
            // Exactly one of from_broadcaster_user_id and to_broadcaster_user_id; checked apart.
            new Topic("channel.raid", "1", List.of(), List.of(), null),
            new Topic("channel.channel_points_custom_reward_redemption.add", "1",
                    List.of("broadcaster_user_id"),
                    List.of("channel:read:redemptions", "channel:manage:redemptions"), "broadcaster_user_id"),
            new Topic("channel.chat.message", "1", List.of("broadcaster_user_id", "user_id"),
                    List.of("user:read:chat"), "user_id"));

    private final TwitchStandIn t;

    HttpSide(TwitchStandIn t) {
        this.t = t;
    }

    /** One request, as read: method, path, query and form parameters together, body. */
    private record Request(HttpExchange x, String method, String path, Map<String, List<String>> params, String body) {

        String param(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> params = new LinkedHashMap<>();
            decode(x.getRequestURI().getRawQuery(), params);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                decode(body, params);
            }
            route(new Request(x, x.getRequestMethod(), x.getRequestURI().getPath(), params, body));
        } catch (RuntimeException e) {
            try {
                send(x, 500, oauthError(500, "internal error: " + e));
            } catch (IOException | RuntimeException ignored) {
                // The answer had already started.
            }
        } finally {
            x.close();
        }
    }

    private void route(Request r) throws IOException {
        switch (r.path()) {
            case "/oauth2/device" -> {
                if (post(r)) device(r);
            }
            case "/oauth2/token" -> {
                if (post(r)) token(r);
            }
            case "/oauth2/revoke" -> {
                if (post(r)) revoke(r);
            }
            case "/oauth2/validate" -> {
                if (r.method().equals("GET")) validate(r);
                else send(r.x(), 405, oauthError(405, "method not allowed"));
            }
            case "/helix/streams" -> {
                if (r.method().equals("GET")) streams(r);
                else send(r.x(), 405, helixError(405, "method not allowed"));
            }
            case "/helix/eventsub/subscriptions" -> {
                // Only POST is served here, and any other method gets 405. Helix also lists
                // subscriptions with GET and deletes them with DELETE on this path.
                switch (r.method()) {
                    case "POST" -> subscribe(r);
                    default -> send(r.x(), 405, helixError(405, "method not allowed"));
                }
            }
            case "/activate" -> activate(r);
            default -> send(r.x(), 404, r.path().startsWith("/helix/")
                    ? helixError(404, "no such endpoint in this stand-in")
                    : oauthError(404, "page not found"));
        }
    }

    private boolean post(Request r) throws IOException {
        if (r.method().equals("POST")) return true;
        send(r.x(), 405, oauthError(405, "method not allowed"));
        return false;
    }

    // ----- id.twitch.tv/oauth2 ------------------------------------------------------------------

    private void device(Request r) throws IOException {
        String clientId = r.param("client_id");
        if (blank(clientId)) {
            send(r.x(), 400, oauthError(400, "missing client id"));
            return;
        }
        List<String> scopes = split(r.param("scopes"));
        DeviceCode c = new DeviceCode(clientId, scopes, t.deviceCodeLifetimeSetting(), t.pollIntervalSetting());
        synchronized (t) {
            t.deviceCodes.put(c.deviceCode, c);
        }
        JsonObject o = new JsonObject();
        o.addProperty("device_code", c.deviceCode);
        o.addProperty("expires_in", t.deviceCodeLifetimeSetting());
        o.addProperty("interval", c.interval);
        o.addProperty("user_code", c.userCode);
        o.addProperty("verification_uri", "http://127.0.0.1:" + t.httpPort()
                + "/activate?public=true&device-code=" + c.userCode);
        send(r.x(), 200, o);
    }

    private void token(Request r) throws IOException {
        String clientId = r.param("client_id");
        String grantType = r.param("grant_type");
        if (blank(clientId)) {
            send(r.x(), 400, oauthError(400, "missing client id"));
        } else if ("urn:ietf:params:oauth:grant-type:device_code".equals(grantType)) {
            deviceGrant(r, clientId);
        } else if ("refresh_token".equals(grantType)) {
            refreshGrant(r, clientId);
        } else {
            send(r.x(), 400, oauthError(400, blank(grantType) ? "missing grant type" : "unsupported grant type"));
        }
    }

    private void deviceGrant(Request r, String clientId) throws IOException {
        long now = System.currentTimeMillis();
        synchronized (t) {
            DeviceCode c = t.deviceCodes.get(r.param("device_code") == null ? "" : r.param("device_code"));
            if (c == null || !c.clientId.equals(clientId) || now >= c.expiresAt) {
                if (c != null && now >= c.expiresAt) t.deviceCodes.remove(c.deviceCode);
                send(r.x(), 400, oauthError(400, "invalid device code"));
                return;
            }
            if (c.denied) {
                t.deviceCodes.remove(c.deviceCode);
                send(r.x(), 400, oauthError(400, "access_denied"));
                return;
            }
            if (c.user == null) {
                // Polled sooner than the interval allows: slow down, and the interval grows by 5 s.
                boolean early = c.lastPoll != 0 && now - c.lastPoll < c.interval * 1000L - 250;
                c.lastPoll = now;
                if (early) c.interval += 5;
                send(r.x(), 400, oauthError(400, early ? "slow_down" : "authorization_pending"));
                return;
            }
            t.deviceCodes.remove(c.deviceCode);
            Grant g = new Grant(clientId, c.user, c.scopes);
            t.grants.add(g);
            send(r.x(), 200, tokens(t.issue(g)));
        }
    }

    /**
     * No client_secret is read or checked. Twitch requires one from confidential clients when they
     * refresh, so such a request succeeds here where Twitch would refuse it.
     */
    private void refreshGrant(Request r, String clientId) throws IOException {
        synchronized (t) {
            String refresh = r.param("refresh_token");
            Grant g = refresh == null ? null : t.refreshTokens.get(refresh);
            if (blank(refresh)) {
                send(r.x(), 400, oauthError(400, "missing refresh token"));
            } else if (g == null || g.revoked || !g.clientId.equals(clientId)) {
                send(r.x(), 400, oauthError(400, "Invalid refresh token"));
            } else {
                // Public clients' refresh tokens are single use: issue() replaces it.
                send(r.x(), 200, tokens(t.issue(g)));
            }
        }
    }

    private JsonObject tokens(AccessToken a) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", a.token);
        o.addProperty("expires_in", Math.max(0, (a.expiresAt - System.currentTimeMillis()) / 1000));
        o.addProperty("refresh_token", a.grant.refreshToken);
        o.add("scope", array(a.grant.scopes));
        o.addProperty("token_type", "bearer");
        return o;
    }

    private void validate(Request r) throws IOException {
        String auth = r.header("Authorization");
        String token = credential(auth, "OAuth");
        if (token == null) token = credential(auth, "Bearer");
        if (token == null) {
            send(r.x(), 401, oauthError(401, "missing authorization token"));
            return;
        }
        synchronized (t) {
            AccessToken a = t.accessTokens.get(token);
            long now = System.currentTimeMillis();
            if (a == null || !a.alive(now)) {
                send(r.x(), 401, oauthError(401, "invalid access token"));
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("client_id", a.grant.clientId);
            o.addProperty("login", a.grant.user.login);
            o.add("scopes", array(a.grant.scopes));
            o.addProperty("user_id", a.grant.user.id);
            o.addProperty("expires_in", (a.expiresAt - now) / 1000);
            send(r.x(), 200, o);
        }
    }

    /** An access token, or a refresh token which takes its whole grant with it. */
    private void revoke(Request r) throws IOException {
        String clientId = r.param("client_id");
        String token = r.param("token");
        if (blank(clientId)) {
            send(r.x(), 400, oauthError(400, "missing client id"));
            return;
        }
        if (blank(token)) {
            send(r.x(), 400, oauthError(400, "missing oauth token"));
            return;
        }
        synchronized (t) {
            AccessToken a = t.accessTokens.get(token);
            Grant g = t.refreshTokens.get(token);
            if (a != null && a.grant.clientId.equals(clientId)) {
                a.revoked = true;
            } else if (g != null && g.clientId.equals(clientId)) {
                g.revoked = true;
                t.refreshTokens.remove(token);
            } else {
                send(r.x(), 400, oauthError(400, "Invalid token"));
                return;
            }
        }
        send(r.x(), 200, null);
    }

    // ----- api.twitch.tv/helix ------------------------------------------------------------------

    /** The caller's token, or null after answering 401 as Helix does. */
    private AccessToken helixAuth(Request r) throws IOException {
        String token = credential(r.header("Authorization"), "Bearer");
        String clientId = r.header("Client-Id");
        String problem;
        AccessToken a;
        synchronized (t) {
            a = token == null ? null : t.accessTokens.get(token);
            if (token == null) problem = "OAuth token is missing";
            else if (a == null || !a.alive(System.currentTimeMillis())) problem = "Invalid OAuth token";
            else if (blank(clientId)) problem = "Client-Id header required";
            else if (!clientId.equals(a.grant.clientId)) problem = "Client ID and OAuth token do not match";
            else problem = null;
        }
        if (problem == null) return a;
        send(r.x(), 401, helixError(401, problem));
        return null;
    }

    private void streams(Request r) throws IOException {
        if (helixAuth(r) == null) return;
        List<String> ids = r.all("user_id");
        List<String> logins = r.all("user_login");
        if (ids.size() + logins.size() > 100) {
            send(r.x(), 400, helixError(400, "The sum of user_id and user_login values must not exceed 100"));
            return;
        }
        int first = 20;
        // Only first is read from the paging and filter parameters. Twitch's type, game_id,
        // language, before and after parameters are ignored, and pagination below is always an
        // empty object, so there is never a next page.
        if (r.param("first") != null) {
            try {
                first = Integer.parseInt(r.param("first"));
            } catch (NumberFormatException e) {
                first = -1;
            }
            if (first < 1 || first > 100) {
                send(r.x(), 400, helixError(400, "The parameter \"first\" was malformed: the value must be between 1 and 100"));
                return;
            }
        }
        JsonArray data = new JsonArray();
        synchronized (t) {
            List<Stream> live = new ArrayList<>(t.streams.values());
            live.sort(Comparator.comparingInt(Stream::viewers).reversed());
            for (Stream s : live) {
                User u = t.users.get(s.userId());
                String login = u != null ? u.login : s.userId();
                boolean wanted = ids.isEmpty() && logins.isEmpty()
                        || ids.contains(s.userId()) || logins.stream().anyMatch(login::equalsIgnoreCase);
                if (!wanted || data.size() >= first) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id());
                o.addProperty("user_id", s.userId());
                o.addProperty("user_login", login);
                o.addProperty("user_name", u != null ? u.displayName : s.userId());
                o.addProperty("game_id", s.gameId());
                o.addProperty("game_name", s.gameName());
                o.addProperty("type", "live");
                o.addProperty("title", s.title());
                o.add("tags", new JsonArray());
                o.addProperty("viewer_count", s.viewers());
                o.addProperty("started_at", s.startedAt().toString());
                // The language, tags, tag_ids and is_mature values are fixed here, while Twitch
                // reports each stream's own values.
                o.addProperty("language", "en");
                o.addProperty("thumbnail_url",
                        "https://static-cdn.jtvnw.net/previews-ttv/live_user_" + login + "-{width}x{height}.jpg");
                o.add("tag_ids", new JsonArray());
                o.addProperty("is_mature", false);
                data.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.add("pagination", new JsonObject());
        send(r.x(), 200, o);
    }

    private void subscribe(Request r) throws IOException {
        AccessToken a = helixAuth(r);
        if (a == null) return;
        JsonObject req;
        try {
            JsonElement e = JsonParser.parseString(r.body());
            req = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null) {
            send(r.x(), 400, helixError(400, "The request body is not a JSON object"));
            return;
        }
        String type = TwitchStandIn.string(req, "type");
        String version = TwitchStandIn.string(req, "version");
        JsonObject condition = req.get("condition") instanceof JsonObject o ? o : null;
        JsonObject transport = req.get("transport") instanceof JsonObject o ? o : null;
        if (type == null || version == null || condition == null || transport == null) {
            send(r.x(), 400, helixError(400, "type, version, condition and transport are required; type and version are strings"));
            return;
        }
        Topic topic = TOPICS.stream()
                .filter(p -> p.type().equals(type) && p.version().equals(version)).findFirst().orElse(null);
        if (topic == null) {
            send(r.x(), 400, helixError(400, "unsupported subscription type and version: " + type + " v" + version));
            return;
        }
        if (!"websocket".equals(TwitchStandIn.string(transport, "method"))) {
            send(r.x(), 400, helixError(400, "transport method must be websocket (this stand-in has no webhook or conduit transport)"));
            return;
        }
        for (String key : topic.condition()) {
            if (blank(TwitchStandIn.string(condition, key))) {
                send(r.x(), 400, helixError(400, "condition." + key + " is required and must be a string"));
                return;
            }
        }
        if (type.equals("channel.raid") && blank(TwitchStandIn.string(condition, "from_broadcaster_user_id"))
                == blank(TwitchStandIn.string(condition, "to_broadcaster_user_id"))) {
            send(r.x(), 400, helixError(400, "exactly one of condition.from_broadcaster_user_id and condition.to_broadcaster_user_id is required"));
            return;
        }
        String userId = a.grant.user.id;
        if (!topic.scopes().isEmpty() && topic.scopes().stream().noneMatch(a.grant.scopes::contains)
                || topic.holder() != null && !userId.equals(TwitchStandIn.string(condition, topic.holder()))) {
            send(r.x(), 403, helixError(403, "subscription missing proper authorization"));
            return;
        }
        String sessionId = TwitchStandIn.string(transport, "session_id");
        JsonObject answer;
        synchronized (t) {
            Session s = sessionId == null ? null : t.sessions.get(sessionId);
            if (s == null || !s.conn.isOpen()) {
                send(r.x(), 400, helixError(400, "websocket transport session does not exist or has already disconnected"));
                return;
            }
            for (Subscription sub : s.subs) {
                if (sub.type.equals(type) && sub.version.equals(version) && sub.condition.equals(condition)) {
                    send(r.x(), 409, helixError(409, "subscription already exists"));
                    return;
                }
            }
            Subscription sub = new Subscription(type, version, condition.deepCopy(), userId, a.grant.clientId, s);
            s.subs.add(sub);
            JsonArray data = new JsonArray();
            data.add(sub.json(true));
            answer = listing(data, owned(a).size());
        }
        send(r.x(), 202, answer);
    }

    /** Subscriptions on open sessions made by this token's user for this token's client. */
    private List<Subscription> owned(AccessToken a) {
        List<Subscription> out = new ArrayList<>();
        for (Session s : t.sessions.values()) {
            for (Subscription sub : s.subs) {
                if (sub.ownerId.equals(a.grant.user.id) && sub.clientId.equals(a.grant.clientId)) out.add(sub);
            }
        }
        return out;
    }

    private static JsonObject listing(JsonArray data, int total) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("total", total);
        // The total_cost is always 0 and max_total_cost always 10, so a subscription here never
        // runs into the cost limit Twitch enforces.
        o.addProperty("total_cost", 0);
        o.addProperty("max_total_cost", 10);
        return o;
    }

    // ----- the activation page ------------------------------------------------------------------

    /** What a person sees at verification_uri: a code box, a login, grant or refuse. */
    private void activate(Request r) throws IOException {
        String code = r.param(r.method().equals("POST") ? "code" : "device-code");
        String page;
        int status = 200;
        if (r.method().equals("POST")) {
            String login = r.param("login");
            if (blank(code) || blank(login) && !"deny".equals(r.param("answer"))) {
                status = 400;
                page = "<p>A code and a login are needed.</p>";
            } else if ("deny".equals(r.param("answer"))) {
                page = t.deny(code) ? "<p>Refused.</p>" : "<p>That code is unknown, expired or already answered.</p>";
            } else {
                // No password or Twitch session is asked for. Any login, together with any user id
                // typed in, is accepted as the user who grants the code.
                User known = t.userByLogin(login.trim());
                String id = !blank(r.param("user_id")) ? r.param("user_id").trim()
                        : known != null ? known.id : TwitchStandIn.numericId();
                String name = blank(r.param("display_name")) ? login.trim() : r.param("display_name").trim();
                if (t.authorise(code, id, login.trim(), name)) {
                    page = "<p>Authorised as " + html(name) + " (user id " + html(id) + "). You can go back to your device.</p>";
                } else {
                    status = 400;
                    page = "<p>That code is unknown, expired or already answered.</p>";
                }
            }
        } else {
            page = "<form method=post action=/activate>"
                    + "<p><label>Code <input name=code value=\"" + html(code == null ? "" : code) + "\"></label></p>"
                    + "<p><label>Login <input name=login></label> "
                    + "<label>User id <input name=user_id placeholder=\"new or known\"></label> "
                    + "<label>Display name <input name=display_name></label></p>"
                    + "<p><button name=answer value=authorise>Authorize</button> "
                    + "<button name=answer value=deny>Cancel</button></p></form>";
        }
        byte[] bytes = ("<!doctype html><meta charset=utf-8><title>Activate (Twitch stand-in)</title>"
                + "<h1>Activate your device</h1>" + page).getBytes(StandardCharsets.UTF_8);
        r.x().getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        r.x().sendResponseHeaders(status, bytes.length);
        try (OutputStream out = r.x().getResponseBody()) {
            out.write(bytes);
        }
    }

    // ----- small things -------------------------------------------------------------------------

    private static void send(HttpExchange x, int status, JsonObject body) throws IOException {
        if (body == null) {
            x.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject oauthError(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject helixError(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            default -> "Internal Server Error";
        });
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    /** The credentials after "{@code scheme} " in an Authorization header, or null. */
    private static String credential(String header, String scheme) {
        if (header == null || !header.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) return null;
        String v = header.substring(scheme.length() + 1).trim();
        return v.isEmpty() ? null : v;
    }

    private static void decode(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, key -> new ArrayList<>()).add(v);
        }
    }

    private static List<String> split(String scopes) {
        return scopes == null || scopes.isBlank() ? List.of()
                : List.copyOf(Arrays.asList(scopes.trim().split("\\s+")));
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
