package com.alvovik.client;

import com.alvovik.Alvovik;

import net.neoforged.fml.ModList;

/**
 * Calls into JourneyMapQuests by reflection, only when JourneyMap is loaded, so that class never
 * loads otherwise. A failure turns the waypoints off for the rest of the session.
 */
public final class JourneyMapBridge {

    /**
     * Once set, stays set until the game restarts, so a failing bridge is not retried.
     */
    private static boolean broken;

    private JourneyMapBridge() {
    }

    public static void sync() {
        invoke("sync");
    }

    public static void clear() {
        invoke("clear");
    }

    /**
     * Looked up by name so JourneyMapQuests, which depends on JourneyMap, never loads when the mod
     * is absent.
     */
    private static void invoke(String method) {
        if (broken || !ModList.get().isLoaded("journeymap")) {
            return;
        }
        try {
            Class.forName("com.alvovik.client.JourneyMapQuests").getMethod(method).invoke(null);
        } catch (Throwable t) {
            broken = true;
            Alvovik.LOGGER.warn("JourneyMap quest waypoints ({}) failed, so they're off for this session: {}",
                    method, t.toString());
        }
    }
}
