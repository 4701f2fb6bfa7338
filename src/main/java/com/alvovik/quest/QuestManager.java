/*
 * Runs the server side of the quest lifecycle: accepting quests into a player's profile, advancing
 * them from game events, completing or failing them, and reporting changes to the client. Every
 * method reads and mutates the shared PlayerProfile that AlvovikData returns for a player's UUID.
 * Progress arrives either from event hooks through progress() and onPlayerKilled(), or from the
 * once-per-second tickPlayer() loop. Completion routes through complete(), which pays out and
 * notifies GraphTriggers, GraphWaits and CommunityGoals. Changes only mark the player in a static
 * dirty set through sync(), and a later flush() sends each marked profile once.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.graph.GraphTriggers;
import com.alvovik.graph.GraphWaits;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.util.Carried;
import com.alvovik.util.CarriedContainers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Server-side logic for quest acceptance, progress tracking, and completion.
 */
public final class QuestManager {

    /** How many quests can be tracked by the HUD at once. */
    public static final int MAX_TRACKED = 3;

    // Players whose profile must be sent to their client; drained once in flush().
    private static final Set<UUID> DIRTY = new HashSet<>();

    private QuestManager() {}

    /**
     * Looks up the server-wide profile by UUID; the object returned is mutated in place by the
     * methods below rather than copied back.
     */
    public static PlayerProfile profile(ServerPlayer player) {
        return AlvovikData.get(player.level().getServer()).profile(player.getUUID());
    }

    /**
     * Rank is derived purely from accumulated renown, so any renown change can move it.
     */
    public static int rank(PlayerProfile profile) {
        return Ranks.rankFor(profile.renown);
    }

    /**
     * Only quests in the active list whose source uses a slot are counted; dailies live in
     * profile.daily and never consume slots here.
     */
    public static int usedSlots(PlayerProfile profile) {
        return (int) profile.active.stream().filter(q -> q.source.usesSlot()).count();
    }

    /**
     * Capacity follows rank, so gaining renown on completion can free up new slots.
     */
    public static int slots(PlayerProfile profile) {
        return Ranks.questSlots(rank(profile));
    }

    /** Active quests plus dailies not yet completed. */
    public static List<Quest> openQuests(PlayerProfile profile) {
        // Returns a fresh list, so callers can iterate it while complete(), expire() or abandon()
        // remove quests from profile.active without a ConcurrentModificationException.
        List<Quest> out = new ArrayList<>(profile.active);
        for (Quest q : profile.daily) if (!q.completed) out.add(q);
        return out;
    }

    @Nullable
    public static Quest find(PlayerProfile profile, UUID id) {
        // Searches active quests before dailies, and unlike openQuests it also returns completed
        // dailies, so callers must check completed themselves.
        for (Quest q : profile.active) if (q.id.equals(id)) return q;
        for (Quest q : profile.daily) if (q.id.equals(id)) return q;
        return null;
    }

    // ---------- accepting ----------

    public static boolean accept(ServerPlayer player, Quest quest) {
        // Public default path, which applies the slot limit.
        return accept(player, quest, true);
    }

    /** @param checkSlots false to skip the quest slot limit. */
    public static boolean accept(ServerPlayer player, Quest quest, boolean checkSlots) {
        PlayerProfile profile = profile(player);
        // The limit applies only to slot-using sources; for example, with 3 slots and 3 slot-using
        // quests active, a board quest is refused while a non-slot quest still goes through.
        if (checkSlots && quest.source.usesSlot() && usedSlots(profile) >= slots(profile)) {
            player.sendSystemMessage(
                    Component.translatable("alvovik.msg.no_slots", slots(profile)).withStyle(ChatFormatting.RED));
            return false;
        }
        // Track it right away if there's room in the HUD.
        quest.tracked = trackedCount(profile) < MAX_TRACKED;
        // Added before sync and the accept trigger so that graph listeners already see it in the
        // active list.
        profile.active.add(quest);
        player.sendSystemMessage(Component.translatable("alvovik.msg.accepted",
                        quest.title().withStyle(quest.tier.color))
                .append(Component.literal("\n  ")).append(quest.objective().withStyle(ChatFormatting.WHITE))
                .append(Component.literal("\n  "))
                .append(Component.translatable("alvovik.msg.reward", quest.reward.describe())
                        .withStyle(ChatFormatting.GRAY)));
        player.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.0F);
        // The hunted warning only reaches a target who is online at this moment; an offline target
        // is never told later.
        if (quest.type == QuestType.KILL_PLAYER && quest.targetPlayer != null) {
            ServerPlayer target = player.level().getServer().getPlayerList().getPlayer(quest.targetPlayer);
            if (target != null) {
                target.sendSystemMessage(Component.translatable("alvovik.msg.hunted")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                target.playSound(SoundEvents.BELL_BLOCK, 0.8F, 0.6F);
            }
        }
        // Only marks the profile dirty; the packet goes out at the next flush().
        sync(player);
        GraphTriggers.questAccepted(player, quest);
        return true;
    }

    /** Adds an encounter-spawned quest straight into the active list, pre-tracked. */
    public static void addEncounterQuest(ServerPlayer player, Quest quest) {
        // Skips the slot check and sets tracked without consulting trackedCount.
        quest.tracked = true;
        profile(player).active.add(quest);
        sync(player);
        GraphTriggers.questAccepted(player, quest);
    }

    /**
     * Counts over openQuests, so completed dailies stop taking a HUD tracking spot.
     */
    private static int trackedCount(PlayerProfile profile) {
        int n = 0;
        for (Quest q : openQuests(profile)) if (q.tracked) n++;
        return n;
    }

    public static void toggleTrack(ServerPlayer player, UUID id) {
        PlayerProfile profile = profile(player);
        Quest q = find(profile, id);
        // Unknown ids and finished quests are ignored silently.
        if (q == null || q.completed) return;
        // The cap applies only when switching tracking on; untracking always succeeds.
        if (!q.tracked && trackedCount(profile) >= MAX_TRACKED) {
            // The true flag shows this on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("alvovik.msg.track_limit", MAX_TRACKED)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        q.tracked = !q.tracked;
        sync(player);
    }

    // ---------- progress ----------

    /** Add {@code amount} progress to every matching open quest of the type. */
    public static void progress(ServerPlayer player, QuestType type, Predicate<Quest> matcher, int amount) {
        // Zero or negative amounts are dropped so progress can never go backwards through this
        // path.
        if (amount <= 0) return;
        PlayerProfile profile = profile(player);
        boolean changed = false;
        for (Quest q : openQuests(profile)) {
            // Ready quests are skipped so a quest waiting for hand-in does not keep receiving
            // progress or messages.
            if (q.type != type || q.isReady() || !matcher.test(q)) continue;
            // Clamped to the goal: amount 10, progress 8, +5 gives 10, not 13.
            q.progress = Math.min(q.amount, q.progress + amount);
            changed = true;
            // Types that need a hand-in stop at ready and wait for handIn(); every other type
            // completes the moment the goal is reached.
            if (q.isReady() && !type.needsHandIn()) complete(player, profile, q);
            else {
                player.displayClientMessage(Component.translatable("alvovik.msg.progress",
                                q.title().withStyle(q.tier.color), q.progressText()), true);
            }
        }
        // One sync for the whole batch, and only if some quest actually moved.
        if (changed) sync(player);
    }

    /** Finish a quest: pay out rewards and renown, announce a rank-up. */
    public static void complete(ServerPlayer player, PlayerProfile profile, Quest q) {
        // Guards against paying twice when several paths reach the same quest.
        if (q.completed) return;
        q.completed = true;
        // Forces full progress so completions that arrive directly, such as arrival checks,
        // display as finished.
        q.progress = q.amount;

        // The bonus uses the rank held before this quest's renown is added: 100 coins with a 0.25
        // bonus pays round(125.0) = 125.
        int rankBefore = rank(profile);
        long coins = Math.round(q.reward.coins * (1.0 + Ranks.rewardBonus(rankBefore)));

        Coins.give(player, coins);
        for (ItemStack stack : q.reward.items) {
            // Copies each stack so that placing it into the inventory cannot consume the reward
            // template itself.
            player.getInventory().placeItemBackInInventory(stack.copy());
        }
        if (q.reward.xp > 0) player.giveExperiencePoints(q.reward.xp);
        profile.renown += q.reward.renown;
        profile.questsCompleted++;
        profile.totalEarned += coins;

        // Dailies stay in their own list; everything else leaves the active list.
        if (q.source != QuestSource.DAILY) profile.active.remove(q);
        // Quests tied to an encounter end it as a success.
        if (!q.encounterTag.isEmpty()) {
            EncounterManager.endEncounter(player.level().getServer(), q, true);
        }

        // Builds a display copy that carries the bonus-adjusted coins, so the chat line matches
        // what was actually paid.
        QuestReward shown = new QuestReward();
        shown.coins = coins;
        shown.renown = q.reward.renown;
        shown.xp = q.reward.xp;
        shown.items.addAll(q.reward.items);

        title(player, Component.translatable("alvovik.msg.complete_title").withStyle(ChatFormatting.GOLD),
                q.title().withStyle(q.tier.color));
        player.sendSystemMessage(Component.translatable("alvovik.msg.completed",
                        q.title().withStyle(q.tier.color), shown.describe())
                .withStyle(ChatFormatting.GREEN));
        player.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7F, 1.0F);

        // Compared after renown was added above, so a boundary crossed by this quest triggers the
        // fanfare.
        announceRankUp(player, rankBefore, rank(profile));
        if (q.source == QuestSource.DAILY) DailyQuests.checkBonus(player, profile);
        // Community goals match either "any" or this quest's tier id.
        CommunityGoals.progress(player, GoalType.COMPLETE_QUESTS,
                t -> t.equals("any") || t.equals(q.tier.id), 1);
        GraphTriggers.questCompleted(player, q, coins);
        GraphWaits.event(player, "quest",
                t -> t.equals("any") || t.equals(q.type.id) || t.equals(q.tier.id), 1);
        sync(player);
    }

    /** Fires the "new rank" fanfare when renown crossed a rank boundary. */
    public static void announceRankUp(ServerPlayer player, int rankBefore, int rankAfter) {
        // Only the final rank is announced, even if one payout jumps several ranks.
        if (rankAfter <= rankBefore) return;
        player.sendSystemMessage(Component.translatable("alvovik.msg.rank_up",
                        Ranks.name(rankAfter).withStyle(ChatFormatting.GOLD), Ranks.questSlots(rankAfter))
                .withStyle(ChatFormatting.YELLOW));
        player.playSound(SoundEvents.PLAYER_LEVELUP, 1.0F, 1.0F);
        GraphTriggers.rankUp(player, rankAfter);
    }

    public static void title(ServerPlayer player, Component title, Component subtitle) {
        // Fade-in, stay and fade-out are given in ticks; the subtitle is sent before the title
        // text because the title packet is what makes the client show both.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    // ---------- abandoning / hand-in ----------

    /** Give up on an active quest. No renown penalty. */
    public static boolean abandon(ServerPlayer player, UUID id) {
        PlayerProfile profile = profile(player);
        // Removing inside the for-each is only acceptable because the method returns straight away
        // afterwards.
        for (Quest q : profile.active) {
            if (!q.id.equals(id)) continue;
            profile.active.remove(q);
            if (!q.encounterTag.isEmpty()) {
                EncounterManager.endEncounter(player.level().getServer(), q, false);
            }
            // Board quests hand their offer back to the bounty board.
            if (q.source == QuestSource.BOARD) {
                BountyBoard.returnOffer(player.level().getServer(), q.id);
            }
            player.sendSystemMessage(Component.translatable("alvovik.msg.abandoned", q.title())
                    .withStyle(ChatFormatting.GRAY));
            // The "abandoned" reason lets graph listeners tell this apart from expiry.
            GraphTriggers.questFailed(player, q, "abandoned");
            sync(player);
            return true;
        }
        return false;
    }

    /** Hand in a GATHER quest: takes the items and pays out. */
    public static boolean handIn(ServerPlayer player, UUID id) {
        PlayerProfile profile = profile(player);
        Quest q = find(profile, id);
        // Only open GATHER quests can be handed in; dailies are found too through find().
        if (q == null || q.completed || q.type != QuestType.GATHER) return false;
        int carried = countItems(player, q.target);
        // The shortfall is reported as a count: needing 16 while carrying 10 asks for 6 more.
        if (carried < q.amount) {
            player.displayClientMessage(Component.translatable("alvovik.msg.need_more",
                            q.amount - carried, q.targetName).withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Items are taken before complete() so the rewards cannot be paid without the delivery.
        removeItems(player, q.target, q.amount);
        // One predicate is shared by the wait nodes and the community goal, so both count the same
        // delivery with the quest's amount.
        Predicate<String> delivered = t -> t.equals("any") || t.equals(q.target);
        GraphWaits.event(player, "deliver", delivered, q.amount);
        CommunityGoals.progress(player, GoalType.DELIVER, delivered, q.amount);
        complete(player, profile, q);
        return true;
    }

    /** Fires wait-nodes and co-op goals watching arrivals of this quest's kind. */
    private static void arrived(ServerPlayer player, Quest q) {
        // The target clause is guarded by isEmpty so that an empty quest target cannot match an
        // empty wait key.
        GraphWaits.event(player, "arrive",
                t -> t.equals("any") || t.equals(q.type.id)
                        || (!q.target.isEmpty() && t.equals(q.target)), 1);
        // Only the three arrival types map to community goals; other types still fire the "arrive"
        // wait event.
        GoalType goal = switch (q.type) {
            case TRAVEL -> GoalType.TRAVEL;
            case EXPLORE_BIOME -> GoalType.EXPLORE;
            case VISIT_STRUCTURE -> GoalType.DISCOVER;
            default -> null;
        };
        if (goal != null) {
            CommunityGoals.progress(player, goal,
                    t -> t.equals("any") || t.equals(q.target), 1);
        }
    }

    /** Hand in everything ready. Returns how many quests were completed. */
    public static int handInAll(ServerPlayer player) {
        int done = 0;
        for (Quest q : openQuests(profile(player))) {
            // The count is re-read on each pass, so items consumed by an earlier hand-in are not
            // credited to a later quest with the same target.
            if (q.type == QuestType.GATHER && countItems(player, q.target) >= q.amount) {
                if (handIn(player, q.id)) done++;
            }
        }
        return done;
    }

    /** Syncs GATHER progress from the live inventory. Returns true if anything changed. */
    public static boolean updateGather(ServerPlayer player) {
        boolean changed = false;
        for (Quest q : openQuests(profile(player))) {
            if (q.type != QuestType.GATHER) continue;
            // Progress mirrors the live inventory both ways and can fall when items are dropped,
            // capped at the goal. The caller is responsible for syncing.
            int have = Math.min(q.amount, countItems(player, q.target));
            if (have != q.progress) {
                q.progress = have;
                changed = true;
            }
        }
        return changed;
    }

    public static int countItems(ServerPlayer player, String target) {
        int total = 0;
        for (ItemStack stack : Carried.stacks(player)) {
            // Sums every matching stack the player carries directly.
            if (Targets.matchesItem(target, stack)) total += stack.getCount();
        }
        // Carried containers such as backpacks.
        for (IItemHandler container : CarriedContainers.of(player)) {
            // Container slots are read without extracting, so counting never changes the
            // inventory.
            for (int i = 0; i < container.getSlots(); i++) {
                ItemStack stack = container.getStackInSlot(i);
                if (Targets.matchesItem(target, stack)) total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Draws from carried stacks first, then containers; if too few items exist the remainder is
     * left untaken, so callers check countItems first.
     */
    public static void removeItems(ServerPlayer player, String target, int amount) {
        for (ItemStack stack : Carried.stacks(player)) {
            if (amount <= 0) return;
            if (!Targets.matchesItem(target, stack)) continue;
            int take = Math.min(amount, stack.getCount());
            // Shrinks the live stack in place rather than copying it.
            stack.shrink(take);
            amount -= take;
        }
        // Carried containers are drawn from after the inventory.
        for (IItemHandler container : CarriedContainers.of(player)) {
            for (int i = 0; i < container.getSlots() && amount > 0; i++) {
                if (!Targets.matchesItem(target, container.getStackInSlot(i))) continue;
                // Repeats extraction because one call may return less than requested, until the
                // slot is empty or the amount is met.
                while (amount > 0) {
                    ItemStack taken = container.extractItem(i, amount, false);
                    if (taken.isEmpty()) break;
                    amount -= taken.getCount();
                }
            }
            if (amount <= 0) return;
        }
    }

    // ---------- world-driven progress (ticked from the server loop) ----------

    /** Once per second: advance TRAVEL / EXPLORE_BIOME / VISIT_STRUCTURE and tick time limits. */
    public static void tickPlayer(ServerPlayer player, long second) {
        PlayerProfile profile = profile(player);
        // The intro quest is created or re-targeted first so the travel pass sees its current
        // position.
        boolean changed = IntroQuest.ensure(player);
        if (pointIntro(player, profile)) changed = true;

        // time limits tick every second
        for (Quest q : new ArrayList<>(profile.active)) {
            if (!q.hasTimeLimit()) continue;
            // Subtracts 20 ticks per one-second call: a 100-tick limit expires on the fifth call.
            q.ticksLeft -= 20;
            if (q.ticksLeft <= 0) {
                expire(player, profile, q);
                changed = true;
            }
        }

        // An empty quest dimension matches any dimension.
        String dim = player.level().dimension().location().toString();
        for (Quest q : openQuests(profile)) {
            // The intro is re-pointed by pointIntro and is not completed by arrival here.
            if (q.source == QuestSource.INTRO) continue;
            switch (q.type) {
                case TRAVEL -> {
                    // Relative travel quests are skipped, and break here leaves only this case of
                    // the switch.
                    if (q.relative || !(q.dimension.isEmpty() || q.dimension.equals(dim))) break;
                    // Distance is measured horizontally from block centres and ignores height.
                    double dx = player.getX() - (q.x + 0.5);
                    double dz = player.getZ() - (q.z + 0.5);
                    double distSq = dx * dx + dz * dz;
                    // Compared squared to avoid a root: radius 5 means within 25 squared blocks.
                    if (distSq <= (double) q.radius * q.radius) {
                        q.progress = q.amount;
                        if (q.source == QuestSource.ENCOUNTER) {
                            EncounterManager.onTreasureFound(player, q);
                        }
                        arrived(player, q);
                        complete(player, profile, q);
                        changed = true;
                    } else if (q.source == QuestSource.ENCOUNTER && distSq < 48.0 * 48.0
                            && second % 2 == 0) {
                        int y = player.level().getHeight(
                                Heightmap.Types.MOTION_BLOCKING,
                                q.x, q.z);
                        // Passing the player first sends the particles only to that player, with
                        // the force flag allowing long-range visibility.
                        player.serverLevel().sendParticles(player,
                                ParticleTypes.END_ROD, true,
                                q.x + 0.5, y + 1.0, q.z + 0.5, 12, 0.15, 2.0, 0.15, 0.01);
                    }
                }
                case EXPLORE_BIOME -> {
                    // Biome checks run on even seconds and structure checks on odd ones, so the
                    // two lookups never share a tick.
                    if (second % 2 == 0
                            && Targets.matchesBiome(q.target, player.level().getBiome(player.blockPosition()))) {
                        q.progress = q.amount;
                        arrived(player, q);
                        complete(player, profile, q);
                        changed = true;
                    }
                }
                case VISIT_STRUCTURE -> {
                    if (second % 2 == 1
                            && Targets.inStructure(q.target, player.serverLevel(), player.blockPosition())) {
                        q.progress = q.amount;
                        arrived(player, q);
                        complete(player, profile, q);
                        changed = true;
                    }
                }
                default -> {}
            }
        }

        // Gather progress joins the same change flag so at most one sync happens per tick.
        if (updateGather(player)) changed = true;
        if (changed) sync(player);
    }

    public static void expire(ServerPlayer player, PlayerProfile profile, Quest q) {
        // Removal comes first so the failure trigger and sync see the quest gone.
        profile.active.remove(q);
        if (!q.encounterTag.isEmpty()) {
            // Encounters tied to the quest end as failures.
            EncounterManager.endEncounter(player.level().getServer(), q, false);
        }
        player.sendSystemMessage(Component.translatable("alvovik.msg.expired",
                        q.title().withStyle(q.tier.color))
                .withStyle(ChatFormatting.RED));
        player.playSound(SoundEvents.VILLAGER_NO, 0.6F, 1.0F);
        GraphTriggers.questFailed(player, q, "expired");
        sync(player);
    }

    /**
     * Points the first unfinished intro quest at a quest board or village, in the overworld only;
     * returns true only if the target moved.
     */
    private static boolean pointIntro(ServerPlayer player, PlayerProfile profile) {
        Quest intro = null;
        for (Quest q : profile.active) {
            if (q.source == QuestSource.INTRO && !q.completed) {
                intro = q;
                break;
            }
        }
        if (intro == null || player.level().dimension() != Level.OVERWORLD) return false;

        // Nearest quest board, or the nearest village when it is clearly closer.
        BlockPos board = null;
        double boardDist = Double.MAX_VALUE;
        for (long packed : AlvovikData.get(player.getServer()).questBoardPositions) {
            BlockPos pos = BlockPos.of(packed);
            // Uses the player's own Y so only horizontal distance counts.
            double dist = player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5);
            if (dist < boardDist) {
                boardDist = dist;
                board = pos;
            }
        }
        BlockPos village = nearestVillage(player, profile);

        // The village wins only when there is no board or it is more than 64 blocks closer.
        boolean useVillage = village != null
                && (board == null
                || Math.sqrt(player.distanceToSqr(village.getX() + 0.5, player.getY(), village.getZ() + 0.5))
                        + 64.0 < Math.sqrt(boardDist));
        BlockPos target = useVillage ? village : board;
        if (target == null) return false;

        // A village has no known height; a board keeps its own.
        int y = useVillage ? Integer.MIN_VALUE : target.getY();
        String dim = Level.OVERWORLD.location().toString();
        // Returns false when nothing changed so the caller does not resync every second.
        if (!intro.relative && intro.x == target.getX() && intro.z == target.getZ()
                && intro.y == y && dim.equals(intro.dimension)) {
            return false;
        }
        // Clearing relative turns the intro into a fixed-coordinate travel target.
        intro.relative = false;
        intro.x = target.getX();
        intro.z = target.getZ();
        intro.y = y;
        intro.dimension = dim;
        return true;
    }

    /** Re-searched from the player's position when they move far from where the last one was found. */
    @Nullable
    private static BlockPos nearestVillage(ServerPlayer player, PlayerProfile profile) {
        BlockPos here = player.blockPosition();
        // The search is cached and repeated only on first use or after moving more than 512 blocks
        // from the last search origin; a null result is cached too.
        if (profile.introVillageFrom == null || profile.introVillageFrom.distSqr(here) > 512.0 * 512.0) {
            profile.introVillageFrom = here;
            profile.introVillage = player.serverLevel()
                    .findNearestMapStructure(StructureTags.VILLAGE, here, 100, false);
        }
        return profile.introVillage;
    }

    // ---------- PvP ----------

    /** Called when one player kills another - advances KILL_PLAYER quests. */
    public static void onPlayerKilled(ServerPlayer victim, ServerPlayer killer) {
        PlayerProfile hunter = profile(killer);
        // Only the killer's own active hunts matter; kills with no matching quest change nothing.
        boolean hunted = hunter.active.stream()
                .anyMatch(q -> q.type == QuestType.KILL_PLAYER && victim.getUUID().equals(q.targetPlayer));
        if (!hunted) return;
        progress(killer, QuestType.KILL_PLAYER, q -> victim.getUUID().equals(q.targetPlayer), 1);

        PlayerProfile victimProfile = profile(victim);
        // Wall-clock cooldown: 30 configured minutes gives 1,800,000 ms after now.
        victimProfile.huntCooldownUntil = System.currentTimeMillis()
                + AlvovikConfig.PVP_TARGET_COOLDOWN_MINUTES.get() * 60_000L;
        victim.sendSystemMessage(Component.translatable("alvovik.msg.hunted_down", killer.getDisplayName())
                .withStyle(ChatFormatting.RED));
    }

    public static void sync(ServerPlayer player) {
        // The set collapses repeated calls in one tick into a single send.
        DIRTY.add(player.getUUID());
    }

    /** Forgets every player marked dirty. */
    public static void reset() {
        // Clears the marks without sending anything.
        DIRTY.clear();
    }

    /** Sends the profile to every online player marked dirty, then clears the set. */
    public static void flush(MinecraftServer server) {
        if (DIRTY.isEmpty()) return;
        for (UUID id : DIRTY) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Offline players are dropped from the set without a send.
            if (player != null) AlvovikNetwork.sendProfile(player);
        }
        DIRTY.clear();
    }

    // ---------- presentation ----------

    /** One-line chat rendering of a quest. */
    public static MutableComponent describeForChat(Quest q) {
        MutableComponent line = Component.literal("[")
                .append(Component.translatable(q.tier.langKey())).append("] ").withStyle(q.tier.color);
        line.append(q.title().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY));
        line.append(q.objective().withStyle(ChatFormatting.GRAY));
        // Arrival-type quests jump from nothing to complete, so a count is omitted for them.
        if (!q.completed && q.type != QuestType.TRAVEL && q.type != QuestType.EXPLORE_BIOME
                && q.type != QuestType.VISIT_STRUCTURE) {
            line.append(Component.literal(" (" + q.progressText() + ")").withStyle(ChatFormatting.YELLOW));
        }
        // Completed quests get a green check mark.
        if (q.completed) line.append(Component.literal(" \u2714").withStyle(ChatFormatting.GREEN));
        return line;
    }
}
