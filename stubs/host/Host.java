// Stand-in for the game host / launcher: loads the mod, runs the integrated server and the local client, and acts for players.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;

import host.twitch.TwitchStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.*;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.*;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.*;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.*;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.*;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.*;
import net.neoforged.fml.common.*;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.*;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.*;
import net.neoforged.neoforge.event.entity.player.*;
import net.neoforged.neoforge.event.level.*;
import net.neoforged.neoforge.event.server.*;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.ComponentItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import journeymap.api.client.impl.ClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * The host's part and no more: mod loading, the integrated server's life (start, ticks, saves,
 * stop), players logging in and out, and each player action done the way the game does it.
 * The client is the one local {@link Minecraft}; its screen prints as text and takes clicks and keys.
 */
public final class Host {
    /** The package whose compiled classes are scanned for @Mod and @EventBusSubscriber. */
    public static final String MOD_PACKAGE = "com.alvovik";
    private static final Dist DIST = Dist.CLIENT;
    private static final Map<String, ModContainer> CONTAINERS = new LinkedHashMap<>();
    private static final Map<String, IEventBus> BUSES = new LinkedHashMap<>();
    private static boolean loaded;

    static {
        // The event bus logs through log4j-api, which has no backend here: its simple logger, without the warning.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final Path runDir;
    private final Consumer<String> out;
    private final Minecraft mc = Minecraft.getInstance();
    private final Map<String, ServerPlayer> online = new LinkedHashMap<>();
    @Nullable
    private MinecraftServer server;
    @Nullable
    private ServerPlayer current;
    @Nullable
    private TwitchStandIn twitch;

    /**
     * A host over the run folder (world/ and config/ live in it); what players receive goes to out. Other mods present
     * beside alvovik (journeymap, curios ...) are the given ids, else those the system property host.mods lists.
     */
    public Host(Path runDir, Consumer<String> out, String... mods) {
        this.runDir = runDir.toAbsolutePath();
        this.out = out;
        FMLPaths.setGameDir(this.runDir);
        loadMods();
        ModList.get().getLoaded().forEach(id -> ModList.get().setLoaded(id, id.equals("alvovik")));
        for (String id : mods.length > 0 ? mods : System.getProperty("host.mods", "").split(",")) if (!id.isBlank()) ModList.get().setLoaded(id.strip(), true);
        if (ModList.get().isLoaded("journeymap")) { // JourneyMap hands its API to the @JourneyMapPlugin classes as it starts
            for (Class<?> c : scan(MOD_PACKAGE)) if (c.isAnnotationPresent(JourneyMapPlugin.class)) journeyMapPlugin(c);
        }
        for (ModContainer c : CONTAINERS.values()) c.getConfigs().forEach(ModConfig::load);
        wire();
    }

    // ---- 1. loading ----

    private static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        ModList.get().setLoaded("alvovik", true);
        BuiltInRegistries.bootStrap();
        Items.AIR.getDescriptionId(); // vanilla blocks, items and the rest register themselves
        List<Class<?>> classes = scan(MOD_PACKAGE);
        List<Class<?>> mods = new ArrayList<>(classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)
                && List.of(c.getAnnotation(Mod.class).dist()).contains(DIST)).toList());
        mods.sort(Comparator.comparingInt(c -> -c.getAnnotation(Mod.class).dist().length)); // the one-side classes last
        for (Class<?> c : mods) {
            String id = c.getAnnotation(Mod.class).value();
            ModContainer container = CONTAINERS.computeIfAbsent(id, ModContainer::new);
            IEventBus bus = BUSES.computeIfAbsent(id, k -> BusBuilder.builder().markerType(IModBusEvent.class).build());
            construct(c, bus, container);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s == null || !List.of(s.value()).contains(DIST)) continue;
            IEventBus bus = s.bus() == EventBusSubscriber.Bus.MOD ? BUSES.get(s.modid()) : NeoForge.EVENT_BUS;
            if (bus != null) bus.register(c);
        }
        // Every registry fills from the DeferredRegisters: these first, in NeoForge's order, then the rest.
        Set<ResourceLocation> order = new LinkedHashSet<>();
        for (ResourceKey<?> key : List.of(Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM,
                Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB)) order.add(key.location());
        order.addAll(BuiltInRegistries.REGISTRY.keySet());
        for (ResourceLocation id : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            modBus(new RegisterEvent(registry.key(), registry));
        }
        // NeoForge's own provider for vanilla items: a shulker box's 27 slots over its container component.
        Capabilities.ItemHandler.ITEM.register((stack, context) -> new ComponentItemHandler(stack, DataComponents.CONTAINER, 27), Blocks.SHULKER_BOX);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        modBus(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus(new RegisterPayloadHandlersEvent());
        Minecraft mc = Minecraft.getInstance();
        modBus(new RegisterKeyMappingsEvent(mc.options));
        modBus(new RegisterGuiLayersEvent(mc.guiLayers));
        modBus(new RegisterMenuScreensEvent());
        modBus(new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher(), mc.getBlockEntityRenderDispatcher()));
        modBus(new ModelEvent.RegisterAdditional());
        modBus(new ModelEvent.ModifyBakingResult());
    }

    private static void journeyMapPlugin(Class<?> c) {
        try {
            ClientAPI.INSTANCE.initialize((IClientPlugin) c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + c.getName(), e);
        }
    }

    private static void modBus(Event event) {
        for (IEventBus bus : BUSES.values()) bus.post(event);
    }

    /** Builds a @Mod class with the arguments its constructor declares. */
    private static void construct(Class<?> c, IEventBus bus, ModContainer container) {
        Constructor<?> ctor = c.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == IEventBus.class ? bus : types[i] == ModContainer.class ? container
                    : types[i] == Dist.class ? DIST : null;
        }
        try {
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Every class compiled under the package (a class folder on the class path), loaded without initialising. */
    private static List<Class<?>> scan(String pkg) {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader cl = Host.class.getClassLoader();
        try {
            Enumeration<java.net.URL> roots = cl.getResources(pkg.replace('.', '/'));
            while (roots.hasMoreElements()) {
                Path root = Path.of(roots.nextElement().toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                        out.add(Class.forName(pkg + "." + rel.substring(0, rel.length() - 6), false, cl));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan " + pkg, e);
        }
        return out;
    }

    /** The game's hooks the stand-in leaves to the host: events for deaths, placing, trades; menus, packets, messages. */
    private void wire() {
        Player.messageListener = (player, message, overlay) -> print(player, (overlay ? "(action bar) " : "") + message.getString());
        ServerGamePacketListenerImpl.packetSink = (player, packet) -> {
            String title = packet instanceof ClientboundSetTitleTextPacket t ? "(title) " + t.text().getString()
                    : packet instanceof ClientboundSetSubtitleTextPacket t ? "(subtitle) " + t.text().getString() : "";
            if (!title.isBlank() && !title.endsWith(") ")) print(player, title);
        };
        LivingEntity.deathListener = new LivingEntity.DeathListener() {
            @Override
            public boolean onDeath(LivingEntity entity, DamageSource source) {
                return !cancelled(new LivingDeathEvent(entity, source));
            }

            @Override
            public boolean onDrops(LivingEntity entity, DamageSource source,
                                   Collection<ItemEntity> drops, boolean recentlyHit) {
                return !cancelled(new LivingDropsEvent(entity, source, drops, recentlyHit));
            }
        };
        BlockItem.placeListener = (ctx, pos, placed, replaced) -> !cancelled(new BlockEvent.EntityPlaceEvent(ctx.getLevel(), pos,
                placed, ctx.getLevel().getBlockState(pos.relative(ctx.getClickedFace().getOpposite())), ctx.getPlayer()));
        MerchantMenu.tradeListener = (player, offer, merchant) -> {
            if (merchant instanceof AbstractVillager v) NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(player, offer, v));
        };
        ServerPlayer.menuListener = ClientPacketListener.menuListener();
        PacketDistributor.connectClient(() -> mc.player, mc::execute);
    }

    private static boolean cancelled(Event event) {
        return NeoForge.EVENT_BUS.post(event) instanceof ICancellableEvent c && c.isCanceled();
    }

    private void print(Player player, String text) {
        out.accept("[" + player.getGameProfile().getName() + "] " + text);
    }

    // ---- 2. the server ----

    public MinecraftServer server() {
        if (server == null) throw new IllegalStateException("The server is not running (start it)");
        return server;
    }

    public boolean running() {
        return server != null;
    }

    /** Starts the integrated server on run/world: level data, the saved world, commands, ServerStartingEvent. */
    public void start() {
        if (server != null) return;
        Path world = runDir.resolve("world");
        CompoundTag levelDat = read(world.resolve("level.dat"));
        long seed = levelDat != null ? levelDat.getLong("Seed") : new Random().nextLong();
        server = new MinecraftServer(world, seed);
        server.overworld().setFlatGround(true);
        if (levelDat != null) {
            server.overworld().setGameTime(levelDat.getLong("Time"));
            server.overworld().setDayTime(levelDat.getLong("DayTime"));
        }
        for (ServerLevel level : server.getAllLevels()) loadWorld(level);
        Commands commands = server.getCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        settle();
    }

    /** Game ticks: ServerTickEvent.Pre, the server's tick (queued tasks, levels), ServerTickEvent.Post, the client's tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server()));
            server.tick();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            mc.tick();
            settle();
        }
    }

    /** Runs queued server and client work (payload handlers, server.execute) until both queues are quiet. */
    public void settle() {
        for (int round = 0; round < 1000; round++) {
            boolean ran = server != null && server.runQueuedTasks();
            ran |= mc.runTasks();
            if (mc.player != null && mc.gameMode != null) mc.gameMode.syncMenu();
            if (!ran) return;
        }
    }

    /** Ticks at the game's pace (20 a second, in real time) until done holds or the seconds pass; whether it held. */
    public boolean tickUntil(java.util.function.BooleanSupplier done, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Saves players, saved data and the world, as the game's save does. */
    public void save() {
        for (ServerPlayer p : online.values()) savePlayer(p);
        server().save();
        for (ServerLevel level : server.getAllLevels()) saveWorld(level);
        // Only the seed and the two times are written here, whereas the game's level.dat keeps
        // them and much more under a Data tag.
        CompoundTag dat = new CompoundTag();
        dat.putLong("Seed", server.getWorldSeed());
        dat.putLong("Time", server.overworld().getGameTime());
        dat.putLong("DayTime", server.overworld().getDayTime());
        write(server.getWorldFolder().resolve("level.dat"), dat);
    }

    /** Stops the server: players saved and logged out, everything saved, ServerStoppedEvent. */
    public void stop() {
        if (server == null) return;
        for (String name : List.copyOf(online.keySet())) logout(name);
        save();
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
        current = null;
    }

    private Path playerFile(UUID id) {
        return server().getWorldFolder().resolve("playerdata").resolve(id + ".dat");
    }

    private void savePlayer(ServerPlayer p) {
        CompoundTag tag = p.saveWithoutId(new CompoundTag());
        tag.putString("Dimension", p.level().dimension().location().toString());
        write(playerFile(p.getUUID()), tag);
    }

    /** The world's blocks, block entities and entities of one dimension, in one file (a stand-in for region files). */
    private Path worldFile(ServerLevel level) {
        return server().getWorldFolder().resolve("region").resolve(level.dimension().location().getPath() + ".dat");
    }

    private void saveWorld(ServerLevel level) {
        ListTag blocks = new ListTag(), entities = new ListTag(), blockEntities = new ListTag();
        level.getSetBlocks().forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.putLong("Pos", pos.asLong());
            b.putString("State", stateString(state));
            blocks.add(b);
        });
        for (BlockEntity be : level.getBlockEntities()) blockEntities.add(be.saveWithFullMetadata(level.registryAccess()));
        for (Entity e : level.getAllEntities()) {
            CompoundTag t = new CompoundTag();
            if (!(e instanceof Player) && e.save(t)) entities.add(t);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        tag.put("BlockEntities", blockEntities);
        tag.put("Entities", entities);
        write(worldFile(level), tag);
    }

    private void loadWorld(ServerLevel level) {
        CompoundTag tag = read(worldFile(level));
        if (tag == null) return;
        for (Tag b : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            BlockState state = parseState(((CompoundTag) b).getString("State"));
            if (state != null) level.setBlock(BlockPos.of(((CompoundTag) b).getLong("Pos")), state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        for (Tag b : tag.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) b;
            BlockEntity be = level.getBlockEntity(new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z")));
            if (be != null) be.loadWithComponents(t, level.registryAccess());
        }
        for (Tag b : tag.getList("Entities", Tag.TAG_COMPOUND)) {
            Entity e = EntityType.byString(((CompoundTag) b).getString("id")).map(type -> (Entity) type.create(level)).orElse(null);
            if (e == null) continue;
            e.load((CompoundTag) b);
            level.addLoadedEntity(e);
        }
    }

    /** A block state as the game writes it: id[prop=value,...]. */
    public static String stateString(BlockState state) {
        StringBuilder sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        List<String> props = new ArrayList<>();
        state.getValues().forEach((p, v) -> props.add(p.getName() + "=" + valueName(p, v)));
        return props.isEmpty() ? sb.toString() : sb.append(props).toString().replace(" ", "");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property p, Comparable v) {
        return p.getName(v);
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parseState(String text) {
        int b = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(b < 0 ? text : text.substring(0, b))).orElse(null);
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        if (b >= 0) {
            for (String kv : text.substring(b + 1, text.length() - 1).split(",")) {
                String[] parts = kv.split("=", 2);
                for (Property p : state.getProperties()) {
                    if (p.getName().equals(parts[0])) {
                        var v = p.getValue(parts[1]);
                        if (v.isPresent()) state = state.setValue(p, (Comparable) v.get());
                    }
                }
            }
        }
        return state;
    }

    @Nullable
    private static CompoundTag read(Path file) {
        try {
            return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- 3. players ----

    /** Logs a player in (op level 0-4, or -1 to keep what the server has); the first while no client is connected is the local client. */
    public ServerPlayer login(String name, int opLevel) {
        MinecraftServer s = server();
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) return current = online.get(name.toLowerCase(Locale.ROOT));
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        if (opLevel > 0) s.getPlayerList().op(profile, opLevel);
        else if (opLevel == 0) s.getPlayerList().deop(profile);
        CompoundTag saved = read(playerFile(profile.getId()));
        ServerLevel level = s.overworld();
        if (saved != null) {
            ServerLevel dim = s.getLevel(key(Registries.DIMENSION, saved.getString("Dimension")));
            if (dim != null) level = dim;
        }
        ServerPlayer p = new ServerPlayer(s, level, profile);
        if (saved != null) {
            p.load(saved);
        } else {
            BlockPos spawn = level.getSharedSpawnPos();
            p.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        }
        boolean local = ServerGamePacketListenerImpl.localClient() == null;
        p.connection = new ServerGamePacketListenerImpl(p, local);
        s.getPlayerList().placeNewPlayer(p);
        online.put(name.toLowerCase(Locale.ROOT), p);
        if (local) mc.login(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        p.refreshTabListName();
        current = p;
        tick(1); // a player joins during a server tick, so that tick's end (ServerTickEvent.Post) follows
        return p;
    }

    /** Logs a player out: the client leaves (screen closed), PlayerLoggedOutEvent, data saved, out of the world. */
    public void logout(String name) {
        ServerPlayer p = online.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        if (p.connection != null && p.connection.isLocal()) {
            mc.logout();
            p.connection.disconnect();
        }
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        savePlayer(p);
        server().getPlayerList().remove(p);
        if (current == p) current = online.values().stream().findFirst().orElse(null);
        settle();
    }

    /** Makes the named online player the one who acts. */
    public ServerPlayer as(String name) {
        ServerPlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        return current = p;
    }

    public ServerPlayer player() {
        if (current == null) throw new IllegalStateException("No player is logged in (login <name>)");
        return current;
    }

    public List<ServerPlayer> players() {
        return List.copyOf(online.values());
    }

    public boolean isLocal(ServerPlayer p) {
        return p.connection != null && p.connection.isLocal();
    }

    public void op(String name, int level) {
        server().getPlayerList().op(profile(name), level);
    }

    public void deop(String name) {
        server().getPlayerList().deop(profile(name));
    }

    private GameProfile profile(String name) {
        ServerPlayer p = online.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p.getGameProfile() : new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
    }

    // ---- 6. player actions ----

    /** Runs a command line as the current player. */
    public int command(String line) {
        int r = server().getCommands().performPrefixedCommand(player().createCommandSourceStack(), line.startsWith("/") ? line : "/" + line);
        settle();
        return r;
    }

    /** Chat: ServerChatEvent, then the line goes to every player (unless cancelled). */
    public void chat(String text) {
        ServerPlayer p = player();
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text, Component.literal(text)));
        if (!event.isCanceled()) {
            Component line = Component.literal("<").append(p.getDisplayName()).append("> ").append(event.getMessage());
            // The line goes out as a system message, whereas the game sends chat as a player chat
            // message.
            server.getPlayerList().broadcastSystemMessage(line, false);
        }
        settle();
    }

    /** An item stack from "id[components]" as /give reads it. */
    public ItemStack stack(String spec, int count) {
        try {
            ItemParser.ItemResult r = new ItemParser(RegistryAccess.shared()).parse(new StringReader(spec));
            return new ItemStack(r.item(), count, r.components());
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Gives items as /give does: into the inventory, the rest dropped at the player's feet. */
    public ItemStack give(String spec, int count) {
        ItemStack stack = stack(spec, count);
        give(stack.copy());
        return stack;
    }

    /** Wears a stack in one of the current player's Curios slots (0-7; air empties it), as the Curios screen does. */
    public ItemStack curio(int slot, String spec, int count) {
        if (!ModList.get().isLoaded("curios")) throw new IllegalStateException("Curios is not present (host.mods=curios)");
        ItemStack stack = spec.equals("air") ? ItemStack.EMPTY : stack(spec, count);
        CuriosApi.getCuriosInventory(player()).orElseThrow().getEquippedCurios().setStackInSlot(slot, stack.copy());
        settle();
        return stack;
    }

    /** Selects a hotbar slot (0-8). */
    public void select(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slots are 0-8");
        player().getInventory().selected = slot;
    }

    /** Places the held block at pos: a right-click on the face of a neighbouring block (the one below first). */
    public InteractionResult place(BlockPos pos) {
        Level level = player().level();
        for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP}) {
            BlockPos against = pos.relative(d);
            if (!level.getBlockState(against).isAir()) return useOn(against, d.getOpposite());
        }
        return useOn(pos, Direction.UP);
    }

    /** A right-click on a block face: RightClickBlock, then the block's useItemOn/useWithoutItem, then the item's useOn; each hand in turn. */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        ServerPlayer p = player();
        reach(p, Vec3.atCenterOf(pos));
        if (isLocal(p)) mc.lookAt(pos, face);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        return eachHand(hand -> {
            PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, pos, hit));
            return event.isCanceled() ? event.getCancellationResult() : useItemOn(p, hand, hit);
        });
    }

    /** Tries the main hand, then the off hand unless the first consumed the action or failed (as the client does). */
    private InteractionResult eachHand(java.util.function.Function<InteractionHand, InteractionResult> action) {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = action.apply(hand);
            if (result.consumesAction() || result == InteractionResult.FAIL) break;
        }
        settle();
        return result;
    }

    private InteractionResult useItemOn(ServerPlayer p, InteractionHand hand, BlockHitResult hit) {
        Level level = p.level();
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean skipBlock = p.isShiftKeyDown() && (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty());
        if (!skipBlock) {
            ItemInteractionResult r = state.useItemOn(stack, level, p, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult used = state.useWithoutItem(level, p, hit);
                if (used.consumesAction()) return used;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.useOn(new UseOnContext(p, hand, hit));
        if (p.hasInfiniteMaterials()) stack.setCount(count);
        return r;
    }

    /** Breaks a block: BreakEvent, playerWillDestroy, removal, then (not in creative) the drops as item entities. */
    public boolean breakBlock(BlockPos pos) {
        ServerPlayer p = player();
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        reach(p, Vec3.atCenterOf(pos));
        if (cancelled(new BlockEvent.BreakEvent(level, pos, state, p))) {
            settle();
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        BlockState removing = state.getBlock().playerWillDestroy(level, pos, state, p);
        boolean removed = level.removeBlock(pos, false);
        if (removed) state.getBlock().destroy(level, pos, removing);
        if (removed && !p.isCreative()) { // every block drops for any tool here (the stand-in has no tool tiers)
            state.getBlock().playerDestroy(level, p, pos, removing, be, p.getMainHandItem().copy());
        }
        settle();
        return removed;
    }

    /** Uses the held item (Item.use), main hand first; the hand gets what the use returns. */
    public InteractionResult use() {
        ServerPlayer p = player();
        return eachHand(hand -> {
            ItemStack stack = p.getItemInHand(hand);
            if (stack.isEmpty()) return InteractionResult.PASS;
            int count = stack.getCount();
            InteractionResultHolder<ItemStack> r = stack.use(p.level(), p, hand);
            if (p.hasInfiniteMaterials() && r.getObject() == stack) stack.setCount(count);
            if (r.getObject() != stack) p.setItemInHand(hand, r.getObject());
            return r.getResult();
        });
    }

    /** A right-click on an entity: EntityInteract, then its interact (mobInteract), then the item's interactLivingEntity. */
    public InteractionResult interact(Entity target) {
        ServerPlayer p = player();
        reach(p, target.position());
        if (isLocal(p)) mc.lookAt(target);
        return eachHand(hand -> {
            PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, hand, target));
            if (event.isCanceled()) return event.getCancellationResult();
            ItemStack stack = p.getItemInHand(hand);
            InteractionResult result = target.interact(p, hand);
            return result.consumesAction() || stack.isEmpty() || !(target instanceof LivingEntity living)
                    ? result : stack.interactLivingEntity(p, living, hand);
        });
    }

    /** The player kills the entity with a player attack (LivingDeathEvent and LivingDropsEvent fire). */
    public boolean kill(Entity target) {
        ServerPlayer p = player();
        boolean hit = target.hurt(p.damageSources().playerAttack(p), Float.MAX_VALUE);
        settle();
        return hit;
    }

    /** Spawns an entity by type id at pos, as /summon does (optional NBT merged in). */
    public Entity spawn(String typeId, Vec3 pos, @Nullable CompoundTag nbt) {
        ServerLevel level = player().serverLevel();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(key(Registries.ENTITY_TYPE, typeId).location())
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + typeId));
        Entity e = type.create(level, null, BlockPos.containing(pos.x, pos.y, pos.z), MobSpawnType.COMMAND, false, false);
        if (e == null) throw new IllegalArgumentException(typeId + " cannot be summoned");
        e.moveTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
        if (nbt != null) {
            CompoundTag tag = e.saveWithoutId(new CompoundTag()).merge(nbt);
            e.load(tag);
        }
        level.addFreshEntity(e);
        settle();
        return e;
    }

    /** Teleports the current player (to another dimension when given). */
    public void teleport(double x, double y, double z, @Nullable String dimension) {
        ServerPlayer p = player();
        ServerLevel level = p.serverLevel();
        if (dimension != null) {
            level = server().getLevel(key(Registries.DIMENSION, dimension));
            if (level == null) throw new IllegalArgumentException("Unknown dimension " + dimension);
        }
        p.teleportTo(level, x, y, z, p.getYRot(), p.getXRot());
        settle();
    }

    /** Turns the current player (the facing decides how placed blocks face). */
    public void look(float yaw, float pitch) {
        player().setYRot(yaw);
        player().setXRot(pitch);
        player().setYHeadRot(yaw);
    }

    /** Crafting an item: the player takes the result (ItemCraftedEvent). */
    public void craft(String spec, int count) {
        ServerPlayer p = player();
        ItemStack stack = stack(spec, count);
        stack.getItem().onCraftedBy(stack, p.level(), p);
        // The crafting grid handed to the event is an empty 9-slot container, whereas the game
        // passes the grid that holds the ingredients.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, stack, new SimpleContainer(9)));
        give(stack);
    }

    /** Taking smelted items out of a furnace (ItemSmeltedEvent). */
    public void smelt(String spec, int count) {
        ServerPlayer p = player();
        ItemStack stack = stack(spec, count);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(p, stack));
        give(stack);
    }

    /** Reeling in a catch (ItemFishedEvent; cancelled, nothing is caught). */
    public void fish(String spec, int count) {
        ServerPlayer p = player();
        List<ItemStack> drops = new ArrayList<>(List.of(stack(spec, count)));
        if (!cancelled(new ItemFishedEvent(p, drops, 1))) drops.forEach(this::give);
        settle();
    }

    private void give(ItemStack stack) {
        if (!player().getInventory().add(stack) && !stack.isEmpty()) player().drop(stack, false);
        settle();
    }

    /** Two parents bred by the player: BabyEntitySpawnEvent, then the baby joins the world. */
    @Nullable
    public AgeableMob breed(Mob a, Mob b) {
        ServerPlayer p = player();
        AgeableMob child = a instanceof AgeableMob ageable && b instanceof AgeableMob other ? ageable.getBreedOffspring(p.serverLevel(), other) : null;
        BabyEntitySpawnEvent event = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(a, b, child, p));
        AgeableMob baby = event.getChild();
        if (!event.isCanceled() && baby != null) {
            baby.setBaby(true);
            baby.moveTo(a.getX(), a.getY(), a.getZ(), 0, 0);
            p.serverLevel().addFreshEntity(baby);
        }
        settle();
        return event.isCanceled() ? null : baby;
    }

    /** The player tames an animal (AnimalTameEvent; tamable animals get the player as owner). */
    public boolean tame(Animal animal) {
        ServerPlayer p = player();
        boolean ok = !cancelled(new AnimalTameEvent(animal, p));
        if (ok && animal instanceof TamableAnimal t) t.tame(p);
        settle();
        return ok;
    }

    /** One trade of the villager's offer: the player pays, gets the result, and TradeWithVillagerEvent fires. */
    public MerchantOffer trade(AbstractVillager villager, int index) {
        ServerPlayer p = player();
        if (index >= villager.getOffers().size()) throw new IllegalArgumentException("It has " + villager.getOffers().size() + " offers");
        MerchantOffer offer = villager.getOffers().get(index);
        for (int pay = 0; pay < 2; pay++) { // first check both costs, then take them
            for (ItemStack cost : List.of(offer.getCostA(), offer.getCostB())) {
                int had = p.getInventory().clearOrCountMatchingItems(s -> ItemStack.isSameItem(s, cost), pay * cost.getCount(), new SimpleContainer(0));
                if (pay == 0 && had < cost.getCount()) throw new IllegalArgumentException("Not enough " + cost.getHoverName().getString());
            }
        }
        give(offer.getResult().copy());
        villager.notifyTrade(offer);
        NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(p, offer, villager));
        settle();
        return offer;
    }

    /** One trade on the merchant's open trading menu, as a player does it: pick the offer, shift-click the result once, take back the rest of the payment. */
    public MerchantOffer trade(net.minecraft.world.item.trading.Merchant merchant, int index) {
        ServerPlayer p = player();
        // Costs are matched by item alone, ignoring components, whereas the game's offers also
        // check each cost's components. The first pass only counts, because a limit of 0 removes
        // nothing; the second pass removes the full cost. An empty second cost counts as 0 and
        // always passes.
        if (!(p.containerMenu instanceof MerchantMenu menu) || menu.getTrader() != merchant) throw new IllegalArgumentException("No trading screen is open with it");
        if (index < 0 || index >= menu.getOffers().size()) throw new IllegalArgumentException("It has " + menu.getOffers().size() + " offers");
        MerchantOffer offer = menu.getOffers().get(index);
        menu.tryMoveItems(index); // the offer picked from the list: its payment moves into the payment slots
        boolean paid = menu.getSlot(2).hasItem();
        if (paid) menu.quickMoveStack(p, 2);
        for (int slot = 0; slot < 2; slot++) if (menu.getSlot(slot).hasItem()) menu.quickMoveStack(p, slot);
        settle();
        if (!paid) throw new IllegalArgumentException("Not enough " + offer.getCostA().getHoverName().getString());
        return offer;
    }

    /** A chunk loads (ChunkEvent.Load) around the block position. */
    public void loadChunk(BlockPos pos, boolean isNew) {
        ServerLevel level = player().serverLevel();
        ChunkPos chunk = new ChunkPos(pos);
        level.setChunkLoaded(chunk.x, chunk.z, true);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunk(chunk.x, chunk.z), level, isNew));
        settle();
    }

    /** Places a structure start (e.g. village_plains) centred at x z on the ground; its chunks then generate and load. */
    public void structure(String id, int x, int z, int radius) {
        ServerLevel level = player().serverLevel();
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BoundingBox box = new BoundingBox(x - radius, y, z - radius, x + radius, y + 16, z + radius);
        level.placeStructure(key(Registries.STRUCTURE, id), box);
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) loadChunk(new BlockPos(cx << 4, y, cz << 4), true);
        }
    }

    /** Sets the biome of the columns between two corners. */
    public void biome(String id, int x1, int z1, int x2, int z2) {
        ServerLevel level = player().serverLevel();
        level.setBiome(new BlockPos(x1, level.getMinBuildHeight(), z1), new BlockPos(x2, level.getMaxBuildHeight(), z2), key(Registries.BIOME, id));
    }

    /**
     * The Twitch stand-in (started on first use on 127.0.0.1's free ports) with the run's config/alvovik/twitch.json
     * pointing at it under clientId; the mod reads that file when the server starts and on /alvovik admin reload.
     */
    public TwitchStandIn twitch(String clientId) {
        try {
            if (twitch == null) twitch = TwitchStandIn.start();
            Path file = runDir.resolve("config/alvovik/twitch.json");
            JsonObject json = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            twitch.twitchJson(clientId).entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
            return twitch;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The Twitch user id the driver gives a login when it authorises as that streamer. */
    public static String twitchUserId(String login) {
        // Unlike Twitch, which assigns its user ids, this id follows from the login alone,
        // ignoring case. It is always nine digits, from 100000000 to 999999999, and two logins may
        // share one.
        return String.valueOf(100_000_000 + Math.floorMod(login.toLowerCase(Locale.ROOT).hashCode(), 900_000_000));
    }

    /** A registry key from an id ("minecraft:" when no namespace is given). */
    private static <T> ResourceKey<T> key(ResourceKey<? extends Registry<T>> registry, String id) {
        return ResourceKey.create(registry, ResourceLocation.parse(id.contains(":") ? id : "minecraft:" + id));
    }

    /** An entity by its id number, or the nearest one of a type id. */
    public Entity entity(String ref) {
        ServerPlayer p = player();
        if (ref.matches("#?\\d+")) { // as entities prints it, or the bare number
            Entity e = p.serverLevel().getEntity(Integer.parseInt(ref.replace("#", "")));
            if (e == null) throw new IllegalArgumentException("No entity " + ref);
            return e;
        }
        String id = ref.contains(":") ? ref : "minecraft:" + ref;
        Entity best = null;
        for (Entity e : p.serverLevel().getAllEntities()) {
            if (e != p && EntityType.getKey(e.getType()).toString().equals(id) && (best == null || e.distanceToSqr(p) < best.distanceToSqr(p))) best = e;
        }
        if (best == null) throw new IllegalArgumentException("No " + id + " in this world");
        return best;
    }

    /** Reach, as the server checks it: within 6 blocks of the eyes (farther clicks are refused). */
    private static void reach(ServerPlayer p, Vec3 at) {
        // 36 is 6 squared, so any point within 6 blocks of the eyes passes, in every game mode and
        // for blocks and entities alike. The game's reach, by contrast, depends on the game mode
        // and on whether the target is a block or an entity.
        if (p.getEyePosition().distanceToSqr(at) > 36.0) {
            throw new IllegalArgumentException(p.getGameProfile().getName() + " is too far away, at " + p.blockPosition().toShortString());
        }
    }

    // ---- 5. the client ----

    public Minecraft minecraft() {
        return mc;
    }

    /** The open screen as text: what it draws (texts, items) and its widgets with their labels and state; "" without one. */
    public String screenText() {
        Screen screen = mc.screen;
        if (screen == null) return "";
        GuiGraphics g = mc.renderScreen();
        List<AbstractWidget> widgets = screen.widgets();
        StringBuilder sb = new StringBuilder("== " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" ==\n");
        for (GuiGraphics.Drawn d : g.drawn()) {
            switch (d.kind()) {
                case TEXT -> {
                    if (!d.text().isBlank() && widgets.stream().noneMatch(w -> inside(w, d.x(), d.y()))) sb.append(line(d.x(), d.y(), d.text()));
                }
                case ITEM -> sb.append(line(d.x(), d.y(), "<" + d.item().getCount() + " " + BuiltInRegistries.ITEM.getKey(d.item().getItem()) + ">"));
                case TOOLTIP -> sb.append(line(d.x(), d.y(), "(tooltip) " + d.text()));
                case ENTITY -> sb.append(line(d.x(), d.y(), "(entity) " + d.text()));
                default -> {
                }
            }
        }
        for (AbstractWidget w : widgets) sb.append(line(w.getX(), w.getY(), widgetText(w)));
        return sb.toString();
    }

    /** The HUD layers as text. */
    public String hudText() {
        StringBuilder sb = new StringBuilder();
        renderWorld();
        for (GuiGraphics.Drawn d : mc.renderHud().texts()) if (!d.text().isBlank()) sb.append(line(d.x(), d.y(), d.text()));
        if (ModList.get().isLoaded("journeymap")) ClientAPI.INSTANCE.allWaypoints().forEach((mod, list) -> list.forEach(w -> sb.append("  (waypoint of " + mod + ") " + w + "\n")));
        return sb.toString();
    }

    /** A frame's world: the renderers of the block entities and entities within 64 blocks of the local player run; how many ran. */
    public int renderWorld() {
        if (mc.level == null || mc.player == null) return 0;
        int n = 0;
        for (BlockEntity be : mc.level.getBlockEntities()) if (be.getBlockPos().closerThan(mc.player.blockPosition(), 64) && mc.getBlockEntityRenderDispatcher().render(be, 0f)) n++;
        for (Entity e : mc.level.getAllEntities()) if (e.distanceTo(mc.player) <= 64 && mc.getEntityRenderDispatcher().render(e, 0f)) n++;
        return n;
    }

    /** Opens a mod's config screen over the open one, as the Config button of the mods list does. */
    public void configScreen(String modId) {
        ModContainer c = CONTAINERS.get(modId);
        var factory = c == null ? null : c.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) throw new IllegalArgumentException(modId + " has no config screen");
        mc.setScreen(factory.createScreen(c, mc.screen));
        settle();
    }

    private static String line(int x, int y, String text) {
        return String.format(Locale.ROOT, "  %3d,%-3d %s%n", x, y, text);
    }

    private static boolean inside(AbstractWidget w, int x, int y) {
        return x >= w.getX() && y >= w.getY() && x < w.getX() + w.getWidth() && y < w.getY() + w.getHeight();
    }

    private static String widgetText(AbstractWidget w) {
        String state = (w.active ? "" : " (inactive)") + (w.isFocused() ? " (focused)" : "");
        if (w instanceof EditBox box) {
            String hint = box.getValue().isEmpty() && box.getHint() != null ? " hint \"" + box.getHint().getString() + "\"" : "";
            return "[box \"" + box.getValue() + "\"" + hint + "]" + state;
        }
        String kind = w instanceof AbstractButton ? "button" : w.getClass().getSimpleName();
        return "[" + kind + " \"" + (w.getMessage() == null ? "" : w.getMessage().getString()) + "\"]" + state;
    }

    /** Clicks where the label stands: an active widget (exact label first, then containing it), else a drawn text. */
    public boolean click(String label) {
        if (mc.screen == null) throw new IllegalStateException("No screen is open");
        GuiGraphics g = mc.renderScreen();
        String want = label.toLowerCase(Locale.ROOT);
        for (boolean exact : new boolean[]{true, false}) {
            for (AbstractWidget w : mc.screen.widgets()) {
                String m = w.getMessage() == null ? "" : w.getMessage().getString().toLowerCase(Locale.ROOT);
                if (w.active && (exact ? m.equals(want) : m.contains(want))) return click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
            }
            for (GuiGraphics.Drawn d : g.texts()) {
                String t = d.text().toLowerCase(Locale.ROOT);
                if (exact ? t.equals(want) : t.contains(want)) return click(d.x() + mc.font.width(d.text()) / 2, d.y() + 4);
            }
        }
        throw new IllegalArgumentException("Nothing labelled \"" + label + "\" on the screen");
    }

    public boolean click(int x, int y) {
        return click(x, y, 0);
    }

    /** A click with a mouse button (0 left, 1 right). */
    public boolean click(int x, int y, int button) {
        mc.renderScreen();
        boolean handled = mc.click(x, y, button);
        settle();
        return handled;
    }

    /** Presses the left button at one point, moves to another and lets go there (a drag on the open screen). */
    public boolean drag(int fromX, int fromY, int toX, int toY) {
        mc.renderScreen();
        boolean handled = mc.drag(fromX, fromY, toX, toY);
        settle();
        return handled;
    }

    /** Turns the mouse wheel over a point of the open screen (a negative amount scrolls down). */
    public boolean scroll(int x, int y, double amount) {
        mc.renderScreen();
        boolean handled = mc.scroll(x, y, amount);
        settle();
        return handled;
    }

    /** Types into the focused box of the open screen. */
    public void type(String text) {
        mc.type(text);
        settle();
    }

    /** Presses a key (see keyCode); without a screen open, the client reads it on its next tick. */
    public void press(String key) {
        boolean screen = mc.screen != null;
        mc.pressKey(keyCode(key));
        if (!screen) mc.tick();
        settle();
    }

    /** Presses a key mapping by name ("key.alvovik.journal" or "journal"); the client reads it on its next tick. */
    public void key(String name) {
        String want = name.toLowerCase(Locale.ROOT);
        KeyMapping found = null;
        for (KeyMapping m : KeyMapping.all().values()) {
            String n = m.getName().toLowerCase(Locale.ROOT);
            if (n.equals(want) || n.endsWith("." + want)) found = m;
        }
        if (found == null) throw new IllegalArgumentException("No key mapping " + name + "; there are " + KeyMapping.all().keySet());
        found.press();
        mc.tick();
        settle();
    }

    /** GLFW numbers these keys from 256 in this order (its constants inline, so no native library loads). */
    private static final List<String> KEYS = List.of("escape", "enter", "tab", "backspace", "insert", "delete", "right", "left",
            "down", "up", "page_up", "page_down", "home", "end");

    /** A key by name (printable keys by their character, "escape", "enter", "f1" ...) or by GLFW code. */
    public static int keyCode(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.matches("\\d{2,}")) return Integer.parseInt(k);
        if (k.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(k.substring(1)) - 1;
        // Printable keys are their (upper-case) character's code in GLFW: A is 65, ; is 59.
        if (k.length() == 1 && "abcdefghijklmnopqrstuvwxyz0123456789;',-./=[\\]` ".indexOf(k.charAt(0)) >= 0) return Character.toUpperCase(k.charAt(0));
        if (k.equals("space")) return GLFW.GLFW_KEY_SPACE;
        if (k.equals("shift")) return GLFW.GLFW_KEY_LEFT_SHIFT;
        if (!KEYS.contains(k)) throw new IllegalArgumentException("Unknown key " + key);
        return GLFW.GLFW_KEY_ESCAPE + KEYS.indexOf(k);
    }

    /** The current player's inventory, one non-empty slot a line (* marks the selected one). */
    public List<String> inventory() {
        List<String> lines = new ArrayList<>();
        Inventory inv = player().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) lines.add((i == inv.selected ? "*" : " ") + i + ": " + s.getCount() + " " + s.getItem() + " \"" + s.getHoverName().getString() + "\"");
        }
        return lines;
    }
}
