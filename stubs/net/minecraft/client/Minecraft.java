// Stand-in for Minecraft 1.21.1: Minecraft, the one local client: player, level, screen, HUD, input and its task queue.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    /** HUD layers, filled by RegisterGuiLayersEvent. */
    public final GuiLayerManager guiLayers = new GuiLayerManager();
    /** Where the host's mouse last was, used when drawing the screen (hover, tooltips). */
    public int mouseX = -1;
    public int mouseY = -1;

    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private ClientPacketListener connection;
    private MinecraftServer server;

    private Minecraft() {
        instance = this;
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this);
        entityRenderDispatcher = new EntityRenderDispatcher(this);
    }

    /** The one client; made on first use, so it exists before any mod code asks for it. */
    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    // --- accessors the mod uses ---------------------------------------------------------------

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Queues the task; the host runs the queue with {@link #runTasks()} (and every tick). */
    public void execute(Runnable task) {
        // This always queues, even on the client's own thread. Minecraft runs the task at once
        // when called on its own thread outside a running task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queue until it is empty; false when it was empty already. */
    public boolean runTasks() {
        boolean ran = false;
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return ran;
            }
            ran = true;
            task.run();
        }
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && next != old) {
            old.removed();
        }
        // A null screen stays null here. Minecraft opens the title screen instead when no level is
        // loaded, and the death screen when the player is dead.
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // --- host entry points ------------------------------------------------------------------

    /** Logs the local client in as the given server player: its level, player, connection and game mode. */
    public void login(ServerPlayer serverPlayer) {
        server = serverPlayer.serverLevel().getServer();
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(this, level, serverPlayer);
        connection = new ClientPacketListener(this, server);
        gameMode = new MultiPlayerGameMode(this, serverPlayer);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player, connection));
    }

    /** Disconnects: closes the screen, posts LoggingOut and forgets the world. */
    public void logout() {
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, connection));
        player = null;
        level = null;
        connection = null;
        gameMode = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    /** One client tick: queued tasks, ClientTickEvent.Pre, the screen's tick, ClientTickEvent.Post. */
    public void tick() {
        runTasks();
        if (player != null) {
            syncPlayer();
            gameMode.syncMenu();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        runTasks();
    }

    /** Follows the server player: its dimension (a new client level), position and rotation. */
    private void syncPlayer() {
        ServerPlayer sp = player.serverPlayer();
        if (level == null || level.source() != sp.serverLevel()) {
            level = new ClientLevel(sp.serverLevel());
            player.setClientLevel(level);
        }
        player.syncFromServer();
    }

    /** Draws the open screen (or nothing) and returns what was drawn. */
    public GuiGraphics renderScreen() {
        if (player != null) {
            syncPlayer();
        }
        GuiGraphics graphics = new GuiGraphics(this);
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0f);
        }
        return graphics;
    }

    /** Draws the HUD layers and returns what was drawn. */
    public GuiGraphics renderHud() {
        GuiGraphics graphics = new GuiGraphics(this);
        if (level != null && player != null) {
            syncPlayer();
            guiLayers.render(graphics, DeltaTracker.ONE);
        }
        return graphics;
    }

    public boolean click(double x, double y, int button) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (screen == null) {
            return false;
        }
        Screen target = screen;
        boolean handled = target.mouseClicked(x, y, button);
        if (screen == target) {
            target.mouseReleased(x, y, button);
        }
        return handled;
    }

    public boolean drag(double fromX, double fromY, double toX, double toY) {
        if (screen == null) {
            return false;
        }
        Screen target = screen;
        boolean handled = target.mouseClicked(fromX, fromY, 0);
        if (screen == target) {
            target.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
            target.mouseReleased(toX, toY, 0);
        }
        mouseX = (int) toX;
        mouseY = (int) toY;
        return handled;
    }

    public boolean scroll(double x, double y, double amount) {
        mouseX = (int) x;
        mouseY = (int) y;
        return screen != null && screen.mouseScrolled(x, y, 0, amount);
    }

    /** Types the text into the open screen, one character at a time. */
    public void type(String text) {
        text.chars().forEach(c -> {
            if (screen != null) {
                screen.charTyped((char) c, 0);
            }
        });
    }

    public boolean pressKey(int keyCode) {
        return pressKey(keyCode, 0);
    }

    /**
     * A key press (and release) with GLFW modifier bits (1 shift, 2 control, 4 alt). With a screen open it
     * goes to the screen; otherwise F1/F3 toggle the HUD/debug screen and other keys click their mappings.
     */
    public boolean pressKey(int keyCode, int modifiers) {
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, (modifiers & 1) != 0);
        InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, (modifiers & 2) != 0);
        InputConstants.setKeyDown(InputConstants.KEY_LALT, (modifiers & 4) != 0);
        try {
            // F3 toggles the debug screen at once, and F3 combinations such as F3+H are not
            // handled. Minecraft toggles on F3's release, and only when no combination was used.
            InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
            if (screen != null) {
                Screen target = screen;
                boolean handled = target.keyPressed(keyCode, 0, modifiers);
                target.keyReleased(keyCode, 0, modifiers);
                return handled;
            }
            // In game F1 hides the HUD and F3 shows the debug screen; other keys click their mappings.
            if (keyCode == GLFW.GLFW_KEY_F1) options.hideGui = !options.hideGui;
            else if (keyCode == GLFW.GLFW_KEY_F3) debugOverlay.toggleOverlay();
            else KeyMapping.click(key);
            return true;
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, false);
            InputConstants.setKeyDown(InputConstants.KEY_LALT, false);
        }
    }

    /** Points the crosshair at a block face. */
    public void lookAt(BlockPos pos, Direction face) {
        crosshairPickEntity = null;
        hitResult = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    /** Points the crosshair at an entity. */
    public void lookAt(Entity entity) {
        crosshairPickEntity = entity;
        hitResult = new EntityHitResult(entity);
    }

    public void lookAtNothing() {
        crosshairPickEntity = null;
        hitResult = null;
    }
}
