package com.alvovik.twitch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvovik.Alvovik;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.nodes.TriggerNodes;
import com.alvovik.util.Json;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Owns every player's Twitch side: one {@link TwitchConnection} per linked, online player,
 * live status, and the device-flow link/unlink/reconnect logic.
 */
public final class TwitchManager {

  /** Twitch's purple. */
  public static final int PURPLE = 0x9146FF;

  /**
   * A plain HashMap, unlike the other maps here. Every use in this class is on a command, login or
   * logout path or is posted with server.execute, and it must stay on the server thread.
   */
  private static final Map<UUID, TwitchConnection> CONNECTIONS = new HashMap<>();
  /** Players with a device-flow link in progress, so they do not start two. */
  private static final Set<UUID> LINKING = ConcurrentHashMap.newKeySet();
  /** Players currently live, with their stream start time (epoch millis). */
  private static final Map<UUID, Long> LIVE = new ConcurrentHashMap<>();
  /** One refresh in flight per player, so concurrent token requests share it. */
  private static final Map<UUID, CompletableFuture<TwitchLink>> REFRESHING = new ConcurrentHashMap<>();

  private TwitchManager() {}

  private static TwitchConfig config() {
    return AlvovikJsonConfigs.twitch();
  }

  /** Whether the player is live right now. A map lookup and nothing more. */
  public static boolean isLive(UUID player) {
    return LIVE.containsKey(player);
  }

  /** Epoch millis the player went live, or 0. */
  public static long streamStartedAt(UUID player) {
    return LIVE.getOrDefault(player, 0L);
  }

  /** Whether the player wants visual effects for Twitch events. */
  public static boolean effectsEnabled(MinecraftServer server, UUID player) {
    PlayerProfile p = AlvovikData.get(server).existingProfile(player).orElse(null);
    // A player with no profile yet counts as having effects on.
    return p == null || p.twitchEffects;
  }

  /** Whether we have an open socket for the player. */
  public static boolean connected(UUID player) {
    TwitchConnection c = CONNECTIONS.get(player);
    return c != null && c.isOpen();
  }

  // ----- lifecycle ----------------------------------------------------------

  /** Called when a player joins: restore their Twitch connection if they are linked. */
  public static void onLogin(ServerPlayer player) {
    PlayerProfile profile = AlvovikData.get(player.level().getServer()).profile(player.getUUID());
    // With Twitch disabled, a linked player gets no connection and no prompt.
    if (profile.twitch == null || !config().enabled()) {
      return;
    }
    if (!profile.twitch.valid()) {
      // The stored link no longer works; ask the player to relink.
      player.sendSystemMessage(Component.translatable("alvovik.twitch.relink",
          relinkButton()).withStyle(ChatFormatting.YELLOW));
      return;
    }
    connect(player.level().getServer(), player.getUUID(), profile.twitch);
  }

  /** Called on logout: drop their connection. */
  public static void onLogout(ServerPlayer player) {
    disconnect(player.getUUID());
  }

  /** Closes every connection and forgets all state. */
  public static void reset() {
    CONNECTIONS.values().forEach(TwitchConnection::close);
    CONNECTIONS.clear();
    LIVE.clear();
    LINKING.clear();
    REFRESHING.clear();
  }

  /** Reconnects everyone with the current config. */
  public static void reload(MinecraftServer server) {
    // Unlike reset, LINKING and REFRESHING are kept, so device flows and refreshes already running
    // finish normally.
    CONNECTIONS.values().forEach(TwitchConnection::close);
    CONNECTIONS.clear();
    LIVE.clear();
    // Reconnecting everyone also asks Helix who is live.
    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
      onLogin(p);
      // LIVE was cleared, so every tag is redrawn now, not only those of players who turn out to
      // be live again.
      p.refreshTabListName();
    }
  }

  private static void disconnect(UUID player) {
    TwitchConnection c = CONNECTIONS.remove(player);
    if (c != null) {
      c.close();
    }
    // Forget their live state locally; a later connection learns it again.
    LIVE.remove(player);
  }

  private static void connect(MinecraftServer server, UUID player, TwitchLink link) {
    // Dropping any old socket first means one player never has two connections. It also clears
    // LIVE, so checkLive below starts from "not live".
    disconnect(player);
    String clientId = config().clientId();
    TwitchConnection c = new TwitchConnection(player, clientId, link.userId(),
        () -> freshToken(server, player), new Events(server));
    CONNECTIONS.put(player, c);
    c.open();
    // Start in the right state regardless of what we missed while offline.
    checkLive(server, player, clientId);
  }

  /**
   * A fresh user token for the player, refreshing first if needed. The profile is read and
   * written on the server thread; the HTTP part runs off it.
   *
   * <p>Concurrent requests for one player share one in-flight refresh.
   */
  private static CompletableFuture<String> freshToken(MinecraftServer server, UUID player) {
    // The profile is read on the server thread. The future completes with null when there is no
    // profile, and that counts as having no token.
    CompletableFuture<TwitchLink> link = new CompletableFuture<>();
    server.execute(() -> {
      PlayerProfile p = AlvovikData.get(server).existingProfile(player).orElse(null);
      link.complete(p == null ? null : p.twitch);
    });
    return link.thenCompose(l -> {
      if (l == null || !l.valid()) {
        return CompletableFuture.completedFuture((TwitchLink) null);
      }
      // Forgotten on the server thread, so a caller whose profile read was queued before the new
      // link's save shares this refresh rather than spending the used refresh token again.
      return REFRESHING.computeIfAbsent(player,
          k -> TwitchAuth.fresh(config().clientId(), l)
              .whenComplete((r, e) -> server.execute(() -> REFRESHING.remove(player))));
    }).thenApply(fresh -> {
      // A refused refresh means the link is dead; a changed link gets saved.
      server.execute(() -> {
        PlayerProfile p = AlvovikData.get(server).existingProfile(player).orElse(null);
        if (p == null || p.twitch == null) {
          return;
        }
        if (fresh == null) {
          revoked(server, player, "refresh refused");
        } else if (!fresh.equals(p.twitch)) {
          p.twitch = fresh;
          server.overworld().getDataStorage().save();
        }
      });
      // Callers get a null token, not an exception, when the link is missing, invalid or refused.
      return fresh == null ? null : fresh.accessToken();
    });
  }

  /** Drop a dead link, tell the player, close the socket. Server thread only. */
  private static void revoked(MinecraftServer server, UUID player, String why) {
    PlayerProfile p = AlvovikData.get(server).existingProfile(player).orElse(null);
    // A second revoke for the same player, for example from the socket and a refused refresh,
    // returns here.
    if (p == null || p.twitch == null || !p.twitch.valid()) {
      // Already dealt with; do not announce it twice.
      return;
    }
    Alvovik.LOGGER.info("[Alvovik] Twitch link for {} stopped working ({})", p.name, why);
    // The link is kept but marked invalid, so onLogin shows the relink prompt instead of skipping
    // the player silently.
    p.twitch = p.twitch.invalid();
    disconnect(player);

    ServerPlayer online = server.getPlayerList().getPlayer(player);
    if (online != null) {
      online.sendSystemMessage(Component.translatable("alvovik.twitch.revoked", why,
          relinkButton()).withStyle(ChatFormatting.RED));
      online.refreshTabListName();
    }
  }

  // ----- the device flow from a command -------------------------------------

  private static MutableComponent relinkButton() {
    return Component.translatable("alvovik.twitch.relink_button").withStyle(
        Style.EMPTY.withColor(PURPLE).withUnderlined(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/twitch link"))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("/twitch link"))));
  }

  /** {@code /twitch link}. */
  public static void link(ServerPlayer player) {
    TwitchConfig cfg = config();
    if (!cfg.enabled()) {
      player.sendSystemMessage(Component.translatable("alvovik.twitch.off").withStyle(ChatFormatting.RED));
      return;
    }
    PlayerProfile profile = AlvovikData.get(player.level().getServer()).profile(player.getUUID());
    if (profile.twitch != null && profile.twitch.valid()) {
      player.sendSystemMessage(Component.translatable("alvovik.twitch.already",
          profile.twitch.displayName()).withStyle(ChatFormatting.YELLOW));
      return;
    }
    // add returns false while a link is already running. Every outcome below (start error,
    // success, failure or expiry) removes the id again; a path that skips this leaves the player
    // unable to link until reset.
    if (!LINKING.add(player.getUUID())) {
      player.sendSystemMessage(Component.translatable("alvovik.twitch.pending")
          .withStyle(ChatFormatting.YELLOW));
      return;
    }

    // The polling runs off-thread, so capture exactly what it needs.
    MinecraftServer server = player.level().getServer();
    UUID id = player.getUUID();
    player.sendSystemMessage(Component.translatable("alvovik.twitch.starting").withStyle(ChatFormatting.GRAY));

    TwitchAuth.start(cfg.clientId()).whenComplete((code, err) -> {
      if (err != null) {
        LINKING.remove(id);
        tell(server, id, Component.translatable("alvovik.twitch.link_failed", rootMessage(err))
            .withStyle(ChatFormatting.RED));
        return;
      }

      // The verification URL as a clickable link, the code as readable text with a copy button.
      MutableComponent open = Component.literal(code.verificationUri()).withStyle(
          Style.EMPTY.withColor(PURPLE).withUnderlined(true)
              .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, code.verificationUri()))
              .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                  Component.translatable("alvovik.twitch.open_hover"))));
      MutableComponent userCode = Component.literal(code.userCode()).withStyle(
          Style.EMPTY.withColor(ChatFormatting.GOLD).withBold(true)
              .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, code.userCode()))
              .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                  Component.translatable("alvovik.twitch.copy_hover"))));

      // expiresIn is in seconds and shown in whole minutes, never below 1. 1800 gives 30, and 45
      // gives 0, which is raised to 1.
      tell(server, id, Component.translatable("alvovik.twitch.code", open, userCode, Math.max(1, code.expiresIn() / 60))
          .withStyle(ChatFormatting.GRAY));

      TwitchAuth.poll(cfg.clientId(), code,
          link -> server.execute(() -> {
            LINKING.remove(id);
            PlayerProfile p = AlvovikData.get(server).profile(id);
            p.twitch = link;
            Alvovik.LOGGER.info("[Alvovik] {} linked Twitch account {}", p.name, link.login());

            tell(server, id, Component.translatable("alvovik.twitch.linked", link.displayName())
                .withStyle(ChatFormatting.GREEN));
            // The link is stored even if the player left meanwhile. It only connects while they
            // are online, and onLogin connects them later.
            if (server.getPlayerList().getPlayer(id) != null) {
              connect(server, id, link);
            }
          }),
          why -> server.execute(() -> {
            LINKING.remove(id);
            tell(server, id, why.equals("expired")
                ? Component.translatable("alvovik.twitch.link_expired").withStyle(ChatFormatting.YELLOW)
                : Component.translatable("alvovik.twitch.link_failed", why)
                    .withStyle(ChatFormatting.RED));
          }));
    });
  }

  /** {@code /twitch unlink}. */
  public static void unlink(ServerPlayer player) {
    PlayerProfile profile = AlvovikData.get(player.level().getServer()).profile(player.getUUID());
    if (profile.twitch == null) {
      player.sendSystemMessage(Component.translatable("alvovik.twitch.not_linked")
          .withStyle(ChatFormatting.GRAY));
      return;
    }

    // Revoke the grant on Twitch's side rather than merely forgetting it.
    if (config().enabled()) {
      // The refresh token is revoked when there is one, otherwise the access token. The reply is
      // not awaited.
      TwitchAuth.revoke(config().clientId(), profile.twitch.refreshToken().isEmpty()
          ? profile.twitch.accessToken() : profile.twitch.refreshToken());
    }

    // The link is forgotten locally whatever the revoke outcome, and also when Twitch is disabled.
    profile.twitch = null;
    disconnect(player.getUUID());
    player.refreshTabListName();
    player.sendSystemMessage(Component.translatable("alvovik.twitch.unlinked").withStyle(ChatFormatting.GREEN));
  }

  /** {@code /twitch status}. */
  public static void status(ServerPlayer player) {
    PlayerProfile profile = AlvovikData.get(player.level().getServer()).profile(player.getUUID());
    if (profile.twitch == null) {
      player.sendSystemMessage(Component.translatable(config().enabled()
          ? "alvovik.twitch.not_linked" : "alvovik.twitch.off").withStyle(ChatFormatting.GRAY));
      return;
    }
    TwitchLink l = profile.twitch;

    Component token = Component.translatable(l.valid() ? "alvovik.twitch.status.ok"
        : "alvovik.twitch.status.bad").withStyle(l.valid() ? ChatFormatting.GREEN : ChatFormatting.RED);
    Component conn = Component.translatable(connected(player.getUUID())
        ? "alvovik.twitch.status.connected" : "alvovik.twitch.status.disconnected");
    Component live = Component.translatable(isLive(player.getUUID())
        ? "alvovik.twitch.status.live" : "alvovik.twitch.status.offline")
        .withStyle(isLive(player.getUUID())
            ? Style.EMPTY.withColor(PURPLE) : Style.EMPTY.withColor(ChatFormatting.GRAY));
    Component effects = Component.translatable(profile.twitchEffects
        ? "alvovik.twitch.status.effects_on" : "alvovik.twitch.status.effects_off");

    player.sendSystemMessage(Component.translatable("alvovik.twitch.status",
        link(l), token, conn, live, effects).withStyle(ChatFormatting.GRAY));
  }

  /** {@code /twitch effects <on|off>}. */
  public static void setEffects(ServerPlayer player, boolean on) {
    AlvovikData.get(player.level().getServer()).profile(player.getUUID()).twitchEffects = on;
    player.sendSystemMessage(Component.translatable(on
        ? "alvovik.twitch.effects_on" : "alvovik.twitch.effects_off").withStyle(ChatFormatting.GREEN));
  }

  /** {@code /twitch live}: everyone currently live. */
  public static void listLive(ServerPlayer to) {
    boolean any = false;
    for (ServerPlayer p : to.level().getServer().getPlayerList().getPlayers()) {
      PlayerProfile profile = AlvovikData.get(to.level().getServer()).profile(p.getUUID());
      // Only players who are both live and still linked are listed.
      if (!isLive(p.getUUID()) || profile.twitch == null) {
        continue;
      }
      if (!any) {
        to.sendSystemMessage(Component.translatable("alvovik.twitch.live_header")
            .withStyle(Style.EMPTY.withColor(PURPLE)));
        any = true;
      }
      to.sendSystemMessage(Component.literal(" " + p.getGameProfile().getName() + " - ")
          .withStyle(ChatFormatting.GRAY)
          .append(link(profile.twitch)));
    }
    if (!any) {
      to.sendSystemMessage(Component.translatable("alvovik.twitch.live_none").withStyle(ChatFormatting.GRAY));
    }
  }

  /** A clickable {@code twitch.tv/login} component. */
  public static MutableComponent link(TwitchLink l) {
    return Component.literal("twitch.tv/" + l.login()).withStyle(
        Style.EMPTY.withColor(PURPLE).withUnderlined(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, l.url()))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                Component.translatable("alvovik.twitch.watch_hover", l.displayName()))));
  }

  // ----- the live tag -------------------------------------------------------

  /**
   * The tab-list name for a player, carrying the Twitch live tag when they are live and the
   * config enables the tag. Only a map lookup and component work, no profile access.
   */
  @Nullable
  public static Component tabName(ServerPlayer player, @Nullable Component current) {
    if (!config().liveTag() || !isLive(player.getUUID())) {
      return current;
    }
    // With no current name, the player's display name gets the tag.
    Component name = current != null ? current : player.getDisplayName();
    return Component.translatable("alvovik.twitch.tag")
        .withStyle(Style.EMPTY.withColor(PURPLE).withBold(true))
        .append(Component.literal(" ").withStyle(Style.EMPTY.withBold(false)))
        .append(name);
  }

  /** Sends a system message to a player from any thread, dropping it if they have left. */
  private static void tell(MinecraftServer server, UUID id, Component message) {
    server.execute(() -> {
      ServerPlayer p = server.getPlayerList().getPlayer(id);
      if (p != null) {
        p.sendSystemMessage(message);
      }
    });
  }

  private static String rootMessage(Throwable t) {
    while (t.getCause() != null) {
      t = t.getCause();
    }
    // A cause with no message is shown by its exception class name instead.
    return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
  }

  // ----- live state from Helix ----------------------------------------------

  /** One-shot, off a player's token, to learn whether they are live right now. */
  private static void checkLive(MinecraftServer server, UUID player, String clientId) {
    PlayerProfile p = AlvovikData.get(server).existingProfile(player).orElse(null);
    if (p == null || p.twitch == null) {
      return;
    }
    // userId is captured here on the server thread, because the request is built later off it.
    String userId = p.twitch.userId();

    freshToken(server, player).thenCompose(token -> {
      if (token == null) {
        return CompletableFuture.completedFuture((TwitchAuth.Reply) null);
      }
      HttpRequest req = HttpRequest.newBuilder(URI.create(config().apiUrl() + "/streams?user_id=" + userId))
          .timeout(Duration.ofSeconds(15))
          .header("Authorization", "Bearer " + token)
          .header("Client-Id", clientId)
          .GET().build();
      return TwitchAuth.send(req);
    }).whenComplete((r, err) -> {
      // A refused token, failed request or error status leaves the player marked not live; a later
      // stream.online event corrects it.
      if (r == null || !r.ok()) {
        return;
      }
      // Helix lists only live streams, so an empty data array leaves the player not live, which
      // connect already ensured.
      for (JsonElement e : Json.arr(r.body(), "data")) {
        if (!e.isJsonObject()) {
          continue;
        }
        long started = parseTime(Json.str(e.getAsJsonObject(), "started_at", ""));
        server.execute(() -> setLive(server, player, true, started));
      }
    });
  }

  /**
   * A blank or malformed time falls back to now. For example, "" becomes the current millis, so
   * the stream still counts as started.
   */
  private static long parseTime(String iso) {
    try {
      return Instant.parse(iso).toEpochMilli();
    } catch (RuntimeException e) {
      return System.currentTimeMillis();
    }
  }

  /**
   * Set live state; on a change only, refresh the tab name and, when going live, make the
   * announcement. A repeated notification changes nothing visible.
   */
  private static void setLive(MinecraftServer server, UUID player, boolean live, long startedAt) {
    // Offline players are ignored, so LIVE only gains entries for players who are online.
    ServerPlayer online = server.getPlayerList().getPlayer(player);
    if (online == null) {
      return;
    }
    // LIVE is written even when unchanged, so a repeated online notice updates the start time
    // without any visible effect.
    boolean was = isLive(player);
    if (live) {
      LIVE.put(player, startedAt);
    } else {
      LIVE.remove(player);
    }
    // Returning on no change is what stops a repeated stream.online from announcing twice.
    if (was == live) {
      return;
    }

    online.refreshTabListName();

    PlayerProfile p = AlvovikData.get(server).profile(player);
    // The link can be gone by now after an unlink, so the announcement needs it.
    if (live && config().announceLive() && p.twitch != null) {
      server.getPlayerList().broadcastSystemMessage(
          Component.translatable("alvovik.twitch.went_live",
              Component.literal(online.getGameProfile().getName()).withStyle(ChatFormatting.WHITE),
              link(p.twitch)).withStyle(Style.EMPTY.withColor(PURPLE)),
          false);
    }
  }

  // ----- events -------------------------------------------------------------

  /** Bridge into the graph engine, on the server thread. */
  private record Events(MinecraftServer server) implements TwitchConnection.Listener {

    @Override
    public void onEvent(UUID player, String type, JsonObject event) {
      server.execute(() -> handle(server, player, type, event));
    }

    @Override
    public void onRevoked(UUID player, String why) {
      server.execute(() -> revoked(server, player, why));
    }

    @Override
    public void onProblem(UUID player, String message) {
      Alvovik.LOGGER.warn("[Alvovik] Twitch: {}", message);
    }
  }

  // ----- firing triggers ----------------------------------------------------

  /** The user's name, or "Anonymous" when it is empty or the event is anonymous. */
  private static String user(JsonObject e, String key) {
    String name = Json.str(e, key, "");
    // An anonymous event hides the name even when one is present.
    return name.isEmpty() || Json.b(e, "is_anonymous", false) ? "Anonymous" : name;
  }

  /** The subscription tier as "1", "2" or "3", from Twitch's "1000"/"2000"/"3000". */
  private static String tier(JsonObject e) {
    // A missing or unknown tier counts as tier 1.
    return switch (Json.str(e, "tier", "1000")) {
      case "2000" -> "2";
      case "3000" -> "3";
      default -> "1";
    };
  }

  static void handle(MinecraftServer server, UUID player, String type, JsonObject e) {
    ServerPlayer online = server.getPlayerList().getPlayer(player);
    if (online == null) {
      Alvovik.LOGGER.info("[Alvovik] Twitch {} for an offline player was dropped", type);
      return;
    }

    String trigger;
    Map<String, String> f = new HashMap<>();
    // Events without a count (online, offline, follow, new sub, chat) fire with amount 1.
    double amount = 1;

    switch (type) {
      case "stream.online" -> {
        setLive(server, player, true, parseTime(Json.str(e, "started_at", "")));
        trigger = "twitch_online";
      }
      case "stream.offline" -> {
        setLive(server, player, false, 0);
        trigger = "twitch_offline";
      }
      case "channel.follow" -> {
        trigger = "twitch_follow";
        f.put("user", user(e, "user_name"));
      }
      case "channel.subscribe" -> {
        // Gifted subs are handled by channel.subscription.gift; skip them here.
        if (Json.b(e, "is_gift", false)) {
          return;
        }
        trigger = "twitch_sub";
        f.put("user", user(e, "user_name"));
        f.put("tier", tier(e));
        f.put("months", "1");
        f.put("message", "");
      }
      case "channel.subscription.message" -> {
        trigger = "twitch_sub";
        f.put("user", user(e, "user_name"));
        f.put("tier", tier(e));
        // A missing month count is taken as 1, which also becomes the amount.
        int months = Json.i(e, "cumulative_months", 1);
        f.put("months", String.valueOf(months));
        f.put("message", Json.str(Json.obj(e, "message"), "text", ""));
        // A resub's amount is the months.
        amount = months;
      }
      case "channel.subscription.gift" -> {
        trigger = "twitch_gift";
        f.put("user", user(e, "user_name"));
        // A missing total is taken as one gift.
        int total = Json.i(e, "total", 1);
        f.put("count", String.valueOf(total));
        f.put("tier", tier(e));
        amount = total;
      }
      case "channel.cheer" -> {
        trigger = "twitch_cheer";
        f.put("user", user(e, "user_name"));
        int bits = Json.i(e, "bits", 0);
        f.put("bits", String.valueOf(bits));
        f.put("message", Json.str(e, "message", ""));
        amount = bits;
      }
      case "channel.raid" -> {
        trigger = "twitch_raid";
        f.put("user", user(e, "from_broadcaster_user_name"));
        int viewers = Json.i(e, "viewers", 0);
        f.put("viewers", String.valueOf(viewers));
        amount = viewers;
      }
      case "channel.channel_points_custom_reward_redemption.add" -> {
        trigger = "twitch_redeem";
        JsonObject reward = Json.obj(e, "reward");
        f.put("user", user(e, "user_name"));
        f.put("reward", Json.str(reward, "title", ""));
        f.put("input", Json.str(e, "user_input", ""));
        int cost = Json.i(reward, "cost", 0);
        f.put("cost", String.valueOf(cost));
        amount = cost;
      }
      case "channel.chat.message" -> {
        trigger = "twitch_chat";
        String text = Json.str(Json.obj(e, "message"), "text", "").trim();
        f.put("user", user(e, "chatter_user_name"));
        f.put("message", text);
        // The text is trimmed first, so there is no empty leading part. "!vote red team" gives
        // args "red team", and a one-word or empty message gives "".
        String[] parts = text.split("\\s+", 2);
        f.put("args", parts.length > 1 ? parts[1] : "");
        f.put("role", role(e));
      }
      // Event types not listed fire nothing.
      default -> {
        return;
      }
    }
    GraphEngine.fire(server, trigger, player, f, amount);
  }

  /** The sender's top badge, as the {@link TriggerNodes#CHAT_ROLES} word. */
  private static String role(JsonObject e) {
    // With no recognised badges this stays 0. The highest badge wins, so moderator plus subscriber
    // gives 3, and CHAT_ROLES needs entries for indexes 0 to 4.
    int best = 0;
    for (JsonElement b : Json.arr(e, "badges")) {
      if (!b.isJsonObject()) {
        continue;
      }
      int r = switch (Json.str(b.getAsJsonObject(), "set_id", "")) {
        case "broadcaster" -> 4;
        case "moderator" -> 3;
        case "vip" -> 2;
        case "subscriber", "founder" -> 1;
        default -> 0;
      };
      best = Math.max(best, r);
    }
    return TriggerNodes.CHAT_ROLES.get(best);
  }

  /**
   * Fire a trigger directly with made-up fields, going through the same dispatch as real
   * events.
   */
  public static int simulate(MinecraftServer server, UUID player, String trigger, double amount,
      String user, String message) {
    Map<String, String> f = new HashMap<>();
    f.put("user", user);
    // Every count-style field gets the same number, so whichever one a given trigger reads is
    // populated.
    String n = String.valueOf(Math.round(amount));
    for (String key : List.of("bits", "viewers", "count", "months", "cost")) {
      f.put(key, n);
    }
    f.put("tier", "1");
    f.put("reward", message);
    f.put("message", message);
    String[] parts = message.trim().split("\\s+", 2);
    f.put("args", parts.length > 1 ? parts[1] : "");
    // Simulated chat always comes from the top role, so role filters let it through.
    f.put("role", "broadcaster");

    // Simulating online or offline changes real live state, including the tag and any
    // announcement.
    if (trigger.equals("twitch_online")) {
      setLive(server, player, true, System.currentTimeMillis());
    }
    if (trigger.equals("twitch_offline")) {
      setLive(server, player, false, 0);
    }
    return GraphEngine.fire(server, trigger, player, f, amount);
  }
}
