package com.alvovik.guild;

import com.mojang.datafixers.util.Pair;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.graph.GraphTriggers;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.quest.IntroQuest;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestGenerator;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestPools;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.Targets;
import com.alvovik.registry.ModBlocks;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Dialogue between a guild NPC and a player. Each role offers a small fixed
 * set of replies: the Guild Master opens the quest board, the Banker the bank
 * screen, the Quartermaster the trade screen, and the Cartographer sells
 * leads to places as quests.
 */
public final class GuildDialogue {

    public static final String BYE = "bye";
    public static final String GREET = "greet";
    /** Sign on with the guild master. */
    static final String SIGN = "sign";
    /** Open the quest board. */
    static final String WORK = "work";
    /** Open the bank screen. */
    static final String ACCOUNT = "account";
    /** Open the trade UI. */
    static final String TRADE = "trade";
    /** Buy a lead; the price scales with its reward. */
    static final String MARK = "mark";

    /** Replies accepted from the client. */
    public static final List<String> TALK =
            List.of(GREET, SIGN, WORK, ACCOUNT, TRADE, MARK);

    /** How far a reply may be sent from the NPC before it is refused. */
    private static final double REACH = 8.0;

    /** Minimum horizontal distance between the player and a lead. */
    private static final int MIN_LEAD_DISTANCE = 96;
    /** Recent leads remembered per player. */
    private static final int RECENT_LEADS = 8;
    /** Within this many blocks of a previous lead, the place is considered known. */
    private static final int SAME_PLACE = 48;

    private GuildDialogue() {
    }

    /** Starts a conversation: the NPC talks, the dialogue screen opens. */
    public static void open(ServerPlayer player, GuildNpc npc) {
        npc.playSound(SoundEvents.VILLAGER_AMBIENT);
        greet(player, npc, true);
        // The "greet" event is reported here, not inside greet, so choose() can reuse greet's
        // logic without a duplicate event; choose() reports every accepted reply itself before
        // dispatching.
        GraphTriggers.npcTalk(player, npc.role().id, "greet", npc.getDisplayName().getString());
    }

    /** Handles a reply clicked on the dialogue screen. */
    public static void choose(ServerPlayer player, GuildNpc npc, String reply) {
        // Ignore replies to dead NPCs, from too far away, or unknown ones.
        if (!npc.isAlive() || player.distanceToSqr(npc) > REACH * REACH || !TALK.contains(reply)) {
            return;
        }
        GraphTriggers.npcTalk(player, npc.role().id, reply, npc.getDisplayName().getString());
        switch (npc.role()) {
            case GUILD_MASTER -> {
                // SIGN is honoured only while the player is still a newcomer; a repeated or stale
                // SIGN from an old screen falls through and does nothing.
                if (reply.equals(SIGN) && newcomer(player)) {
                    IntroQuest.onBoardOpened(player);
                    npc.playSound(SoundEvents.VILLAGER_YES);
                    say(player, npc, false,
                            Component.translatable("alvovik.guild.master.signed"),
                            WORK, BYE);
                } else if (reply.equals(WORK)) {
                    BlockPos board = nearestBoard(player);
                    if (board != null) {
                        // Screen 9: quest board.
                        AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_QUEST_BOARD, board, true);
                    } else {
                        say(player, npc, false,
                                Component.translatable("alvovik.guild.master.no_board"), BYE);
                    }
                }
            }
            case BANKER -> {
                if (reply.equals(ACCOUNT)) {
                    // Screen 3: bank.
                    AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_BANK, npc.blockPosition(), true);
                }
            }
            case QUARTERMASTER -> {
                if (!reply.equals(TRADE)) {
                    return;
                }
                // A second player is turned away while someone else trades; the same player
                // reopening is let through so a lost screen can be recovered.
                if (npc.isTrading() && npc.getTradingPlayer() != player) {
                    say(player, npc, false,
                            Component.translatable("alvovik.guild.quartermaster.busy"), BYE);
                } else {
                    npc.openTrades(player);
                }
            }
            case CARTOGRAPHER -> {
                if (reply.equals(MARK)) {
                    mark(player, npc);
                }
            }
        }
    }

    /** The opening line for each role. */
    private static void greet(ServerPlayer player, GuildNpc npc, boolean open) {
        switch (npc.role()) {
            case GUILD_MASTER -> {
                if (newcomer(player)) {
                    say(player, npc, open,
                            Component.translatable("alvovik.guild.master.new"), SIGN, BYE);
                } else {
                    PlayerProfile profile = QuestManager.profile(player);
                    int rank = Ranks.rankFor(profile.renown);
                    int next = Ranks.threshold(rank + 1);
                    // Ranks.threshold returns a negative value when there is no next rank, which
                    // selects the top-rank line instead of showing a remaining amount.
                    Component line = next < 0
                            ? Component.translatable("alvovik.guild.master.top", Ranks.name(rank))
                            : Component.translatable("alvovik.guild.master.rank",
                                    Ranks.name(rank), profile.renown, next - profile.renown,
                                    Ranks.name(rank + 1));
                    say(player, npc, open, line, WORK, BYE);
                }
            }
            case BANKER -> say(player, npc, open,
                    Component.translatable("alvovik.guild.banker.hello",
                            Coins.text(Bank.account(player).balance)),
                    ACCOUNT, BYE);
            case QUARTERMASTER -> say(player, npc, open,
                    Component.translatable("alvovik.guild.quartermaster.hello"), TRADE, BYE);
            case CARTOGRAPHER -> say(player, npc, open,
                    Component.translatable("alvovik.guild.cartographer.hello",
                            Math.round(AlvovikJsonConfigs.guild().cartographerShare() * 100)),
                    MARK, BYE);
        }
    }

    /**
     * The player has not opened the intro board yet and still holds an
     * unfinished intro quest.
     */
    private static boolean newcomer(ServerPlayer player) {
        PlayerProfile profile = QuestManager.profile(player);
        // Both conditions are needed: a player who already opened the intro board, or whose intro
        // quest is done or absent, gets the regular rank greeting.
        return !profile.introBoard && profile.active.stream()
                .anyMatch(q -> q.source == QuestSource.INTRO && !q.completed);
    }

    /** The nearest quest board within reach of the player, or null when there is none. */
    @Nullable
    private static BlockPos nearestBoard(ServerPlayer player) {
        BlockPos best = null;
        // Starts at the squared reach of 8 blocks, so a board farther than 8 blocks is never
        // returned even if it is the only one.
        double bestDist = 8 * 8;
        for (long packed : AlvovikData.get(player.server).questBoardPositions) {
            BlockPos pos = BlockPos.of(packed);
            double dist = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // Stored positions may be stale, so the block itself is checked; a board that was
            // broken or replaced is skipped without being removed from the list.
            if (dist <= bestDist && player.level().getBlockState(pos).is(ModBlocks.QUEST_BOARD.get())) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /**
     * Opens the dialogue screen: who is speaking, what he says, and the
     * replies that can be chosen.
     */
    static void say(ServerPlayer player, GuildNpc npc, boolean open, Component line, String... replies) {
        CompoundTag data = new CompoundTag();
        data.putInt("npc", npc.getId());
        data.putString("name", Component.Serializer.toJson(npc.getDisplayName(), player.registryAccess()));
        data.putString("line", Component.Serializer.toJson(line, player.registryAccess()));
        ListTag list = new ListTag();
        for (String reply : replies) {
            list.add(StringTag.valueOf(reply));
        }
        data.put("replies", list);
        // Screen 10: guild dialogue.
        AlvovikNetwork.sendScreen(player, AlvovikNetwork.SCREEN_NPC, npc.blockPosition(), open, data);
    }

    // --- Quartermaster --------------------------------------------------------

    /**
     * The shop's list: one entry per configured offer, priced in coins with
     * the player's rank discount applied. A null player pays the undiscounted
     * price.
     */
    public static MerchantOffers quartermasterStock(ServerLevel level, @Nullable ServerPlayer player) {
        // Without a player there is no rank, so a zero discount gives the full configured price.
        double discount = player == null ? 0
                : Ranks.shopDiscount(Ranks.rankFor(QuestManager.profile(player).renown));
        MerchantOffers offers = new MerchantOffers();
        for (GuildConfig.Offer offer : AlvovikJsonConfigs.guild().quartermaster()) {
            // Offers whose item spec does not parse are skipped silently, so the shop may list
            // fewer entries than the config.
            ItemSpecs.parse(offer.item(), offer.count(), level.registryAccess()).ifPresent(goods -> {
                // Rounded after the discount and never below one coin: price 10 with a 0.25
                // discount gives 8 (7.5 rounded); price 1 with any discount stays 1.
                long coins = Math.max(1, Math.round(offer.price() * (1 - discount)));
                ItemStack price = EncounterManager.coinStack(coins);
                offers.add(new MerchantOffer(
                        new ItemCost(price.getItem(), price.getCount()),
                        goods,
                        Integer.MAX_VALUE, // unlimited uses
                        0,                 // no villager XP
                        0f));              // no price multiplier
            });
        }
        return offers;
    }

    // --- Cartographer --------------------------------------------------------

    /** A candidate place for a lead. */
    private record Place(Component name, BlockPos pos, double coins, boolean forQuest) {}

    /** Why a lead was or was not sold. */
    public enum LeadResult {
        MARKED, FULL, RECENT, POOR
    }

    /** What {@link #buyLead} did: the result, the accepted quest if any, and the price. */
    public record Lead(LeadResult result, @Nullable Quest quest, long price) {}

    /**
     * Handles the cartographer's "mark" reply: checks for a free quest slot,
     * finds a place, sells the lead and tells the player the outcome.
     */
    private static void mark(ServerPlayer player, GuildNpc npc) {
        GuildConfig config = AlvovikJsonConfigs.guild();
        PlayerProfile profile = QuestManager.profile(player);

        // Checked here before any searching so a full player gets an answer without the cost of
        // structure lookups; buyLead checks again because it is public.
        if (QuestManager.usedSlots(profile) >= QuestManager.slots(profile)) {
            say(player, npc, false, Component.translatable("alvovik.guild.cartographer.full"), BYE);
            return;
        }

        QuestGenerator.Context ctx = QuestGenerator.Context.forPlayer(player, QuestSource.CARTOGRAPHER);

        // Prefer the target of an open quest; otherwise look for a structure
        // from the quest pools.
        Place place = questPlace(player.serverLevel(), profile, player.blockPosition(), config.cartographerRange());
        if (place == null) {
            place = findPlace(player.serverLevel(), ctx, profile, player.blockPosition(),
                    config.cartographerRange(), player.getRandom());
        }
        if (place == null) {
            say(player, npc, false, Component.translatable("alvovik.guild.cartographer.nothing"), BYE);
            return;
        }

        Lead lead = buyLead(player, place.name(), place.pos(), place.coins(), player.getRandom());
        switch (lead.result()) {
            case MARKED -> {
                int dx = place.pos().getX() - player.getBlockX();
                int dz = place.pos().getZ() - player.getBlockZ();
                // Horizontal distance only, measured from the player's block, truncated to whole
                // blocks.
                int distance = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
                npc.playSound(SoundEvents.VILLAGER_WORK_CARTOGRAPHER);
                // Distance rounded to the nearest 50 blocks, at least 50.
                int rounded = Math.max(50, Math.round(distance / 50f) * 50);
                say(player, npc, false, Component.translatable(
                        place.forQuest() ? "alvovik.guild.cartographer.marked_quest"
                                : "alvovik.guild.cartographer.marked",
                        place.name(),
                        rounded,
                        Component.translatable(Quest.directionKey(dx, dz)),
                        Coins.text(lead.price())), BYE);
            }
            case FULL -> say(player, npc, false, Component.translatable("alvovik.guild.cartographer.full"), BYE);
            // A recent place reads the same as finding nothing, so the player is not told a lead
            // was refused only for being recent.
            case RECENT -> say(player, npc, false, Component.translatable("alvovik.guild.cartographer.nothing"), BYE);
            case POOR -> say(player, npc, false, Component.translatable(
                    "alvovik.guild.cartographer.poor", Coins.text(lead.price())), BYE);
        }
    }

    /**
     * Sells {@code pos} to the player as a quest: checks the slots, refuses a
     * place sold recently, charges the price and only then accepts the quest.
     */
    public static Lead buyLead(ServerPlayer player, Component placeName, BlockPos pos,
                               double placeCoins, RandomSource random) {
        PlayerProfile profile = QuestManager.profile(player);
        // Checked before the price is computed, so FULL and RECENT always report a price of zero.
        if (QuestManager.usedSlots(profile) >= QuestManager.slots(profile)) {
            return new Lead(LeadResult.FULL, null, 0);
        }
        if (recentLead(profile, pos)) {
            return new Lead(LeadResult.RECENT, null, 0);
        }

        // Farther leads get a harder tier.
        double dx = pos.getX() - player.getX();
        double dz = pos.getZ() - player.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Under 400 blocks is EASY, 400 to 799 NORMAL, 800 and over HARD; measured from the
        // player's exact position, not the block.
        QuestTier tier = distance < 400 ? QuestTier.EASY
                : distance < 800 ? QuestTier.NORMAL : QuestTier.HARD;
        Quest quest = QuestGenerator.lead(
                QuestGenerator.Context.forPlayer(player, QuestSource.CARTOGRAPHER),
                tier, placeName, pos, placeCoins, random);

        // The price depends on the generated quest's reward, so the quest must be built before
        // charging, and is discarded if the charge fails.
        long price = AlvovikJsonConfigs.guild().leadPrice(quest.reward.coins);
        // On a failed charge the would-be price is still returned so the refusal line can show it.
        if (!Bank.charge(player, price, true, "alvovik.tx.cartographer", "")) {
            return new Lead(LeadResult.POOR, null, price);
        }
        // Charged before the quest is accepted.
        QuestManager.accept(player, quest);
        // Recorded only after a successful sale, so a refused or unaffordable lead can be offered
        // again.
        profile.recentLeads.add(pos.asLong());
        // Oldest entries are dropped first, keeping at most RECENT_LEADS positions per player.
        while (profile.recentLeads.size() > RECENT_LEADS) {
            profile.recentLeads.remove(0);
        }
        return new Lead(LeadResult.MARKED, quest, price);
    }

    private static boolean recentLead(PlayerProfile profile, BlockPos pos) {
        for (long packed : profile.recentLeads) {
            BlockPos earlier = BlockPos.of(packed);
            double dx = earlier.getX() - pos.getX();
            double dz = earlier.getZ() - pos.getZ();
            // Horizontal squared distance against 48 squared (2304); height is ignored, so a place
            // straight above or below an earlier lead counts as known.
            if (dx * dx + dz * dz <= SAME_PLACE * SAME_PLACE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a structure from the usable quest pool entries and asks the chunk
     * generator where the nearest one lies, trying up to four entries.
     */
    @Nullable
    private static Place findPlace(ServerLevel level, QuestGenerator.Context ctx, PlayerProfile profile,
                                   BlockPos from, int range, RandomSource random) {
        // Copied so that picked entries can be removed without touching the pool's own list.
        List<QuestPools.Entry> candidates = new ArrayList<>(
                QuestGenerator.usableEntries(ctx, QuestType.VISIT_STRUCTURE));
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // The structure search radius is in chunks, so the block range is divided by 16; at least
        // one chunk is searched even for a tiny range.
        int radius = Math.max(1, range / 16);
        for (int attempt = 0; attempt < 4 && !candidates.isEmpty(); attempt++) {
            QuestPools.Entry entry = WeightedPicker.pick(candidates, QuestPools.Entry::weight, random);
            if (entry == null) {
                break;
            }
            // Removed after picking so each of the four attempts tries a different entry.
            candidates.remove(entry);
            String target = Targets.normalize(entry.target());
            HolderSet<Structure> structures = structures(registry, target);
            if (structures == null) {
                continue;
            }
            Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                    .findNearestMapStructure(level, structures, from, radius, false);
            if (found == null) {
                continue;
            }
            BlockPos pos = found.getFirst();
            double dx = pos.getX() - from.getX();
            double dz = pos.getZ() - from.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // The structure search covers a square of chunks, so a hit can still lie past the
            // circular block range and is rejected here; too close or already sold also skips the
            // entry.
            if (distance < MIN_LEAD_DISTANCE || distance > range || recentLead(profile, pos)) {
                continue;
            }
            // Pool places are not for an open quest, so forQuest is false and the pool entry's
            // coins feed the reward.
            return new Place(Targets.displayName(QuestType.VISIT_STRUCTURE, target, entry.name()),
                    pos, entry.coinsEach(), false);
        }
        return null;
    }

    /**
     * The target of an unfinished open quest (a structure or a biome) that
     * lies within range but not too close, or null when there is none.
     */
    @Nullable
    private static Place questPlace(ServerLevel level, PlayerProfile profile, BlockPos from, int range) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Quest q : QuestManager.openQuests(profile)) {
            // openQuests may include completed quests; those have no target left to sell.
            if (q.completed) {
                continue;
            }
            BlockPos pos = null;
            if (q.type == QuestType.VISIT_STRUCTURE) {
                HolderSet<Structure> structures = structures(registry, q.target);
                if (structures == null) {
                    continue;
                }
                Pair<BlockPos, Holder<Structure>> found = level.getChunkSource().getGenerator()
                        .findNearestMapStructure(level, structures, from, Math.max(1, range / 16), false);
                if (found != null) {
                    pos = found.getFirst();
                }
            } else if (q.type == QuestType.EXPLORE_BIOME) {
                Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(
                        biome -> Targets.matchesBiome(q.target, biome), from, range, 32, 64);
                if (found != null) {
                    pos = found.getFirst();
                }
            }
            if (pos == null) {
                continue;
            }
            double dx = pos.getX() - from.getX();
            double dz = pos.getZ() - from.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < MIN_LEAD_DISTANCE || distance > range || recentLead(profile, pos)) {
                continue;
            }
            // The name is copied so the returned place does not share the quest's component.
            return new Place(q.targetName.copy(), pos, 0, true);
        }
        return null;
    }

    /** A specific structure id or a #tag around it; null if the holders are not registered. */
    @Nullable
    private static HolderSet<Structure> structures(Registry<Structure> registry, String target) {
        // A leading "#" marks a tag; it is stripped before parsing so both forms share one id
        // parser, and an unparsable id yields null.
        ResourceLocation id = ResourceLocation.tryParse(target.startsWith("#") ? target.substring(1) : target);
        if (id == null) {
            return null;
        }
        if (target.startsWith("#")) {
            return registry.getTag(TagKey.create(Registries.STRUCTURE, id)).orElse(null);
        }
        // A single structure is wrapped as a one-entry set so callers search tags and ids the same
        // way.
        return registry.getHolder(ResourceKey.create(Registries.STRUCTURE, id))
                .map(HolderSet::<Structure>direct).orElse(null);
    }
}
