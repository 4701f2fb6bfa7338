// Stand-in for Minecraft 1.21.1: MinecraftServer, the integrated server: world folder, levels, players, task queue and ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final Path worldFolder;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private final Thread serverThread;
    @Nullable
    private Commands commands;
    private int tickCount;
    private boolean pvp = true;

    /** A server over {@code worldFolder} with the overworld, the nether and the end. */
    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.seed = seed;
        this.serverThread = Thread.currentThread();
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        this.playerList = new PlayerList(this);
    }

    public Path getWorldFolder() {
        return worldFolder;
    }

    public long getWorldSeed() {
        return seed;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.shared();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean allowed) {
        pvp = allowed;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** The permission level of a profile: its op level in the player list, 0 for others. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile.getId());
    }

    // ---- tasks and ticks ----

    /** Queues the task; it runs on the next tick. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the tasks queued so far (tasks they queue wait for the next call); false when none were queued. */
    public boolean runQueuedTasks() {
        List<Runnable> now;
        synchronized (tasks) {
            now = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable r : now) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e); // as the game's task loop does
            }
        }
        return !now.isEmpty();
    }

    /** One server tick: the queued tasks, then every level's tick. Tick events are the host's to post. */
    public void tick() {
        runQueuedTasks();
        tickCount++;
        // Levels get a time budget that never runs out, unlike the game, which passes the time
        // left in the tick.
        for (ServerLevel level : getAllLevels()) level.tick(() -> true);
    }

    // ---- saving ----

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        // The three flags are ignored and the result is always true. Only each level's saved data
        // is written; the game's saveEverything also saves players and chunks.
        for (ServerLevel level : getAllLevels()) level.save();
        return true;
    }

    public void save() {
        saveEverything(true, true, true);
    }

    /** Saves and marks the server stopped (events are the host's to post). */
    public void stopServer() {
        // This only saves. The game's stopServer also removes the players and closes the levels.
        save();
    }

    // ---- commands and console ----

    public Commands getCommands() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), level, 4, "Server",
                Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }
}
