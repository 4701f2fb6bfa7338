// Stand-in for NeoForge 21.1: VanillaGuiLayers, the ids of the vanilla HUD layers (for ordering mod layers).
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Names fewer vanilla layers than NeoForge, which also has ones such as ARMOR_LEVEL, AIR_LEVEL and
 * DEBUG_OVERLAY.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation PLAYER_HEALTH = ResourceLocation.withDefaultNamespace("player_health");
    public static final ResourceLocation FOOD_LEVEL = ResourceLocation.withDefaultNamespace("food_level");
    public static final ResourceLocation EXPERIENCE_BAR = ResourceLocation.withDefaultNamespace("experience_bar");
    public static final ResourceLocation SELECTED_ITEM_NAME = ResourceLocation.withDefaultNamespace("selected_item_name");
    public static final ResourceLocation EFFECTS = ResourceLocation.withDefaultNamespace("effects");
    public static final ResourceLocation BOSS_OVERLAY = ResourceLocation.withDefaultNamespace("boss_overlay");
    public static final ResourceLocation SCOREBOARD_SIDEBAR = ResourceLocation.withDefaultNamespace("scoreboard_sidebar");
    public static final ResourceLocation OVERLAY_MESSAGE = ResourceLocation.withDefaultNamespace("overlay_message");
    public static final ResourceLocation TITLE = ResourceLocation.withDefaultNamespace("title");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
    public static final ResourceLocation TAB_LIST = ResourceLocation.withDefaultNamespace("tab_list");
    public static final ResourceLocation SUBTITLE_OVERLAY = ResourceLocation.withDefaultNamespace("subtitle_overlay");

    /** Vanilla order, bottom to top. */
    static final List<ResourceLocation> ORDER = List.of(CAMERA_OVERLAYS, CROSSHAIR, HOTBAR, PLAYER_HEALTH,
            FOOD_LEVEL, EXPERIENCE_BAR, SELECTED_ITEM_NAME, EFFECTS, BOSS_OVERLAY, SCOREBOARD_SIDEBAR,
            OVERLAY_MESSAGE, TITLE, CHAT, TAB_LIST, SUBTITLE_OVERLAY);

    private VanillaGuiLayers() {
    }
}
