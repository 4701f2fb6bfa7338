/*
 * Keeps JourneyMap waypoints under the mod id alvovik in step with the client's open travel
 * quests. sync gathers qualifying quests from ClientData.ACTIVE and ClientData.DAILY, keyed by
 * quest id. It removes waypoints whose quest is gone, refreshes the rest through place, and
 * creates missing ones through add. The client API comes from initialize or from a reflective
 * fallback, and is cached in a static field shared by all methods. The first sync with an API
 * subscribes to mapping events so that each new mapping session syncs again. Heights come from the
 * quest, from a surface scan of a loaded chunk, or from a guess tagged in custom data so later
 * syncs can refine it.
 */
package com.alvovik.client;

import com.alvovik.Alvovik;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shows open travel quests as JourneyMap waypoints.
 *
 * Quests without a known height are pinned at a guessed Y and placed on the surface once the chunk under them
 * is loaded.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class JourneyMapQuests implements IClientPlugin {
    /**
     * Value stored under the "height" custom-data key by add. place compares against it to decide
     * whether the height still needs refining. place also writes "known" and "surface" under the
     * same key.
     */
    private static final String HEIGHT_GUESSED = "guess";

    /** Marks a height that is not known. */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    private static final int GOLD = 0xE0A020;
    /**
     * Custom-data key holding the quest id. sync matches waypoints to quests by it, and waypoints
     * without it are removed.
     */
    private static final String QUEST_KEY = "quest";

    private static IClientAPI api;
    /**
     * Guards hook so the mapping-event subscription is made once per game session.
     */
    private static boolean hooked;
    private static boolean apiWarned;
    /**
     * Text of the last failure in sync. It is reset to null on success, so an error that returns
     * after a good sync is logged again.
     */
    private static String lastProblem;

    /**
     * JourneyMap calls this with its API. The immediate sync places waypoints for quests already
     * known.
     */
    @Override
    public void initialize(IClientAPI clientAPI) {
        api = clientAPI;
        sync();
    }

    /** Re-syncs on the main thread whenever JourneyMap starts mapping. */
    private static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        // Minecraft.execute runs the sync on the client thread, where ClientData and the level are
        // read.
        ClientEventRegistry.MAPPING_EVENT.subscribe("alvovik", event -> {
            if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
                Minecraft.getInstance().execute(JourneyMapQuests::sync);
            }
        });
    }

    /**
     * Falls back to JourneyMap's API instance, looked up by reflection, when {@link #initialize} has not run yet.
     */
    private static IClientAPI api() {
        if (api != null) {
            return api;
        }
        try {
            // Reads a public static INSTANCE field, so get is passed a null receiver.
            Object instance = Class.forName("journeymap.api.client.impl.ClientAPI").getField("INSTANCE").get(null);
            // A value that is not an IClientAPI is not cached, so the next call retries the
            // lookup.
            if (!(instance instanceof IClientAPI c)) {
                return null;
            }
            api = c;
            return c;
        } catch (Throwable e) {
            if (!apiWarned) {
                Alvovik.LOGGER.warn("JourneyMap API was not ready: {}", e.toString());
                apiWarned = true;
            }
            return null;
        }
    }

    @Override
    public String getModId() {
        return "alvovik";
    }

    /** Brings the quest waypoints in line with the open quests. */
    public static void sync() {
        // Without an API nothing happens and hook is not installed yet, so the subscription waits
        // for the first sync that has an API.
        IClientAPI client = api();
        if (client == null) {
            return;
        }
        hook();
        try {
            // Keyed by the quest id string. DAILY is collected after ACTIVE, so an id present in
            // both keeps the DAILY quest.
            Map<String, Quest> open = new HashMap<>();
            collect(ClientData.ACTIVE, open);
            collect(ClientData.DAILY, open);

            Set<String> kept = new HashSet<>();
            int removed = 0;
            // Iterates a snapshot, so removeWaypoint does not change the collection being looped
            // over.
            for (Waypoint wp : List.copyOf(client.getWaypoints("alvovik"))) {
                String questId = wp.getCustomData(QUEST_KEY);
                Quest q = questId == null ? null : open.get(questId);
                // A waypoint with no quest id, or whose quest is no longer open, is removed. Two
                // waypoints with the same open id are both kept and refreshed.
                if (q == null) {
                    client.removeWaypoint("alvovik", wp);
                    removed++;
                } else {
                    kept.add(questId);
                    place(wp, q);
                }
            }
            int added = 0;
            // Any open quest that matched no surviving waypoint gets a new one.
            for (Map.Entry<String, Quest> entry : open.entrySet()) {
                if (!kept.contains(entry.getKey())) {
                    add(client, entry.getKey(), entry.getValue());
                    added++;
                }
            }
            if (added > 0 || removed > 0) {
                Alvovik.LOGGER.info("JourneyMap quest waypoints: {} added, {} removed, {} open",
                        added, removed, open.size());
            }
            lastProblem = null;
        } catch (RuntimeException e) {
            // Each distinct problem is logged once.
            if (!e.toString().equals(lastProblem)) {
                Alvovik.LOGGER.warn("Could not update JourneyMap quest waypoints: {}", e.toString());
            }
            lastProblem = e.toString();
        }
    }

    /** Removes every quest waypoint. */
    public static void clear() {
        IClientAPI client = api();
        if (client == null) {
            return;
        }
        try {
            client.removeAllWaypoints("alvovik");
        } catch (RuntimeException e) {
            Alvovik.LOGGER.warn("Could not clear JourneyMap quest waypoints: {}", e.toString());
        }
    }

    private static void collect(List<Quest> quests, Map<String, Quest> out) {
        for (Quest q : quests) {
            // A quest qualifies only if it is not completed, is a TRAVEL quest, is not relative,
            // and has a dimension. Daily quests qualify only while tracked, so an untracked daily
            // travel quest gets no waypoint, or loses the one it had.
            if (!q.completed && q.type == QuestType.TRAVEL && !q.relative && !q.dimension.isEmpty()
                    && (q.source != QuestSource.DAILY || q.tracked)) {
                out.put(q.id.toString(), q);
            }
        }
    }

    private static void add(IClientAPI client, String id, Quest q) {
        // targetY returns the quest's own Y or the scanned surface. Only when both are UNKNOWN is
        // the height guessed and tagged "guess". A surface found here gets no tag, so place
        // rescans it only if its Y is 0 or below.
        int y = targetY(q);
        boolean guessed = y == UNKNOWN;
        if (guessed) {
            y = guessY(q);
        }
        Waypoint wp = WaypointFactory.createWaypoint(id,
                new BlockPos(q.x, y, q.z), q.title().getString(), q.dimension, true);
        markOwner(wp);
        wp.setColor(GOLD);
        wp.setEnabled(true);
        wp.setPersistent(true);
        wp.setCustomData(QUEST_KEY, id);
        if (guessed) {
            wp.setCustomData("height", HEIGHT_GUESSED);
        }
        client.addWaypoint("alvovik", wp);
    }

    /** Tags the waypoint with the mod id through {@code setModId}, looked up by name. */
    private static void markOwner(Waypoint wp) {
        try {
            wp.getClass().getMethod("setModId", String.class).invoke(wp, "alvovik");
        } catch (ReflectiveOperationException e) {
            Alvovik.LOGGER.warn("JourneyMap waypoint could not be tagged as a Alvovik waypoint: {}", e.toString());
        }
    }

    /**
     * Updates the waypoint's name and height. A guessed height is replaced once the surface is known.
     */
    private static void place(Waypoint wp, Quest q) {
        wp.setName(q.title().getString());

        int y = wp.getY();
        // A height counts as unfinished if it was tagged as a guess or sits at 0 or below.
        boolean unfinished = HEIGHT_GUESSED.equals(wp.getCustomData("height")) || y <= 0;
        // A known quest Y always wins and overrides any earlier guess or surface.
        if (q.y != UNKNOWN) {
            y = q.y;
            wp.setCustomData("height", "known");
        } else if (unfinished) {
            int surface = surfaceY(q);
            if (surface != UNKNOWN) {
                y = surface;
                wp.setCustomData("height", "surface");
            } else if (y <= 0) {
                y = guessY(q);
            }
        }
        wp.setBlockPos(new BlockPos(q.x, y, q.z));
    }

    private static int targetY(Quest q) {
        if (q.y != UNKNOWN) {
            return q.y;
        }
        return surfaceY(q);
    }

    /**
     * The Y just above the first sturdy floor in the quest's column, or {@link #UNKNOWN} when the player is in
     * another dimension or the chunk is not loaded.
     */
    private static int surfaceY(Quest q) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // Dimensions are compared as resource location strings such as minecraft:overworld.
        if (level == null || !level.dimension().location().toString().equals(q.dimension)) {
            return UNKNOWN;
        }
        // The shift by 4 gives chunk coordinates and floors negative values; example: x = -17
        // gives chunk -2.
        if (!level.hasChunk(q.x >> 4, q.z >> 4)) {
            return UNKNOWN;
        }
        int min = level.getMinBuildHeight();
        // Start just below the heightmap top when that block is sturdy; otherwise scan down from the top.
        int hinted = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, q.x, q.z);
        // The fallback start is max - 2, so pos.above() is at most max - 1, the highest in-bounds
        // Y.
        int start = level.getMaxBuildHeight() - 2;
        if (hinted > min && hinted < level.getMaxBuildHeight()) {
            BlockPos hintedGround = new BlockPos(q.x, hinted - 1, q.z);
            if (level.getBlockState(hintedGround).isFaceSturdy(level, hintedGround, Direction.UP)) {
                start = hinted - 1;
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(q.x, start, q.z);
        // Scans downward while y > min, so the bottom layer is never tested. It returns the Y
        // above the first sturdy top face whose block above is air or passable, such as a flower.
        for (int y = start; y > min; y--) {
            pos.setY(y);
            if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) {
                BlockState above = level.getBlockState(pos.above());
                if (above.isAir() || !above.blocksMotion()) {
                    return y + 1;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * In the quest's dimension, the guess is the player's Y, floored at 1. Because it is always at
     * least 1, place does not re-guess it on every sync. In any other dimension the guess is 64.
     */
    private static int guessY(Quest q) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null
                && mc.level.dimension().location().toString().equals(q.dimension)) {
            return Math.max(mc.player.getBlockY(), 1);
        }
        return 64;
    }
}
