/*
 * Connects the game's server events to the quest, bank, graph, encounter and Twitch systems
 * through static NeoForge handlers. Server start loads the JSON configs, and server stop resets
 * every system's static state. A tick counter drives each periodic job. Player actions such as
 * kills, mining, crafting, smelting, fishing, breeding, taming, trading and chat are each reported
 * the same way: first to the quest-graph waits, then to community goals, then to the player's
 * quests. Per-dimension memory of placed blocks stops mining those blocks from counting. Coin
 * drops from hostile mobs go through a per-player daily cap kept on the player profile.
 */
package com.alvovik.event;

import com.alvovik.AlvovikConfig;
import com.alvovik.admin.GraphActions;
import com.alvovik.command.AlvovikCommands;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.GraphStore;
import com.alvovik.quest.BountyBoard;
import com.alvovik.quest.CommunityGoals;
import com.alvovik.quest.DailyQuests;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.IntroQuest;
import com.alvovik.quest.PlayerBounties;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Targets;
import com.alvovik.registry.ModItems;
import com.alvovik.twitch.TwitchManager;
import com.alvovik.util.WeightedPicker;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The game event hooks: wires the quest, bank, graph and encounter systems into the
 * game, drops coins from mob kills and feeds quest progress from player actions.
 * Everything keys on the real server player.
 */
@EventBusSubscriber(modid = "alvovik")
public final class QuestEvents {

    /** Blocks players place, by dimension, so mining them never counts as real work. */
    private static final Map<ResourceKey<Level>, LinkedHashSet<Long>> PLACED = new HashMap<>();
    /**
     * Cap for each dimension's set, kept separately. Because it is a LinkedHashSet, iteration runs
     * in insertion order, and placing again at a remembered position keeps its original age.
     */
    private static final int PLACED_LIMIT = 8192;

    /**
     * Server ticks counted since start or since the last server stop. Every 20 ticks counts as one
     * second for all periodic schedules in onServerTick.
     */
    private static long ticks;

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private QuestEvents() {}

    /** Loads the JSON configs. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        AlvovikJsonConfigs.load(event.getServer());
    }

    /**
     * Clears all static state, including the placed-block memory and the tick counter, so a later
     * server in the same process starts with fresh schedules and no stale players or encounters.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        EncounterManager.reset();
        QuestManager.reset();
        CommunityGoals.reset();
        GraphEngine.reset();
        GraphStore.reset();
        TwitchManager.reset();
        PLACED.clear();
        ticks = 0;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers the mod's commands on the dispatcher each time the server builds its command
        // tree.
        AlvovikCommands.register(event.getDispatcher());
    }

    /** Ticks players and the quest systems once a second; flushes quest state every tick. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Incremented before the check, so the first pass with second 1 happens at tick 20, and
        // second 0 never occurs.
        ticks++;

        // Worked example: at tick 6000, second is 300, which is divisible by 30, 5, 2 and 300, so
        // every schedule below fires in that tick.
        if (ticks % 20 == 0) {
            long second = ticks / 20;

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Each online player gets a quest tick and an encounter tick every second.
                // DailyQuests.ensure runs for them only every 30 seconds.
                QuestManager.tickPlayer(player, second);
                EncounterManager.tick(player, second);
                if (second % 30 == 0) {
                    DailyQuests.ensure(player);
                }
            }

            if (second % 5 == 0) {
                BountyBoard.refreshIfDue(server);
                Bank.tick(server);
            }

            if (second % 2 == 0) {
                VillageBoards.tick(server);
            }

            if (second % 300 == 0) {
                PlayerBounties.expireOld(server);
            }

            CommunityGoals.tick(server, second);
            // Quest graphs tick once a second.
            GraphEngine.tick(server, second);
        }

        // Runs after the once-a-second work, so anything that work changed is handed to
        // QuestManager.flush in the same tick.
        QuestManager.flush(server);
    }

    // ----- player lifecycle -----

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled, so the client side and other entity kinds are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        PlayerProfile profile = QuestManager.profile(player);
        // The name and last-seen time are refreshed on every login, not just the first.
        profile.name = player.getGameProfile().getName();
        profile.lastSeen = System.currentTimeMillis();

        // Captured before the flag is set just below, because GraphTriggers.login needs to know
        // whether this was the first join.
        boolean firstJoin = !profile.initialized;
        if (!profile.initialized) {
            profile.initialized = true;
            long starting = AlvovikConfig.STARTING_BALANCE.get();
            // The starting balance is only paid when the configured amount is above zero.
            if (starting > 0) Bank.add(profile, starting, "alvovik.tx.starting", "");
            if (AlvovikConfig.GIVE_JOURNAL_ON_FIRST_JOIN.get()) {
                // placeItemBackInInventory drops the journal at the player when the inventory has
                // no room, so a full inventory does not lose it.
                player.getInventory()
                        .placeItemBackInInventory(new ItemStack(ModItems.QUEST_JOURNAL.get()));
            }
            player.sendSystemMessage(Component.translatable("alvovik.msg.welcome")
                    .withStyle(ChatFormatting.GOLD));
        }

        // Start the tutorial and make sure the day's quests exist.
        IntroQuest.ensure(player);
        // These calls run on every login, so returning players also get their daily quests, goals
        // and quest data synced.
        DailyQuests.ensure(player);
        CommunityGoals.onLogin(player);
        QuestManager.sync(player);
        TwitchManager.onLogin(player);
        com.alvovik.graph.GraphTriggers.login(player, firstJoin);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player encounter and graph memory is dropped by UUID before the type check, so it is
        // cleared for any logged-out entity.
        EncounterManager.forget(event.getEntity().getUUID());
        GraphEngine.forget(event.getEntity().getUUID());
        GraphActions.forget(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestManager.profile(player).lastSeen = System.currentTimeMillis();
            TwitchManager.onLogout(player);
        }
    }

    /** Lets the Twitch integration format the tab list name. */
    @SubscribeEvent
    public static void onTabListName(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setDisplayName(TwitchManager.tabName(player, event.getDisplayName()));
        }
    }

    // ----- helpers -----

    /** The real player, or null for fake players. */
    @Nullable
    private static ServerPlayer realPlayer(@Nullable Entity entity) {
        // FakePlayer is itself a ServerPlayer, so the type check alone would accept machine-driven
        // actions; these are excluded here and yield null.
        return entity instanceof ServerPlayer player && !(player instanceof FakePlayer)
                ? player : null;
    }

    /** The player credited with an entity's death: direct kill, or its tamed pet's. */
    @Nullable
    private static ServerPlayer playerKiller(DamageSource source) {
        // getEntity is the causing entity, so a shooter is credited for its projectile's kill.
        Entity attacker = source.getEntity();
        if (attacker instanceof ServerPlayer player) return realPlayer(player);
        // A pet kill goes to its owner. An owner that is offline or not a real player gives null,
        // and any other attacker also gives null.
        if (attacker instanceof OwnableEntity pet) {
            return realPlayer(pet.getOwner());
        }
        return null;
    }

    // ----- combat -----

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // At LOWEST priority without receiving cancelled events, a death cancelled by any earlier
        // handler never reaches this code and counts for nothing.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || victim.level().getServer() == null) return;

        ServerPlayer killer = playerKiller(event.getSource());

        // Quest-graph waits hear every death.
        com.alvovik.graph.GraphWaits.entityDied(victim, killer);

        if (victim instanceof ServerPlayer deadPlayer) {
            // A player death reports "die" to that player's graph waits. The early return below
            // means player deaths never count as mob kills.
            com.alvovik.graph.GraphWaits.event(deadPlayer, "die", t -> true, 1);
            // Self-inflicted deaths are excluded, so only another real player or their pet counts
            // as a PvP kill.
            if (killer != null && killer != deadPlayer) {
                QuestManager.onPlayerKilled(deadPlayer, killer);
                PlayerBounties.onPlayerKilled(deadPlayer, killer);
            }
            return;
        }

        // A killed encounter mob counts for the player who owns the encounter.
        String tag = EncounterManager.encounterTagOf(victim);
        // The owner comes from the server's encounter-tag-to-UUID map. An untagged mob skips the
        // lookup.
        UUID owner = tag == null ? null : EncounterManager.owners(victim.level().getServer()).get(tag);
        if (owner != null) {
            ServerPlayer ownerPlayer = victim.level().getServer().getPlayerList().getPlayer(owner);
            // The owner gets credit whatever caused the death, but only while online. An offline
            // owner gets nothing for this kill.
            if (ownerPlayer != null) {
                QuestManager.progress(ownerPlayer, QuestType.KILL_MOB,
                        q -> tag.equals(q.encounterTag), 1);
            }
        }

        // Ordinary kill credit needs a real player or pet-owner killer.
        if (killer != null) {
            EntityType<?> type = victim.getType();
            com.alvovik.graph.GraphWaits.event(killer, "kill", t -> Targets.matchesEntity(t, type), 1);
            CommunityGoals.progress(killer, GoalType.KILL_MOB, t -> Targets.matchesEntity(t, type), 1);
            // Encounter quests only count their own encounter's mobs.
            QuestManager.progress(killer, QuestType.KILL_MOB,
                    q -> q.encounterTag.isEmpty() && Targets.matchesEntity(q.target, type), 1);
        }
    }

    /** Maybe drop coins when a hostile mob dies to a player or their pet. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Only hostile mobs on the server side can drop coins.
        if (entity.level().isClientSide() || !(entity instanceof Enemy)) return;

        ServerPlayer killer = playerKiller(event.getSource());
        if (killer == null) return; // no coins for natural mob deaths

        // nextDouble returns a value in [0, 1). With a chance of 0.25, a roll of 0.3 drops
        // nothing; a chance of 1 or more always drops, and 0 or less never does.
        if (entity.getRandom().nextDouble() >= AlvovikConfig.COIN_DROP_CHANCE.get()) return;

        // The amount scales with the mob's max health; bosses give ten times as much.
        int maxRoll = Math.max(1, Math.round(entity.getMaxHealth() / 4.0f));
        // Example: a roll of 4 with a multiplier of 1.5 gives 6.0, and a boss turns that into 60.
        double amount = WeightedPicker.between(entity.getRandom(), 1, maxRoll)
                * AlvovikConfig.COIN_DROP_MULTIPLIER.get();
        if (entity.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)) {
            amount *= 10;
        }

        // The rounded amount is passed through the daily cap before any coin item is made.
        long coins = mobCoins(killer, Math.round(amount));

        // Coins.toStacks turns the granted amount into item stacks. Each stack is spawned half a
        // block above the mob's position and added to the death drops.
        for (ItemStack stack : Coins.toStacks(coins)) {
            event.getDrops().add(new ItemEntity(entity.level(),
                    entity.getX(), entity.getY() + 0.5, entity.getZ(), stack));
        }
    }

    /**
     * Mob coins are capped per player per day. Returns the coins granted for this drop;
     * past the cap each drop still yields one coin.
     */
    public static long mobCoins(ServerPlayer player, long drop) {
        // Calling this both computes the grant and records it against the cap, so any caller uses
        // up the player's allowance. A drop of zero or less grants nothing and records nothing.
        if (drop <= 0) return 0;
        int dailyCap = AlvovikConfig.MOB_COINS_PER_DAY.get();
        // A cap of zero or less means no limit, and the daily counter is left untouched.
        if (dailyCap <= 0) return drop;

        PlayerProfile profile = QuestManager.profile(player);
        long today = DailyQuests.today();
        // The counter resets when DailyQuests.today() changes, so the cap follows the same day
        // boundaries as daily quests.
        if (profile.mobCoinDay != today) {
            profile.mobCoinDay = today;
            profile.mobCoinsToday = 0;
        }
        long room = dailyCap - profile.mobCoinsToday;
        // Worked example with a cap of 100: with 80 earned, a 30-coin drop grants 20, making 100.
        // The next drop grants 1, making 101. Room then stays negative, so each later drop that
        // day still grants 1.
        long granted = room > 0 ? Math.min(drop, room) : 1; // a token drop past the cap
        profile.mobCoinsToday += granted;
        return granted;
    }

    // ----- placed-block memory -----

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Any Player placement is remembered, including creative and fake players.
        if (!(event.getEntity() instanceof Player)) return;
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;

        LinkedHashSet<Long> set = PLACED.computeIfAbsent(level.dimension(), k -> new LinkedHashSet<>());
        // asLong packs the position into one long. Keying by dimension keeps equal coordinates in
        // different dimensions apart.
        set.add(event.getPos().asLong());
        // Each event adds at most one entry, so removing the first, oldest entry brings the set
        // back to the limit.
        if (set.size() > PLACED_LIMIT) {
            var it = set.iterator();
            it.next();
            it.remove(); // evict the oldest memory
        }
    }

    /**
     * At LOWEST priority, breaks cancelled by earlier handlers never count as mining.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        ServerPlayer player = realPlayer(event.getPlayer());
        // Creative breaks return before the memory lookup, so they count for nothing and also
        // leave a placed position remembered.
        if (player == null || player.isCreative()) return;
        if (!(event.getLevel() instanceof Level level)) return;

        BlockPos pos = event.getPos();
        LinkedHashSet<Long> placed = PLACED.get(level.dimension());
        // The first break removes the position, so it can count again only after a later natural
        // block appears there.
        if (placed != null && placed.remove(pos.asLong())) return; // a player-placed block

        BlockState state = event.getState();
        // Mining progress follows the same order as the other actions: graph waits, then community
        // goals, then quests.
        com.alvovik.graph.GraphWaits.event(player, "mine", t -> Targets.matchesBlock(t, state), 1);
        CommunityGoals.progress(player, GoalType.MINE, t -> Targets.matchesBlock(t, state), 1);
        QuestManager.progress(player, QuestType.MINE,
                q -> Targets.matchesBlock(q.target, state), 1);
    }

    // ----- crafting, smelting, fishing -----

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        ServerPlayer player = realPlayer(event.getEntity());
        if (player == null) return;
        // Progress grows by the stack count, so a craft producing 4 items adds 4.
        ItemStack stack = event.getCrafting();
        com.alvovik.graph.GraphWaits.event(player, "craft", t -> Targets.matchesItem(t, stack), stack.getCount());
        CommunityGoals.progress(player, GoalType.CRAFT, t -> Targets.matchesItem(t, stack), stack.getCount());
        QuestManager.progress(player, QuestType.CRAFT,
                q -> Targets.matchesItem(q.target, stack), stack.getCount());
    }

    @SubscribeEvent
    public static void onSmelt(PlayerEvent.ItemSmeltedEvent event) {
        ServerPlayer player = realPlayer(event.getEntity());
        if (player == null) return;
        ItemStack stack = event.getSmelting();
        com.alvovik.graph.GraphWaits.event(player, "smelt", t -> Targets.matchesItem(t, stack), stack.getCount());
        CommunityGoals.progress(player, GoalType.SMELT, t -> Targets.matchesItem(t, stack), stack.getCount());
        QuestManager.progress(player, QuestType.SMELT,
                q -> Targets.matchesItem(q.target, stack), stack.getCount());
    }

    @SubscribeEvent
    public static void onFish(net.neoforged.neoforge.event.entity.player.ItemFishedEvent event) {
        ServerPlayer player = realPlayer(event.getEntity());
        if (player == null) return;
        // Each item stack in the catch is reported on its own, with its own count.
        for (ItemStack stack : event.getDrops()) {
            com.alvovik.graph.GraphWaits.event(player, "fish", t -> Targets.matchesItem(t, stack), stack.getCount());
            CommunityGoals.progress(player, GoalType.FISH, t -> Targets.matchesItem(t, stack), stack.getCount());
            QuestManager.progress(player, QuestType.FISH,
                    q -> Targets.matchesItem(q.target, stack), stack.getCount());
        }
    }

    // ----- life -----

    @SubscribeEvent
    public static void onBreed(BabyEntitySpawnEvent event) {
        ServerPlayer player = realPlayer(event.getCausedByPlayer());
        // A missing first parent stops the event, and the bred type is taken from that parent, not
        // from the baby.
        if (player == null || event.getParentA() == null) return;
        EntityType<?> type = event.getParentA().getType();
        com.alvovik.graph.GraphWaits.event(player, "breed", t -> Targets.matchesEntity(t, type), 1);
        CommunityGoals.progress(player, GoalType.BREED, t -> Targets.matchesEntity(t, type), 1);
        QuestManager.progress(player, QuestType.BREED,
                q -> Targets.matchesEntity(q.target, type), 1);
    }

    @SubscribeEvent
    public static void onTame(AnimalTameEvent event) {
        ServerPlayer player = realPlayer(event.getTamer());
        if (player == null) return;
        // The tamed animal's type is matched against each target.
        EntityType<?> type = event.getAnimal().getType();
        com.alvovik.graph.GraphWaits.event(player, "tame", t -> Targets.matchesEntity(t, type), 1);
        CommunityGoals.progress(player, GoalType.TAME, t -> Targets.matchesEntity(t, type), 1);
        QuestManager.progress(player, QuestType.TAME, q -> Targets.matchesEntity(q.target, type), 1);
    }

    // ----- villager trades -----

    /** A villager trade counts for trade objectives matching the merchant's profession. */
    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent event) {
        ServerPlayer player = realPlayer(event.getEntity());
        if (player == null) return;
        // Targets are matched against the merchant's profession through Targets.matchesProfession.
        AbstractVillager merchant = event.getAbstractVillager();
        com.alvovik.graph.GraphWaits.event(player, "trade", t -> Targets.matchesProfession(t, merchant), 1);
        CommunityGoals.progress(player, GoalType.TRADE, t -> Targets.matchesProfession(t, merchant), 1);
        QuestManager.progress(player, QuestType.TRADE,
                q -> Targets.matchesProfession(q.target, merchant), 1);
    }

    /** A trade with a non-villager merchant counts only for "any" trade targets. */
    public static void tradedWithNonVillager(ServerPlayer player) {
        // Public entry point for trades with merchants that do not fire the villager trade event.
        // Only targets equal to the literal "any" can match.
        if (realPlayer(player) == null) return;
        com.alvovik.graph.GraphWaits.event(player, "trade", t -> t.equals("any"), 1);
        CommunityGoals.progress(player, GoalType.TRADE, t -> t.equals("any"), 1);
        QuestManager.progress(player, QuestType.TRADE, q -> q.target.equals("any"), 1);
    }

    // ----- chat -----

    /** Chat feeds quest-graph chat waits, on the server thread. */
    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Lowercased with the root locale and matched as a substring, so a target "hello" matches
        // "Say HELLO there". A target "any" matches every message, so targets need to be lowercase
        // to match at all.
        String message = event.getRawText().toLowerCase(java.util.Locale.ROOT);
        Runnable run = () -> com.alvovik.graph.GraphWaits.event(player, "chat",
                t -> t.equals("any") || message.contains(t), 1);
        // The wait is run directly on the server thread, or queued onto it from any other thread,
        // so graph state is only touched by the server thread.
        if (player.level().getServer().isSameThread()) run.run();
        else player.level().getServer().execute(run);
    }

    // ----- encounters -----

    /**
     * A right-click on an encounter villager is handed to the encounter manager
     * instead of opening the usual villager interaction.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();

        // The "alvovik_encounter" entity tag marks encounter villagers.
        if (target instanceof Villager && target.getTags().contains("alvovik_encounter")) {
            // Cancelling with SUCCESS stops the usual villager screen for both hands.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The interaction fires once per hand, and only the main-hand event is forwarded, so
            // one click reaches the encounter manager once.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                EncounterManager.onTravelerInteract(player, target);
            }
        }
    }

    /** Encounter leftovers saved with the world are kept from joining on load. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from saved chunks are checked. Newly spawned entities always join.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        var entity = event.getEntity();
        if (entity.level().getServer() != null
                && EncounterManager.isLeftover(entity.level().getServer(), entity)) {
            // Cancelling keeps the leftover out of the level.
            event.setCanceled(true);
        }
    }
}
