package com.alvovik.twitch;

import com.google.gson.JsonObject;
import com.alvovik.util.Json;

/**
 * The Twitch settings of the mod.
 */
public record TwitchConfig(
        String clientId,
        boolean announceLive,
        boolean liveTag,
        String authUrl,
        String apiUrl,
        String eventsubUrl) {

    /** No client id, so the integration is off. */
    public static final TwitchConfig OFF = parse(new JsonObject());

    /** A client id is the only thing that turns the whole integration on. */
    public boolean enabled() {
        // A blank or whitespace-only id counts as off. parse also trims it, so the stored id never
        // has surrounding spaces.
        return !clientId.isBlank();
    }

    public static TwitchConfig parse(JsonObject root) {
        return new TwitchConfig(
                Json.str(root, "client_id", "").trim(),
                Json.b(root, "announce_live", true),
                Json.b(root, "live_tag", true),
                Json.str(root, "auth_url", "https://id.twitch.tv/oauth2"),
                Json.str(root, "api_url", "https://api.twitch.tv/helix"),
                Json.str(root, "eventsub_url", "wss://eventsub.wss.twitch.tv/ws"));
    }
}
