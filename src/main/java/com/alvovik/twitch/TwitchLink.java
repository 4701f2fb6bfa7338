package com.alvovik.twitch;

import com.alvovik.util.Tags;

import net.minecraft.nbt.CompoundTag;

/**
 * One player's Twitch connection, as Alvovik keeps it: who they are on Twitch, the tokens standing
 * in for them, and when those tokens run out.
 */
public record TwitchLink(
        /** Twitch's numeric id for the account. */
        String userId,
        String login,
        String displayName,
        String accessToken,
        /** The refresh token paired with {@link #accessToken}, stored so the link survives. */
        String refreshToken,
        /** Wall-clock millisecond the access token expires at. */
        long expiresAt,
        /** The scopes the grant actually received. */
        String scopes,
        /** {@code false} once the link is no longer trusted. */
        boolean valid) {

    /** A copy with new tokens, marked valid. */
    public TwitchLink withTokens(String access, String refresh, long expiry) {
        // Identity and scopes carry over unchanged from the old link.
        return new TwitchLink(userId, login, displayName, access, refresh, expiry, scopes, true);
    }

    /** The same record, no longer trusted. */
    public TwitchLink invalid() {
        // The tokens are kept, so a refresh can still be tried or the tokens revoked later.
        return new TwitchLink(userId, login, displayName, accessToken, refreshToken, expiresAt, scopes, false);
    }

    /** Where this player's channel can be found. */
    public String url() {
        // The login is appended as it is, so an empty login yields the bare site address.
        return "https://twitch.tv/" + login;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("userId", userId);
        t.putString("login", login);
        t.putString("displayName", displayName);
        t.putString("access", accessToken);
        t.putString("refresh", refreshToken);
        t.putLong("expires", expiresAt);
        t.putString("scopes", scopes);
        t.putBoolean("valid", valid);
        return t;
    }

    public static TwitchLink load(CompoundTag t) {
        return new TwitchLink(
                Tags.str(t, "userId", ""),
                Tags.str(t, "login", ""),
                Tags.str(t, "displayName", ""),
                Tags.str(t, "access", ""),
                Tags.str(t, "refresh", ""),
                Tags.lng(t, "expires", 0),
                Tags.str(t, "scopes", ""),
                !t.contains("valid") || Tags.bool(t, "valid", false));
    }
}
