/*
 * Runs the server-side encounter system, which tracks how long each player has gone without moving
 * more than three blocks and starts one of six encounter kinds on request. Most starters create a
 * unique encounter tag, register it against the player in the shared owners map, spawn tagged
 * entities near the player, and hand QuestManager an ENCOUNTER-source quest that stores the tag
 * and the entity UUIDs. The treasure starter builds a travel quest with no tag or entities, and
 * the merchant starter only adds a trader entity. The stranger starter keeps a generated quest as
 * a pending offer in per-player State until it is accepted, declined or expires in tick. When a
 * quest ends, endEncounter, isLeftover and ownerOf use the same tag and owners map to find and
 * remove its entities.
 */
package com.alvovik.encounter;

import com.alvovik.Alvovik;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Coin;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestGenerator;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestPools;
import com.alvovik.quest.QuestReward;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.RewardPools;
import com.alvovik.quest.Targets;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Server-side director for the {@link EncounterSettings encounter system}: per-player idle
 * tracking, dynamic spawns (ambush / elite / traveler), treasure spots, the wandering merchant
 * (a real vanilla {@link WanderingTrader}) and the stranger's contract offer.
 *
 * <p>Every spawned entity is tagged {@code "alvovik_enc_<id>"}; the backing quest stores that tag
 * and the entities' UUIDs, so cleanup is a direct lookup instead of a scan of the whole world.
 */
public final class EncounterManager {
    /** Persistent marker on every Alvovik-spawned NPC (walk-away leftovers are identified by it). */
    public static final String TAG = "alvovik_encounter";
    /** Per-encounter tag prefix; the full tag carries a random uuid fragment. */
    public static final String TAG_PREFIX = "alvovik_enc_";
    /** Marks the wandering merchant spawned by this mod (vs. a vanilla-spawned trader). */
    public static final String MERCHANT_TAG = "alvovik_merchant";

    /**
     * Per-player runtime record that state() creates on demand and that is never saved; lastMove
     * starts at creation time, so a fresh State counts as having just moved.
     */
    private static final class State {
        /** Last known position for movement detection. */
        Vec3 lastPos;
        /** Last time the player was seen moving. */
        long lastMove = System.currentTimeMillis();
        /** Pending stranger offer, if any (one at a time). */
        PendingContract contract;
    }

    /**
     * expiresAt is an absolute System.currentTimeMillis deadline, checked against the clock in
     * tick.
     */
    private record PendingContract(Quest quest, long expiresAt) {}

    /**
     * Keyed by player UUID; entries are only removed by forget or reset, and any state() call,
     * including read-only ones, adds one.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * encounterTag → owning player UUID. Lazily rebuilt from persisted quests on first use, and
     * maintained on spawn and release.
     */
    @Nullable private static Map<String, UUID> owners;

    private EncounterManager() {}

    /** Drop the in-memory owner map and idle state. */
    public static void reset() {
        // Setting owners to null makes the next owners() call rebuild the map from saved profiles
        // instead of keeping tags from the previous run.
        STATES.clear();
        owners = null;
    }

    /** Drop per-player runtime state (idle timer and pending contract). */
    public static void forget(UUID player) {
        STATES.remove(player);
    }

    /**
     * computeIfAbsent means even a query such as idleMillis or hasEncounter creates a State for an
     * unseen player.
     */
    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
    }

    /**
     * Builds the map on first use by scanning every profile's active quests, skipping empty tags
     * such as the one treasure quests carry. If two profiles held the same tag, the later one
     * would win. The live map is returned, so callers that put or remove entries change the shared
     * state directly.
     */
    public static Map<String, UUID> owners(MinecraftServer server) {
        if (owners == null) {
            owners = new HashMap<>();
            for (PlayerProfile profile : AlvovikData.get(server).profiles()) {
                for (Quest quest : profile.active) {
                    if (!quest.encounterTag.isEmpty()) {
                        owners.put(quest.encounterTag, profile.uuid);
                    }
                }
            }
        }
        return owners;
    }

    @Nullable
    public static String encounterTagOf(Entity entity) {
        // Returns the first matching tag. The persistent TAG and MERCHANT_TAG markers do not start
        // with TAG_PREFIX, so only per-encounter tags match here.
        for (String tag : entity.getTags()) {
            if (tag.startsWith(TAG_PREFIX)) return tag;
        }
        return null;
    }

    /** Per-second player tick: movement/idle tracking + contract expiry. */
    public static void tick(ServerPlayer player, long second) {
        // The anchor position only moves once the player is more than 3 blocks from it (squared
        // distance over 9), so small shuffling does not reset idleness. For example, walking 1
        // block per second from the anchor resets the timer on the fourth second, when the squared
        // distance reaches 16.
        State state = state(player);
        long millis = System.currentTimeMillis();
        Vec3 pos = player.position();
        if (state.lastPos == null || pos.distanceToSqr(state.lastPos) > 9.0) {
            state.lastPos = pos;
            state.lastMove = millis;
        }
        // Expiry is enforced only here, so an offer is cleared at the first tick after its
        // deadline, and the player is told it has gone.
        if (state.contract != null && millis > state.contract.expiresAt) {
            state.contract = null;
            player.sendSystemMessage(Component.translatable("alvovik.encounter.stranger.gone").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    public static long idleMillis(ServerPlayer player) {
        // Milliseconds since the last anchor move; for a player with no State yet this is about
        // zero, because the new State starts with the current time.
        return System.currentTimeMillis() - state(player).lastMove;
    }

    /** Whether the player already carries an unresolved encounter (no new ones until resolved). */
    public static boolean hasEncounter(ServerPlayer player) {
        // A pending stranger offer counts as an encounter. The merchant creates no quest and no
        // State entry, so a spawned merchant does not block further encounters.
        if (state(player).contract != null) return true;
        return QuestManager.profile(player).active.stream().anyMatch(quest -> quest.source == QuestSource.ENCOUNTER);
    }

    // ---- starters ---------------------------------------------------------------------------

    /** Start a specific encounter for a player. Returns false when it cannot spawn. */
    public static boolean start(ServerPlayer player, EncounterType type) {
        // Any RuntimeException from a starter is logged and turned into false, so the caller only
        // sees whether the encounter started.
        try {
            return switch (type) {
                case AMBUSH -> startAmbush(player);
                case ELITE -> startElite(player);
                case TREASURE -> startTreasure(player);
                case MERCHANT -> startMerchant(player);
                case LOST_TRAVELER -> startTraveler(player);
                case STRANGER -> startStranger(player);
            };
        } catch (RuntimeException error) {
            Alvovik.LOGGER.error("[Alvovik] Encounter {} failed for {}", type.id, player.getGameProfile().getName(), error);
            return false;
        }
    }

    /**
     * Mob ids come from the ambush list filtered for the player's dimension. Each spawn picks one
     * of them uniformly, and the encounter only stands if at least two mobs actually appear.
     */
    private static boolean startAmbush(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        ServerLevel level = player.serverLevel();
        List<String> mobs = settings.mobsFor(settings.ambushMobs, level.dimension().location().toString());
        if (mobs.isEmpty()) return false;
        RandomSource random = player.getRandom();
        String tag = newTag();
        // The tag is registered before spawning, so the tagged mobs count as owned (isLeftover,
        // ownerOf) as soon as they enter the level.
        owners(player.level().getServer()).put(tag, player.getUUID());
        List<Entity> spawned = new ArrayList<>();
        // The roll gives how many spawns are attempted; spawns that find no spot or resolve to no
        // mob are simply missing from the spawned list.
        int count = WeightedPicker.between(random, settings.ambushCount[0], settings.ambushCount[1]);
        for (int i = 0; i < count; i++) {
            Mob mob = spawnMob(level, player, mobs.get(random.nextInt(mobs.size())), tag, 8, 16);
            if (mob != null) {
                mob.setCustomName(Component.translatable("alvovik.encounter.ambusher", mob.getType().getDescription()).withStyle(ChatFormatting.RED));
                spawned.add(mob);
            }
        }
        // With fewer than two mobs, the spawned ones are discarded and the tag is released,
        // leaving no trace. For example, if a roll of 3 yields only one placed mob, nothing
        // remains and the caller gets false.
        if (spawned.size() < 2) {
            spawned.forEach(Entity::discard);
            owners(player.level().getServer()).remove(tag);
            return false;
        }
        Quest quest = encounterQuest(QuestType.KILL_MOB, QuestTier.NORMAL, "alvovik.encounter.ambush.title", tag, spawned, settings.ambushSeconds);
        quest.target = "any";
        quest.targetName = Component.translatable("alvovik.encounter.ambusher_plural");
        // The kill target is the number actually spawned, not the rolled count.
        quest.amount = spawned.size();
        // For example, 3 mobs at 5 coins each with a reward multiplier of 1.5 gives round(22.5) =
        // 23 coins.
        quest.reward.coins = scaledCoins(spawned.size() * settings.ambushCoinsPerMob);
        QuestManager.addEncounterQuest(player, quest);
        QuestManager.title(player, Component.translatable("alvovik.encounter.ambush.title").withStyle(ChatFormatting.RED), Component.translatable("alvovik.encounter.ambush.subtitle", spawned.size()));
        player.sendSystemMessage(Component.translatable("alvovik.encounter.ambush.chat", spawned.size(), quest.reward.describe()).withStyle(ChatFormatting.RED));
        player.playSound(SoundEvents.RAID_HORN.value(), 0.5F, 1.2F);
        return true;
    }

    /**
     * Spawns a single boosted, glowing mob farther out than an ambush (12 to 24 blocks) and backs
     * it with a HARD kill quest.
     */
    private static boolean startElite(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        ServerLevel level = player.serverLevel();
        List<String> mobs = settings.mobsFor(settings.eliteMobs, level.dimension().location().toString());
        if (mobs.isEmpty()) return false;
        RandomSource random = player.getRandom();
        String tag = newTag();
        // Registered before the spawn for the same reason as in the ambush, and released again if
        // no mob could be placed.
        owners(player.level().getServer()).put(tag, player.getUUID());
        Mob mob = spawnMob(level, player, mobs.get(random.nextInt(mobs.size())), tag, 12, 24);
        if (mob == null) {
            owners(player.level().getServer()).remove(tag);
            return false;
        }
        // The settings hold total multipliers, and ADD_MULTIPLIED_BASE adds value times base, so
        // 1.0 is subtracted. For example, eliteHealth 3.0 adds 2.0 times base health, giving three
        // times the base.
        boost(mob, Attributes.MAX_HEALTH, "elite_health", settings.eliteHealth - 1.0);
        boost(mob, Attributes.ATTACK_DAMAGE, "elite_damage", settings.eliteDamage - 1.0);
        boost(mob, Attributes.MOVEMENT_SPEED, "elite_speed", 0.10);
        // Raising max health does not heal the mob, so health is reset to the boosted maximum.
        mob.setHealth(mob.getMaxHealth());
        mob.setGlowingTag(true);
        MutableComponent name = Component.translatable("alvovik.encounter.elite_name", mob.getType().getDescription()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        mob.setCustomName(name);

        Quest quest = encounterQuest(QuestType.KILL_MOB, QuestTier.HARD, "alvovik.encounter.elite.title", tag, List.of(mob), settings.eliteSeconds);
        quest.target = "any";
        // A plain-styled copy of the gold, bold name, so the quest's target text does not carry
        // the chat styling.
        quest.targetName = name.copy().setStyle(Style.EMPTY);
        quest.amount = 1;
        quest.reward.coins = scaledCoins(WeightedPicker.between(random, settings.eliteCoins[0], settings.eliteCoins[1]));
        // One weighted bonus item from the HARD tier pool; the roll may produce nothing, in which
        // case only coins, renown and xp are given.
        RewardPools.Tier rewards = AlvovikJsonConfigs.rewards().tier(QuestTier.HARD);
        if (rewards != null && !rewards.items.isEmpty()) {
            RewardPools.Entry entry = WeightedPicker.pick(rewards.items, RewardPools.Entry::weight, random);
            if (entry != null) entry.roll(random, player.level().getServer().registryAccess()).ifPresent(quest.reward.items::add);
        }
        QuestManager.addEncounterQuest(player, quest);
        QuestManager.title(player, Component.translatable("alvovik.encounter.elite.title").withStyle(ChatFormatting.GOLD), Component.translatable("alvovik.encounter.elite.subtitle", mob.getType().getDescription()));
        player.sendSystemMessage(Component.translatable("alvovik.encounter.elite.chat", name, quest.reward.describe()).withStyle(ChatFormatting.GOLD));
        player.playSound(SoundEvents.WITHER_AMBIENT, 0.4F, 1.4F);
        return true;
    }

    private static boolean startTreasure(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        RandomSource random = player.getRandom();
        // The spot lies on a circle of random radius around the player. For example, distance 100
        // at angle 0 puts it 100 blocks toward +X with z unchanged. Only the world border is
        // checked, not whether the chunk is loaded.
        int distance = WeightedPicker.between(random, settings.treasureDistance[0], settings.treasureDistance[1]);
        double angle = random.nextDouble() * Math.PI * 2.0;
        int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
        int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
        if (!player.level().getWorldBorder().isWithinBounds(x, z)) return false;

        // No tag and no entities are attached, so owners() skips this quest and endEncounter finds
        // nothing to discard.
        Quest quest = encounterQuest(QuestType.TRAVEL, QuestTier.NORMAL, "alvovik.encounter.treasure.title", "", List.of(), settings.treasureSeconds);
        quest.x = x;
        quest.z = z;
        quest.radius = 3;
        quest.dimension = player.level().dimension().location().toString();
        quest.placeName = "alvovik.encounter.treasure.place";
        quest.reward.coins = scaledCoins(WeightedPicker.between(random, settings.treasureCoins[0], settings.treasureCoins[1]));
        int rolls = WeightedPicker.between(random, settings.treasureRolls[0], settings.treasureRolls[1]);
        // Each roll picks independently from the whole treasure pool, so the same entry can come
        // up more than once. An empty pool ends the loop before the first roll.
        for (int i = 0; i < rolls && !settings.treasureItems.isEmpty(); i++) {
            RewardPools.Entry entry = WeightedPicker.pick(settings.treasureItems, RewardPools.Entry::weight, random);
            if (entry != null) entry.roll(random, player.level().getServer().registryAccess()).ifPresent(quest.reward.items::add);
        }
        QuestManager.addEncounterQuest(player, quest);
        QuestManager.title(player, Component.translatable("alvovik.encounter.treasure.title").withStyle(ChatFormatting.YELLOW), Component.translatable("alvovik.encounter.treasure.subtitle"));
        // The compass direction is computed from the player's exact position to the target block
        // at the moment of the message.
        player.sendSystemMessage(Component.translatable("alvovik.encounter.treasure.chat", x, z, Component.translatable(Quest.directionKey(x - player.getX(), z - player.getZ())), distance).withStyle(ChatFormatting.YELLOW));
        player.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.8F);
        return true;
    }

    /**
     * Creates a vanilla trader with a replaced offer list and no quest or owner entry.
     * MERCHANT_TAG is its only tag, so isLeftover never reports it and it leaves through its own
     * despawn timer.
     */
    private static boolean startMerchant(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        if (settings.merchantOffers.isEmpty()) return false;
        ServerLevel level = player.serverLevel();
        RandomSource random = player.getRandom();
        BlockPos pos = findSpawnPos(level, player.blockPosition(), 4, 8, random);
        WanderingTrader trader = EntityType.WANDERING_TRADER.create(level);
        // The trader is created before the position check but is only added to the level at the
        // end, so an early false leaves nothing in the world.
        if (pos == null || trader == null) return false;
        trader.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        // The despawn delay is in ticks, at 20 per second.
        trader.setDespawnDelay(settings.merchantSeconds * 20);

        MerchantOffers offers = trader.getOffers();
        offers.clear();
        // Works on a copy so picked entries can be removed, and no offer appears twice. A roll of
        // 4 against a pool of 2 yields at most 2 offers.
        List<EncounterSettings.MerchantEntry> pool = new ArrayList<>(settings.merchantOffers);
        int offerCount = WeightedPicker.between(random, settings.merchantOfferCount[0], settings.merchantOfferCount[1]);
        for (int i = 0; i < offerCount && !pool.isEmpty(); i++) {
            EncounterSettings.MerchantEntry entry = WeightedPicker.pick(pool, EncounterSettings.MerchantEntry::weight, random);
            if (entry == null) break;
            pool.remove(entry);
            Optional<ItemStack> itemOpt = ItemSpecs.parse(entry.item(), entry.count(), player.level().getServer().registryAccess());
            // An entry whose item fails to parse is still removed from the pool and still uses up
            // one of the rolled offer slots.
            if (itemOpt.isEmpty()) continue;
            ItemStack coinStack = coinStack(entry.price());
            if (entry.sells()) {
                // Player pays coins, receives the item.
                offers.add(new MerchantOffer(new ItemCost(coinStack.getItem(), coinStack.getCount()), itemOpt.get(), entry.maxUses(), 0, 0.0F));
            } else {
                // Player gives the item, receives coins.
                offers.add(new MerchantOffer(new ItemCost(itemOpt.get().getItem(), entry.count()), coinStack, entry.maxUses(), 0, 0.0F));
            }
        }
        if (offers.isEmpty()) return false;

        trader.setCustomName(Component.translatable("alvovik.encounter.merchant_name").withStyle(ChatFormatting.GOLD));
        trader.setCustomNameVisible(true);
        trader.addTag(MERCHANT_TAG);
        level.addFreshEntity(trader);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, trader.getX(), trader.getY() + 1.0, trader.getZ(), 12, 0.4, 0.6, 0.4, 0.02);
        // Whole minutes by integer division, e.g. 150 seconds shows as 2.
        player.sendSystemMessage(Component.translatable("alvovik.encounter.merchant.chat", settings.merchantSeconds / 60).withStyle(ChatFormatting.GOLD));
        player.playSound(SoundEvents.WANDERING_TRADER_AMBIENT, 1.0F, 1.0F);
        return true;
    }

    private static boolean startTraveler(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        RandomSource random = player.getRandom();
        List<QuestPools.Entry> requests = new ArrayList<>();
        // Only requests whose normalized target exists in the current registries are eligible, so
        // entries for missing items are never offered. If none remain, the pick gives null and the
        // traveler is not spawned.
        for (QuestPools.Entry entry : settings.travelerRequests) {
            if (Targets.exists(QuestType.HELP_TRAVELER, Targets.normalize(entry.target()), player.level().getServer().registryAccess())) requests.add(entry);
        }
        QuestPools.Entry request = WeightedPicker.pick(requests, QuestPools.Entry::weight, random);
        if (request == null) return false;

        ServerLevel level = player.serverLevel();
        BlockPos pos = findSpawnPos(level, player.blockPosition(), 3, 6, random);
        Villager villager = EntityType.VILLAGER.create(level);
        if (pos == null || villager == null) return false;
        String tag = newTag();
        // Registered only after the spot and the villager are known to exist, so the early returns
        // above need no rollback.
        owners(player.level().getServer()).put(tag, player.getUUID());
        // Face the player (radians to degrees).
        float yaw = (float) (Mth.atan2(player.getZ() - (pos.getZ() + 0.5), player.getX() - (pos.getX() + 0.5)) * 57.2957763671875) - 90.0F;
        villager.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        villager.setYHeadRot(yaw);
        villager.setYBodyRot(yaw);
        // The villager stands still, cannot be hurt and does not despawn while waiting. Its TAG
        // and encounter tags let isLeftover find it if the quest ends while it is unloaded.
        villager.setNoAi(true);
        villager.setInvulnerable(true);
        villager.setPersistenceRequired();
        villager.setCustomName(Component.translatable("alvovik.encounter.traveler_name").withStyle(ChatFormatting.YELLOW));
        villager.setCustomNameVisible(true);
        villager.addTag(TAG);
        villager.addTag(tag);
        level.addFreshEntity(villager);

        Quest quest = encounterQuest(QuestType.HELP_TRAVELER, QuestTier.EASY, "alvovik.encounter.traveler.title", tag, List.of(villager), settings.travelerSeconds);
        quest.target = Targets.normalize(request.target());
        quest.targetName = Targets.displayName(QuestType.HELP_TRAVELER, quest.target, request.name());
        // For example, a request with min 2, max 5 and coinsEach 3 that rolls 4 asks for 4 items
        // and pays 12 coins before scaling.
        quest.amount = WeightedPicker.between(random, request.min(), request.max());
        quest.reward.coins = scaledCoins(quest.amount * request.coinsEach());
        QuestManager.addEncounterQuest(player, quest);
        player.sendSystemMessage(Component.translatable("alvovik.encounter.traveler.chat", quest.amount, quest.targetName, quest.reward.describe()).withStyle(ChatFormatting.YELLOW));
        player.playSound(SoundEvents.VILLAGER_AMBIENT, 1.0F, 1.0F);
        return true;
    }

    /**
     * Builds a CONTRACT quest for the player's rank, excluding KILL_PLAYER, and holds it as a
     * pending offer instead of adding it to the player's quests. A new offer replaces any existing
     * one.
     */
    private static boolean startStranger(ServerPlayer player) {
        EncounterSettings settings = AlvovikJsonConfigs.encounters();
        PlayerProfile profile = QuestManager.profile(player);
        int rank = Ranks.rankFor(profile.renown);
        QuestTier tier = QuestGenerator.randomTier(rank, player.getRandom(), true);
        Quest quest = QuestGenerator.generate(QuestGenerator.Context.forPlayer(player, QuestSource.CONTRACT), tier, type -> type != QuestType.KILL_PLAYER, player.getRandom());
        if (quest == null) return false;
        // For example, 100 coins with a 25 percent bonus becomes round(125.0) = 125.
        quest.reward.coins = Math.round(quest.reward.coins * (1.0 + settings.strangerBonusPercent / 100.0));
        quest.reward.renown += 5;
        // The deadline is absolute wall-clock time, which tick compares against to withdraw the
        // offer.
        state(player).contract = new PendingContract(quest, System.currentTimeMillis() + settings.strangerOfferSeconds * 1000L);

        // Clicking these sends the given commands as the player; the offer stays in State until it
        // is accepted, declined or expires.
        MutableComponent accept = Component.translatable("alvovik.encounter.stranger.accept").withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/alvovik contract accept"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("alvovik.encounter.stranger.accept_hover"))));
        MutableComponent decline = Component.translatable("alvovik.encounter.stranger.decline").withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/alvovik contract decline")));
        player.sendSystemMessage(Component.translatable("alvovik.encounter.stranger.chat").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        player.sendSystemMessage(Component.literal("  ").append(QuestManager.describeForChat(quest)));
        player.sendSystemMessage(Component.literal("  ").append(Component.translatable("alvovik.msg.reward", quest.reward.describe()).withStyle(ChatFormatting.GRAY)));
        player.sendSystemMessage(Component.literal("  ").append(accept).append(Component.literal("   ")).append(decline)
                .append(Component.translatable("alvovik.encounter.stranger.timer", settings.strangerOfferSeconds).withStyle(ChatFormatting.DARK_GRAY)));
        player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.6F);
        return true;
    }

    public static void acceptContract(ServerPlayer player) {
        // The deadline is not checked here, so only tick removes an expired offer.
        State state = state(player);
        if (state.contract == null) {
            player.sendSystemMessage(Component.translatable("alvovik.encounter.stranger.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The offer stays pending when accepting fails.
        if (QuestManager.accept(player, state.contract.quest())) state.contract = null;
    }

    public static void declineContract(ServerPlayer player) {
        State state = state(player);
        // With no pending offer, declining does nothing and sends no message.
        if (state.contract == null) return;
        state.contract = null;
        player.sendSystemMessage(Component.translatable("alvovik.encounter.stranger.declined").withStyle(ChatFormatting.GRAY));
    }

    // ---- traveler interaction ---------------------------------------------------------------

    /** Interaction hook for villagers: route to the player's traveler quest, if theirs. */
    public static boolean onTravelerInteract(ServerPlayer player, Entity entity) {
        // Any entity with an encounter tag is treated as handled (true), even when it belongs to
        // another player; false only comes back for untagged entities, so they keep their normal
        // interaction.
        String tag = encounterTagOf(entity);
        if (tag == null) return false;
        PlayerProfile profile = QuestManager.profile(player);
        // Matches the player's own active HELP_TRAVELER quest that carries this entity's tag.
        Quest quest = profile.active.stream().filter(found -> tag.equals(found.encounterTag) && found.type == QuestType.HELP_TRAVELER).findFirst().orElse(null);
        if (quest == null) {
            player.displayClientMessage(Component.translatable("alvovik.encounter.traveler.not_yours").withStyle(ChatFormatting.GRAY), true);
            return true;
        }
        int carried = QuestManager.countItems(player, quest.target);
        if (carried < quest.amount) {
            // Shown on the action bar with the required amount, the item name and the amount
            // carried.
            player.displayClientMessage(Component.translatable("alvovik.encounter.traveler.need", quest.amount, quest.targetName, carried).withStyle(ChatFormatting.YELLOW), true);
            return true;
        }
        // Exactly the required amount is removed; any extra the player carries is kept.
        QuestManager.removeItems(player, quest.target, quest.amount);
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.HEART, entity.getX(), entity.getY() + 2.0, entity.getZ(), 6, 0.4, 0.3, 0.4, 0.05);
        entity.playSound(SoundEvents.VILLAGER_CELEBRATE, 1.0F, 1.0F);
        player.sendSystemMessage(Component.translatable("alvovik.encounter.traveler.thanks").withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
        // Progress is filled to the target before completion, because the delivery happens here
        // and not through tracked progress.
        quest.progress = quest.amount;
        QuestManager.complete(player, profile, quest);
        return true;
    }

    // ---- treasure reached -------------------------------------------------------------------

    public static void onTreasureFound(ServerPlayer player, Quest quest) {
        // Effects and a chat message only; completing the quest and paying the reward are not done
        // here.
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.6, 0.8, 0.6, 0.2);
        level.playSound(null, player.blockPosition(), SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 1.0F, 0.9F);
        player.sendSystemMessage(Component.translatable("alvovik.encounter.treasure.found").withStyle(ChatFormatting.YELLOW));
    }

    // ---- cleanup ----------------------------------------------------------------------------

    /** Cleanup: release the encounter's tag and discard its entities. */
    public static void endEncounter(MinecraftServer server, Quest quest, boolean success) {
        // The tag is released first, so any encounter entity not found below (for example, in an
        // unloaded chunk) later counts as a leftover in isLeftover.
        owners(server).remove(quest.encounterTag);
        for (UUID id : quest.encounterEntities) {
            // Each UUID is looked for level by level, and the search stops at the first level that
            // holds it. success only chooses the particle effect.
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(id);
                if (entity == null) continue;
                // Dead entities are discarded without particles.
                if (entity.isAlive()) {
                    level.sendParticles(success ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.POOF,
                            entity.getX(), entity.getY() + 1.0, entity.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
                }
                entity.discard();
                break;
            }
        }
    }

    /** Whether a loaded entity is a leftover Alvovik NPC whose encounter no longer exists. */
    public static boolean isLeftover(MinecraftServer server, Entity entity) {
        // Requires the TAG marker, so vanilla mobs and the tagged merchant never match. A marked
        // entity with no encounter tag, or with one that is no longer registered, is a leftover.
        if (!entity.getTags().contains(TAG)) return false;
        String tag = encounterTagOf(entity);
        // owners() rebuilds from saved quests after a reset, so the result reflects quests still
        // active in saved data.
        return tag == null || !owners(server).containsKey(tag);
    }

    /** The player whose quest owns this (Alvovik-tagged) entity, via the entity's encounter tag. */
    @Nullable
    public static UUID ownerOf(MinecraftServer server, Entity entity) {
        String tag = encounterTagOf(entity);
        // Null when the entity has no encounter tag or the tag is not registered.
        return tag == null ? null : owners(server).get(tag);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String newTag() {
        // The prefix plus the first eight hex characters of a random UUID.
        return TAG_PREFIX + UUID.randomUUID().toString().substring(0, 8);
    }

    private static long scaledCoins(double coins) {
        // Never pays less than 1 coin; for example, 0.3 coins at multiplier 1.0 rounds to 0 and
        // becomes 1.
        return Math.max(1, Math.round(coins * AlvovikConfig.REWARD_MULTIPLIER.get()));
    }

    /**
     * Common skeleton for every encounter quest. Renown and xp come from the tier's fixed rewards
     * when that tier exists; coins, items and targets are left for the caller to set.
     */
    private static Quest encounterQuest(QuestType type, QuestTier tier, String titleKey, String tag, List<? extends Entity> entities, int seconds) {
        Quest quest = new Quest();
        quest.type = type;
        quest.tier = tier;
        quest.source = QuestSource.ENCOUNTER;
        quest.titleKey = titleKey;
        quest.encounterTag = tag;
        for (Entity entity : entities) quest.encounterEntities.add(entity.getUUID());
        // Converted to ticks at 20 per second with a floor of 20, so zero or negative seconds
        // still give one second.
        quest.ticksLeft = Math.max(20, seconds * 20);
        quest.reward = new QuestReward();
        RewardPools.Tier fixed = AlvovikJsonConfigs.rewards().tier(tier);
        if (fixed != null) {
            quest.reward.renown = fixed.renown;
            quest.reward.xp = fixed.xp;
        }
        return quest;
    }

    /** Spawn a tagged hostile mob near the player; null when the entity id or spot is invalid. */
    @Nullable
    private static Mob spawnMob(ServerLevel level, Player player, String mobId, String tag, int minDist, int maxDist) {
        // Each invalid case returns null before anything enters the level: an unparsable id, an
        // unregistered type, no spot, or a non-Mob entity, which is discarded.
        ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(mobId));
        if (id == null) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        BlockPos pos = findSpawnPos(level, player.blockPosition(), minDist, maxDist, level.getRandom());
        if (pos == null) return null;
        Entity entity = type.create(level);
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.discard();
            return null;
        }
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // Run the regular spawn finalization (as an EVENT spawn) so the mob gets its usual setup.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.EVENT, null);
        // The tags are applied after finalization and before the mob enters the level, so it is
        // never in the world untagged.
        mob.addTag(TAG);
        mob.addTag(tag);
        mob.setPersistenceRequired();
        mob.setCustomNameVisible(true);
        // Aimed at the player at once, so the mob attacks without first having to notice them.
        mob.setTarget(player);
        // Adds any passengers attached during finalization along with the mob; only the mob itself
        // carries the encounter tags.
        level.addFreshEntityWithPassengers(mob);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 0.5, mob.getZ(), 8, 0.3, 0.5, 0.3, 0.01);
        return mob;
    }

    /** Add a persistent multiply of {@code value} to a mob attribute (no-op when value is not positive). */
    private static void boost(Mob mob, Holder<Attribute> attribute, String name, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // A missing attribute or a value of 0 or less is a no-op, so an elite multiplier of 1.0 or
        // lower leaves that attribute unchanged.
        if (instance == null || value <= 0.0) return;
        instance.addPermanentModifier(new AttributeModifier(Alvovik.id(name), value,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** Random loaded, within-border, standable position at the requested distance band. */
    @Nullable
    public static BlockPos findSpawnPos(ServerLevel level, BlockPos center, int minDist, int maxDist, RandomSource random) {
        // Tries up to 24 random columns in the distance band, scanning each from 4 blocks above
        // the center to 6 below. The first spot found from the top is returned, and null comes
        // back after all attempts fail.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            int distance = WeightedPicker.between(random, minDist, maxDist);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * distance);
            // Walk down a few blocks to find sturdy ground with two free blocks above it.
            for (int dy = 4; dy >= -6; dy--) {
                BlockPos feet = new BlockPos(x, center.getY() + dy, z);
                // A column that is unloaded or outside the border is abandoned, and the next
                // attempt starts.
                if (!level.hasChunkAt(feet) || !level.getWorldBorder().isWithinBounds(feet)) break;
                // Feet and head blocks have no collision, the feet block holds no fluid, and the
                // block below has a sturdy top face.
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        && level.getFluidState(feet).isEmpty()
                        && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
                    return feet;
                }
            }
        }
        return null;
    }

    /** The smallest coin denomination whose rounded-up count fits in one stack (min 1 coin). */
    public static ItemStack coinStack(long price) {
        // Walks Coin.DESCENDING from its last index toward the first, taking the first coin whose
        // rounded-up count is at most 64. For example, with coins worth 1 and 100, a price of 150
        // needs 150 of the first, so it gives 2 of the second, rounding the price up to 200. A
        // price of 0 gives one coin of the first coin tried.
        for (int i = Coin.DESCENDING.length - 1; i >= 0; i--) {
            Coin coin = Coin.DESCENDING[i];
            long count = (price + coin.value - 1) / coin.value;
            if (count <= 64) return new ItemStack(coin.item(), (int) Math.max(1, count));
        }
        // When no coin fits in one stack, a full stack of 64 platinum is returned.
        return new ItemStack(Coin.PLATINUM.item(), 64);
    }
}
