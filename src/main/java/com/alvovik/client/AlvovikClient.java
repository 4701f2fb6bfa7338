/*
 * Client-side entry point, loaded only on the physical client. The constructor registers the
 * client config and its config screen. It adds mod-bus listeners that register the journal key,
 * two HUD layers, two menu screens, and the block-entity and entity renderers. It also adds
 * game-bus listeners for ticks and logout. Each client tick drains journal-key clicks and, while a
 * level is loaded and ClientData.received is set, calls JourneyMapBridge.sync every 100 such
 * ticks. Logging out calls JourneyMapBridge.clear and then ClientData.clear.
 */
package com.alvovik.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alvovik.Alvovik;
import com.alvovik.client.screen.DisplayCaseScreen;
import com.alvovik.client.screen.JournalScreen;
import com.alvovik.client.screen.ShopRegisterScreen;
import com.alvovik.registry.ModBlockEntities;
import com.alvovik.registry.ModEntities;
import com.alvovik.registry.ModMenus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

@Mod(value = "alvovik", dist = Dist.CLIENT)
public final class AlvovikClient {
    /**
     * Registered in onRegisterKeys and polled in onClientTick. The IN_GAME context limits
     * conflicts to other in-game bindings. The default key is semicolon, listed under the mod's
     * own category.
     */
    public static final KeyMapping JOURNAL_KEY = new KeyMapping("key.alvovik.journal",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SEMICOLON,
            "key.categories.alvovik");

    /**
     * Counts only ticks where a level is loaded and ClientData.received is true, because the && in
     * onClientTick short-circuits before the increment. It is reset on reaching 100, so sync runs
     * every 100 counted ticks, about five seconds at 20 ticks per second.
     */
    private static int pinTicks;

    /**
     * Mod-bus listeners handle the one-time registration events fired during startup. The two
     * NeoForge.EVENT_BUS listeners run throughout play.
     */
    public AlvovikClient(ModContainer container, IEventBus modBus) {
        container.registerConfig(ModConfig.Type.CLIENT, AlvovikClientConfig.SPEC);
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modBus.addListener(AlvovikClient::onRegisterKeys);
        modBus.addListener(AlvovikClient::onRegisterLayers);
        modBus.addListener(AlvovikClient::onRegisterScreens);
        modBus.addListener(AlvovikClient::onRegisterRenderers);
        modBus.addListener(DisplayCaseModel::registerModels);
        modBus.addListener(DisplayCaseModel::wrapModels);

        NeoForge.EVENT_BUS.addListener(AlvovikClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(AlvovikClient::onLoggingOut);
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(JOURNAL_KEY);
    }

    private static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // registerAboveAll puts the quest tracker over every other GUI layer.
        event.registerAboveAll(Alvovik.id("quest_tracker"), new QuestHud());
        // Drawn just above the crosshair layer.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, Alvovik.id("shop_lookup"), new ShopLookupHud());
    }

    private static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.DISPLAY_CASE.get(),
                (menu, inventory, title) -> new DisplayCaseScreen(menu, inventory, title));
        event.register(ModMenus.SHOP_REGISTER.get(),
                (menu, inventory, title) -> new ShopRegisterScreen(menu, inventory, title));
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.DISPLAY_CASE.get(), DisplayCaseRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.QUEST_BOARD.get(), QuestBoardRenderer::new);
        event.registerEntityRenderer(ModEntities.GUILD_NPC.get(), GuildNpcRenderer::new);
    }

    /**
     * The while loop drains every queued click in one tick. After the first setScreen, mc.screen
     * is no longer null, so the remaining clicks are consumed without opening a second journal.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        while (JOURNAL_KEY.consumeClick()) {
            if (mc.screen == null && mc.player != null) {
                mc.setScreen(new JournalScreen());
            }
        }
        // Example: with a level loaded and data received, the 100th counted tick makes pinTicks
        // 100. That triggers a sync and resets the counter, so the next sync comes 100 counted
        // ticks later.
        if (mc.level != null && ClientData.received && ++pinTicks >= 100) {
            pinTicks = 0;
            JourneyMapBridge.sync();
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        JourneyMapBridge.clear();
        ClientData.clear();
    }
}
