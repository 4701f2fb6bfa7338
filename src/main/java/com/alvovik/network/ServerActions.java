/*
 * Routes action payloads sent from the client to the quest, bounty, bank, NPC dialogue, shop and
 * admin systems on the server. handle sorts each payload by its numeric action code: 20–29 and 40
 * upward go to handleAdmin, which hands 60 upward to GraphActions, and 30–39 go to handleShop.
 * Codes below 20 are handled inline. Actions tied to a board, bank or shop first check through
 * near or nearNpc that the player is within REACH of the block or banker at the payload position.
 * Most of them re-open the matching screen afterwards so the client shows the updated state, and
 * admin actions are gated on AdminActions.isAdmin.
 */
package com.alvovik.network;

import com.alvovik.admin.AdminActions;
import com.alvovik.admin.GraphActions;
import com.alvovik.economy.Bank;
import com.alvovik.guild.GuildDialogue;
import com.alvovik.guild.GuildNpc;
import com.alvovik.guild.GuildRole;
import com.alvovik.quest.BountyBoard;
import com.alvovik.quest.DailyQuests;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.PlayerBounties;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.registry.ModBlocks;
import com.alvovik.shop.DisplayCaseBlockEntity;
import com.alvovik.shop.PlayerShops;
import com.alvovik.shop.ShopRegisterBlockEntity;
import com.alvovik.util.Tags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Handles client action payloads on the server, checking the player is near the block or NPC involved. */
public final class ServerActions {
    /**
     * handle compares these codes as ranges, so a new code's value decides which handler gets it.
     * A new 38 would reach handleShop, a new 50 handleAdmin and a new 74 GraphActions, and each of
     * them would then fall into a no-op default unless a case is added there.
     */
    public static final int ABANDON = 0;
    public static final int TRACK = 1;
    public static final int HAND_IN = 2;
    public static final int REROLL = 3;
    public static final int BOARD_ACCEPT = 4;
    public static final int BOARD_POST = 5;
    public static final int HAND_IN_ALL = 6;
    public static final int BANK_DEPOSIT = 8;
    public static final int BANK_WITHDRAW = 9;
    public static final int BANK_TRANSFER = 10;
    public static final int NPC_TALK = 11;
    public static final int ADMIN_OPEN = 20;
    public static final int ADMIN_TOGGLE_TYPE = 21;
    public static final int ADMIN_TOGGLE_ENTRY = 22;
    public static final int ADMIN_DELETE_ENTRY = 23;
    public static final int ADMIN_ADD_ENTRY = 24;
    public static final int ADMIN_POST_BOUNTY = 25;
    public static final int ADMIN_CLEAR_SPECIAL = 26;
    public static final int ADMIN_TOGGLE_FEATURE = 27;
    public static final int ADMIN_REFRESH_BOARD = 28;
    public static final int ADMIN_RELOAD = 29;
    public static final int CASE_SET_LISTING = 30;
    public static final int REGISTER_RENAME = 31;
    public static final int CHECKOUT_PAY = 32;
    public static final int CHECKOUT_UNITS = 33;
    public static final int CASE_UNLINK = 34;
    public static final int CASE_LINK = 35;
    public static final int CASE_SET_MODE = 36;
    public static final int CASE_SET_LIMIT = 37;
    public static final int ADMIN_SET_TYPE_WEIGHT = 40;
    public static final int ADMIN_SET_ENTRY_WEIGHT = 41;
    public static final int ADMIN_SET_REWARD = 42;
    public static final int ADMIN_SET_REWARD_ITEM = 43;
    public static final int ADMIN_DELETE_REWARD_ITEM = 44;
    public static final int ADMIN_ADD_REWARD_ITEM = 45;
    public static final int ADMIN_GOALS_TOGGLE = 46;
    public static final int ADMIN_GOAL_NEW_WEEKLY = 47;
    public static final int ADMIN_GOAL_END = 48;
    public static final int ADMIN_GOAL_START = 49;
    /**
     * Codes from 60 up are never switched on here; once the admin check passes they go to
     * GraphActions.handle unchanged.
     */
    public static final int GRAPH_OPEN = 60;
    public static final int GRAPH_SELECT = 61;
    public static final int GRAPH_SAVE_CHUNK = 62;
    public static final int GRAPH_NEW = 63;
    public static final int GRAPH_DELETE = 64;
    public static final int GRAPH_TOGGLE = 65;
    public static final int GRAPH_DEFAULT = 66;
    public static final int GRAPH_FORK = 67;
    public static final int GRAPH_PLAYER_DISABLE = 68;
    public static final int GRAPH_PLAYER_RESET = 69;
    public static final int GRAPH_LOG_CLEAR = 70;
    public static final int GRAPH_ALL_TOGGLE = 71;
    public static final int GRAPH_PLAYER_RUNS = 72;
    public static final int GRAPH_RETRIGGER = 73;

    /**
     * Measured in blocks and compared squared against distanceToSqr, so 8.0 allows a squared
     * distance of up to 64.
     */
    private static final double REACH = 8.0;

    private ServerActions() {}

    /**
     * The admin range is tested before the shop range because both are open at the top. For
     * example, 25 goes to handleAdmin, and 33 fails both admin tests (it is not below 30 and not
     * 40 or more), so it goes to handleShop.
     */
    public static void handle(ServerPlayer player, Payloads.Action payload) {
        CompoundTag args = payload.args();
        BlockPos pos = payload.pos();
        if ((payload.action() >= ADMIN_OPEN && payload.action() < CASE_SET_LISTING)
                || payload.action() >= ADMIN_SET_TYPE_WEIGHT) {
            handleAdmin(player, payload.action(), args);
            return;
        }
        if (payload.action() >= CASE_SET_LISTING) {
            handleShop(player, payload.action(), pos, args);
            return;
        }
        switch (payload.action()) {
            case ABANDON -> {
                // A missing or unreadable "quest" UUID makes the action do nothing. The value is
                // read twice: once to test it and once to use it.
                if (Tags.read(args, "quest", UUIDUtil.CODEC).isPresent())
                    QuestManager.abandon(player, Tags.read(args, "quest", UUIDUtil.CODEC).orElseThrow());
            }
            case TRACK -> {
                if (Tags.read(args, "quest", UUIDUtil.CODEC).isPresent())
                    QuestManager.toggleTrack(player, Tags.read(args, "quest", UUIDUtil.CODEC).orElseThrow());
            }
            // Both hand-in codes need the quest board at pos. HAND_IN_ALL ignores any quest id,
            // and the board screen re-opens even when a single hand-in had no readable id.
            case HAND_IN, HAND_IN_ALL -> {
                if (!near(player, pos, ModBlocks.QUEST_BOARD.get())) return;
                if (payload.action() == HAND_IN_ALL) QuestManager.handInAll(player);
                else if (Tags.read(args, "quest", UUIDUtil.CODEC).isPresent())
                    QuestManager.handIn(player, Tags.read(args, "quest", UUIDUtil.CODEC).orElseThrow());
                AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_QUEST_BOARD, pos, false);
            }
            case BOARD_ACCEPT -> {
                // Only one block can stand at pos, so at most one of these is true. That flag
                // picks which board screen re-opens after accepting.
                boolean questBoard = near(player, pos, ModBlocks.QUEST_BOARD.get());
                boolean bountyBoard = near(player, pos, ModBlocks.BOUNTY_BOARD.get());
                if (!questBoard && !bountyBoard) return;
                // Nothing is accepted and no screen re-opens when the "offer" UUID is absent.
                if (Tags.read(args, "offer", UUIDUtil.CODEC).isPresent()) {
                    BountyBoard.accept(player, Tags.read(args, "offer", UUIDUtil.CODEC).orElseThrow(), pos);
                    AlvovikNetwork.openScreen(player,
                            questBoard ? AlvovikNetwork.SCREEN_QUEST_BOARD : AlvovikNetwork.SCREEN_BOARD, pos, false);
                }
            }
            case BOARD_POST -> {
                if (!near(player, pos, ModBlocks.BOUNTY_BOARD.get())) return;
                // A missing name becomes "" and a missing amount 0; both are passed to
                // PlayerBounties.place as they are.
                PlayerBounties.place(player, Tags.str(args, "name", ""), Tags.lng(args, "amount", 0));
                AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_BOARD, pos, false);
            }
            case REROLL -> {
                if (Tags.read(args, "quest", UUIDUtil.CODEC).isPresent())
                    DailyQuests.reroll(player, Tags.read(args, "quest", UUIDUtil.CODEC).orElseThrow());
            }
            case BANK_DEPOSIT -> {
                // The counter, a banker NPC or an ATM all allow deposits. A result of -1 means the
                // player is at none of them and the request is dropped.
                int screen = bankScreen(player, pos);
                if (screen < 0) return;
                // A positive amount deposits exactly that sum. Zero, a negative value or a missing
                // key deposits everything, so amount 0 calls depositAll.
                if (Tags.lng(args, "amount", 0) > 0) Bank.deposit(player, Tags.lng(args, "amount", 0));
                else Bank.depositAll(player);
                AlvovikNetwork.openScreen(player, screen, pos, false);
            }
            case BANK_WITHDRAW -> {
                int screen = bankScreen(player, pos);
                if (screen < 0) return;
                // The amount goes to Bank.withdraw as sent, and it is 0 when the key is missing.
                Bank.withdraw(player, Tags.lng(args, "amount", 0));
                AlvovikNetwork.openScreen(player, screen, pos, false);
            }
            case BANK_TRANSFER -> {
                // Unlike deposit and withdraw, a transfer is refused at an ATM; only the counter
                // or a banker NPC allows it, and the full bank screen re-opens.
                if (!near(player, pos, ModBlocks.BANK_COUNTER.get()) && !nearNpc(player, pos, GuildRole.BANKER)) return;
                Bank.transfer(player, Tags.str(args, "name", ""), Tags.lng(args, "amount", 0));
                AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_BANK, pos, false);
            }
            case NPC_TALK -> {
                // The "npc" value is an entity id looked up in the player's current level. If no
                // GuildNpc has that id, the chosen option is dropped.
                if (player.level().getEntity(args.getInt("npc")) instanceof GuildNpc npc)
                    GuildDialogue.choose(player, npc, args.getString("option"));
            }
            // Unlisted codes below 20, such as 7 or 12–19, end up here and are ignored.
            default -> { }
        }
    }

    /** The bank screen to reopen after a deposit or withdrawal: the counter
     *  (or a nearby banker) gives the full bank screen, the ATM its own;
     *  {@code -1} if the player isn't at a bank. */
    private static int bankScreen(ServerPlayer player, BlockPos pos) {
        // The counter and a banker NPC are checked before the ATM, so a banker standing at an ATM
        // position still gives the full bank screen.
        if (near(player, pos, ModBlocks.BANK_COUNTER.get()) || nearNpc(player, pos, GuildRole.BANKER))
            return AlvovikNetwork.SCREEN_BANK;
        if (near(player, pos, ModBlocks.ATM.get())) return AlvovikNetwork.SCREEN_ATM;
        return -1;
    }

    /** Whether a living guild NPC with the given role stands at the position and within reach of the player. */
    private static boolean nearNpc(ServerPlayer player, BlockPos pos, GuildRole role) {
        // The search box is the block at pos grown by 1.5 on every side, a 4×4×4 region. The
        // distance check is to the NPC itself, not to pos, so the NPC must also be within REACH of
        // the player.
        for (GuildNpc npc : player.level().getEntitiesOfClass(GuildNpc.class, new AABB(pos).inflate(1.5))) {
            if (npc.isAlive() && npc.role() == role && player.distanceToSqr(npc) <= REACH * REACH) return true;
        }
        return false;
    }

    /** Display case and shop register actions; each needs the player near the block,
     *  and case edits and renaming also need the right to manage or own it. */
    private static void handleShop(ServerPlayer player, int action, BlockPos pos, CompoundTag args) {
        switch (action) {
            // All five case edits share one gate: a display case block at pos, a
            // DisplayCaseBlockEntity there, and canManage for this player. The block entity is
            // only fetched after the block check passes.
            case CASE_SET_LISTING, CASE_UNLINK, CASE_LINK, CASE_SET_MODE, CASE_SET_LIMIT -> {
                if (!near(player, pos, ModBlocks.DISPLAY_CASE.get())
                        || !(player.level().getBlockEntity(pos) instanceof DisplayCaseBlockEntity c)
                        || !c.canManage(player)) return;
                switch (action) {
                    // A missing price or lot is sent as 0 to setListing.
                    case CASE_SET_LISTING -> c.setListing(Tags.lng(args, "price", 0), Tags.integer(args, "lot", 0));
                    case CASE_UNLINK -> PlayerShops.unlink(player, c);
                    // Linking only starts when the case's isServer() is false; otherwise the
                    // request does nothing.
                    case CASE_LINK -> { if (!c.isServer()) PlayerShops.startLink(player, c); }
                    case CASE_SET_MODE -> c.setBuys(Tags.bool(args, "buys", false));
                    // Only the five case codes reach this inner switch, so this default branch is
                    // always CASE_SET_LIMIT.
                    default -> c.setDailyLimit(Tags.integer(args, "limit", 0));
                }
            }
            case REGISTER_RENAME -> {
                // Renaming needs the register block, a ShopRegisterBlockEntity at pos and isOwner.
                // If any of these fails, nothing changes and no screen opens.
                if (near(player, pos, ModBlocks.SHOP_REGISTER.get())
                        && player.level().getBlockEntity(pos) instanceof ShopRegisterBlockEntity r
                        && r.isOwner(player))
                    r.setShopName(Tags.str(args, "name", ""));
            }
            case CHECKOUT_PAY, CHECKOUT_UNITS -> {
                // There is no owner or manage check here, so any player near a register can pay or
                // change line units.
                if (!near(player, pos, ModBlocks.SHOP_REGISTER.get())
                        || !(player.level().getBlockEntity(pos) instanceof ShopRegisterBlockEntity r)) return;
                if (action == CHECKOUT_PAY) PlayerShops.pay(player, r);
                else PlayerShops.setLineUnits(player, r, Tags.integer(args, "index", 0), Tags.integer(args, "units", 0));
                // The checkout screen re-opens after either a payment or a unit change.
                AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_CHECKOUT, pos, false);
            }
            default -> { }
        }
    }

    private static void handleAdmin(ServerPlayer player, int action, CompoundTag args) {
        // The admin check comes before the graph dispatch, so graph actions also need admin
        // rights.
        if (!AdminActions.isAdmin(player)) return;
        if (action >= GRAPH_OPEN) {
            GraphActions.handle(player, action, args);
            return;
        }
        // The quest type is parsed once for every admin action, including those that never use it.
        // A missing "type" key is looked up as "".
        QuestType type = QuestType.byId(Tags.str(args, "type", ""));
        switch (action) {
            // ADMIN_OPEN changes nothing. It still reaches the re-open below, and it is the only
            // code that passes true as its last argument.
            case ADMIN_OPEN -> { }
            case ADMIN_TOGGLE_TYPE -> AdminActions.toggleType(player, type);
            case ADMIN_TOGGLE_ENTRY -> AdminActions.toggleEntry(player, type,
                    Tags.integer(args, "index", 0), Tags.str(args, "target", ""));
            case ADMIN_DELETE_ENTRY -> AdminActions.deleteEntry(player, type,
                    Tags.integer(args, "index", 0), Tags.str(args, "target", ""));
            case ADMIN_ADD_ENTRY -> AdminActions.addEntry(player, type,
                    Tags.str(args, "target", ""), Tags.str(args, "name", ""), Tags.integer(args, "min", 0),
                    Tags.integer(args, "max", 0), Tags.dbl(args, "coins", 0), Tags.integer(args, "weight", 0),
                    Tags.integer(args, "minRank", 0));
            case ADMIN_POST_BOUNTY -> AdminActions.postBounty(player, type,
                    Tags.str(args, "target", ""), Tags.str(args, "name", ""), Tags.str(args, "title", ""),
                    Tags.integer(args, "min", 0), Tags.dbl(args, "coins", 0),
                    QuestTier.byId(Tags.str(args, "tier", "")), Tags.bool(args, "withItem", false));
            case ADMIN_CLEAR_SPECIAL -> AdminActions.clearSpecial(player);
            case ADMIN_TOGGLE_FEATURE -> AdminActions.toggleFeature(player, Tags.str(args, "feature", ""));
            case ADMIN_REFRESH_BOARD -> AdminActions.refreshBoard(player);
            case ADMIN_RELOAD -> AdminActions.reload(player);
            case ADMIN_SET_TYPE_WEIGHT -> AdminActions.setTypeWeight(player, type, Tags.integer(args, "weight", 0));
            case ADMIN_SET_ENTRY_WEIGHT -> AdminActions.setEntryWeight(player, type,
                    Tags.integer(args, "index", 0), Tags.str(args, "target", ""), Tags.integer(args, "weight", 0));
            // Reward edits pick their tier through tier(args), which gives null for a missing or
            // unknown "tier".
            case ADMIN_SET_REWARD -> AdminActions.setRewardValue(player, tier(args),
                    Tags.str(args, "field", ""), Tags.dbl(args, "value", 0));
            case ADMIN_SET_REWARD_ITEM -> AdminActions.setRewardItem(player, tier(args),
                    Tags.integer(args, "index", 0), Tags.str(args, "item", ""),
                    Tags.str(args, "field", ""), Tags.integer(args, "value", 0));
            case ADMIN_DELETE_REWARD_ITEM -> AdminActions.deleteRewardItem(player, tier(args),
                    Tags.integer(args, "index", 0), Tags.str(args, "item", ""));
            case ADMIN_ADD_REWARD_ITEM -> AdminActions.addRewardItem(player, tier(args));
            case ADMIN_GOALS_TOGGLE -> AdminActions.toggleWeeklyGoals(player);
            case ADMIN_GOAL_NEW_WEEKLY -> AdminActions.newWeeklyGoal(player);
            case ADMIN_GOAL_END -> {
                if (Tags.read(args, "goal", UUIDUtil.CODEC).isPresent())
                    AdminActions.endGoal(player, Tags.read(args, "goal", UUIDUtil.CODEC).orElseThrow());
            }
            case ADMIN_GOAL_START -> AdminActions.startGoal(player,
                    GoalType.byId(Tags.str(args, "goalType", "")), Tags.str(args, "target", ""),
                    Tags.str(args, "title", ""), Tags.integer(args, "amount", 0),
                    Tags.integer(args, "days", 0), Tags.lng(args, "coins", 0),
                    Tags.integer(args, "renown", 0), Tags.bool(args, "withItem", false));
            // Unknown admin codes in 40–59, such as 50, return here without re-opening the editor.
            default -> { return; }
        }
        // Every change re-opens the editor with current data.
        AlvovikNetwork.openScreen(player, AlvovikNetwork.SCREEN_ADMIN, BlockPos.ZERO, action == ADMIN_OPEN);
    }

    /**
     * Compares each QuestTier's id field with the "tier" string in turn and returns the first
     * match, or null when none matches.
     */
    private static QuestTier tier(CompoundTag args) {
        for (QuestTier t : QuestTier.values()) if (t.id.equals(Tags.str(args, "tier", ""))) return t;
        return null;
    }

    private static boolean near(ServerPlayer player, BlockPos pos, Block block) {
        // isLoaded is tested first, so the block lookup only runs for loaded positions. The block
        // must match exactly, and the distance is taken to the block's centre. For example, a
        // player exactly 8 blocks from the centre passes, since 64 ≤ 64.
        return player.level().isLoaded(pos) && player.level().getBlockState(pos).is(block)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= REACH * REACH;
    }
}
