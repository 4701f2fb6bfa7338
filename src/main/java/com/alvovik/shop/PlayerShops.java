/*
 * Runs the server side of player shops: clicks on display cases and registers, the two-step link
 * between them, direct trades with server-owned cases, shopping-list editing, and checkout. A case
 * and a register count as linked only when the case stores the register's position and the
 * register's linked set holds the case. registerOf checks both sides, and attach, unlink,
 * unlinkCase and unlinkRegister keep the two sides in step. A link started from a case menu waits
 * in the static PENDING map, keyed by player UUID, until that player's next click on a register
 * they own. At checkout, plan prices every list line and picks the first blocking problem. pay
 * runs plan again before it takes payment, fills the till, hands over goods and credits the owner,
 * and checkoutData sends the same plan to the checkout screen.
 */
package com.alvovik.shop;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.event.QuestEvents;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.Ranks;
import com.alvovik.registry.ModDataComponents;
import com.alvovik.registry.ModItems;
import com.alvovik.util.Carried;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Stacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Everything players do with player shops: using display cases and registers, linking them,
 * building shopping lists and paying for them at checkout.
 */
public final class PlayerShops {
    /**
     * Holds static methods only, so it is never instantiated.
     */
    private PlayerShops() {
    }

    /** Who is mid-"link" — their next register click finishes the link. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Sixty seconds of wall-clock time between arming a link in startLink and the register click
     * that must finish it.
     */
    private static final long LINK_TIMEOUT_MILLIS = 60_000L;

    /**
     * Holds the dimension the link was armed in, the immutable case position, and an absolute
     * expiry in System.currentTimeMillis terms; pending() drops the entry once it is past that
     * time or the player is in another dimension.
     */
    private record Pending(ResourceKey<Level> dim, BlockPos casePos, long expires) {
    }

    /**
     * Drops every armed link at once. Otherwise an entry only leaves the map when it is consumed,
     * overwritten by startLink, or found stale by pending().
     */
    public static void reset() {
        PENDING.clear();
    }

    private static void say(ServerPlayer p, ChatFormatting color, String key, Object... args) {
        // Passing true to displayClientMessage shows the text in the action bar above the hotbar
        // rather than in chat, so each new message replaces the last.
        p.displayClientMessage(Component.translatable(key, args).withStyle(color), true);
    }

    public static GlobalPos globalPos(BlockEntity be) {
        // Combines the dimension with the position; shopping lists store this value and isListFor
        // compares against it, so a list only matches a register in the same dimension. The block
        // entity must already be in a level.
        return GlobalPos.of(be.getLevel().dimension(), be.getBlockPos());
    }

    // ================================================================ block interactions

    /** Server cases trade directly; player cases open for their owner and go on the list for others. */
    public static void useCase(ServerPlayer p, DisplayCaseBlockEntity c) {
        // Claiming happens before any other branch, so the first click on a fresh case both claims
        // it and goes on as the owner's click.
        if (c.owner() == null) {
            c.setOwner(p); // an unowned case is claimed by its first user
        }
        // Server cases skip ownership and lists entirely: buys() picks the trade direction, and
        // shift switches buying to bulk and selling to "all carried lots".
        if (c.isServer()) {
            if (c.buys()) {
                sellToServer(p, c, p.isShiftKeyDown());
            } else {
                buyFromServer(p, c, p.isShiftKeyDown());
            }
            return;
        }
        if (c.isOwner(p)) {
            ItemStack held = p.getMainHandItem();
            // The owner holding a register item adds this case to the item instead of opening the
            // case menu.
            if (held.is(ModItems.SHOP_REGISTER.get())) {
                addCaseToRegisterItem(p, held, c); // register items can be pre-loaded with cases
            } else {
                openCaseMenu(p, c);
            }
        } else {
            // For anyone else, shift-click removes one lot from their list for this register and a
            // plain click adds one.
            changeList(p, c, p.isShiftKeyDown() ? -1 : 1);
        }
    }

    /** Right-clicking a register advances the link state machine. */
    public static void useRegister(ServerPlayer p, ShopRegisterBlockEntity r) {
        if (r.owner() == null) {
            r.setOwner(p); // an unowned register is claimed by its first user
        }
        // Read before branching because pending() also discards an expired or other-dimension
        // entry, which makes this click a normal register click.
        Pending pending = pending(p);
        ItemStack held = p.getMainHandItem();
        // Finishes a link that was started from a case.
        if (r.isOwner(p) && pending != null) {
            // The entry is removed before the case lookup, so a click always uses up the armed
            // link, even when the case has since been broken.
            PENDING.remove(p.getUUID());
            // The stored position is looked up in the player's current level; pending() has
            // already rejected entries armed in another dimension.
            if (p.level().getBlockEntity(pending.casePos()) instanceof DisplayCaseBlockEntity c) {
                link(p, r, c);
            }
        } else if (r.isOwner(p) && held.is(ModItems.DISPLAY_CASE.get())) {
            // The case item in hand is pre-loaded with this register.
            linkCaseItem(p, held, r);
        } else if (r.isOwner(p)) {
            openRegisterMenu(p, r);
        } else if (findList(p, globalPos(r)).isEmpty()) {
            say(p, ChatFormatting.YELLOW, "alvovik.pshop.no_list", r.displayName());
        } else {
            AlvovikNetwork.openScreen(p, AlvovikNetwork.SCREEN_CHECKOUT, r.getBlockPos(), true);
        }
    }

    /** Ops tool: turns a case into a server case, or with shift back into a player case. */
    public static void adminStick(ServerPlayer p, DisplayCaseBlockEntity c) {
        // Permission level 2 is the usual operator level in Minecraft.
        if (!p.hasPermissions(2)) {
            say(p, ChatFormatting.RED, "alvovik.admin.ops_only");
            return;
        }
        boolean server = !p.isShiftKeyDown(); // shift + stick = turn back into a player case
        // Conversion happens only when the mode actually changes. The case is unlinked first
        // because linkProblem refuses to link a server case, so a register should not keep
        // pointing at one.
        if (c.isServer() != server) {
            unlink(p, c);
            c.setServer(server);
            if (!server) {
                c.setOwner(p); // yours again
            }
            say(p, ChatFormatting.GOLD, server ? "alvovik.pshop.now_server" : "alvovik.pshop.now_player");
        }
        // A server case reopens its menu on every non-shift use, even when it was already a server
        // case; turning a case back into a player case opens nothing.
        if (server) {
            openCaseMenu(p, c);
        }
    }

    private static void openCaseMenu(ServerPlayer p, DisplayCaseBlockEntity c) {
        // Server cases never resolve a register, so any stored register position on them counts as
        // stale and is cleared below.
        ShopRegisterBlockEntity r = c.isServer() ? null : registerOf(p.level(), c);
        if (r == null && c.register() != null) {
            c.setRegister(null, ""); // stale link — clean up the display name too
        }
        String shop = r != null ? r.displayName() : "";
        // The case's cached shop name is refreshed from the register on every open, so renaming a
        // register shows up on its cases the next time they are opened.
        if (r != null && !shop.equals(c.shopName())) {
            c.setShopName(shop); // the case's name follows its register
        }
        // Extra menu data goes out in a fixed order: position, price, lot size, shop name capped
        // at 64 characters, server flag, daily limit.
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> DisplayCaseMenu.forCase(id, inv, c),
                Component.translatable("block.alvovik.display_case")), buf -> {
            buf.writeBlockPos(c.getBlockPos());
            buf.writeVarLong(c.price());
            buf.writeVarInt(c.lotSize());
            buf.writeUtf(shop, 64);
            buf.writeBoolean(c.isServer());
            buf.writeVarInt(c.dailyLimit());
        });
    }

    private static void openRegisterMenu(ServerPlayer p, ShopRegisterBlockEntity r) {
        // The default shop name is built on the server from the owner's name and sent beside the
        // current name, capped at 64 characters like the case menu's name.
        String defaultName = Component.translatable("alvovik.shop.default_name", r.ownerName()).getString();
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> ShopRegisterMenu.forRegister(id, inv, r),
                Component.translatable("block.alvovik.shop_register")), buf -> {
            buf.writeBlockPos(r.getBlockPos());
            buf.writeUtf(r.shopName(), 64);
            buf.writeUtf(defaultName, 64);
        });
    }

    // ================================================================ direct server exchange

    /** Buys one lot, or in bulk as many lots as fit in a stack and can be paid; excess goods drop. */
    public static void buyFromServer(ServerPlayer p, DisplayCaseBlockEntity c, boolean bulk) {
        // The template is what the case sells; an empty template means nothing is configured.
        if (c.template().isEmpty()) {
            say(p, ChatFormatting.GRAY, "alvovik.pshop.empty_case");
            return;
        }
        // availableFor gives how many more lots this player may take from this case; recordUse
        // below adds to what it counts.
        int allowed = c.availableFor(p);
        if (allowed == 0) {
            say(p, ChatFormatting.RED, "alvovik.pshop.limit_reached");
            return;
        }
        boolean coinsPrice = c.priceItem().isEmpty();
        // Bulk buys as many lots as fill one stack, capped by the allowance. For example, a max
        // stack of 64 with a lot size of 16 gives 4 lots; a lot bigger than a stack gives 64/100 =
        // 0, which Math.max lifts to 1.
        int lots = bulk ? Math.min(allowed, Math.max(1, c.template().getMaxStackSize() / c.lotSize())) : 1;
        if (coinsPrice) {
            long spendable = Bank.spendable(p, AlvovikConfig.SHOP_USES_BANK.get());
            // Coin prices step down one lot at a time until affordable but never below one lot; an
            // unaffordable single lot is caught by the check below.
            while (lots > 1 && coinPrice(p, c, lots) > spendable) {
                lots--;
            }
        } else {
            // Item prices cap lots at how many full payments the player carries. With a price of 3
            // and 10 matching items, 10/3 = 3 lots. Math.max(1L, price) keeps a zero price from
            // dividing by zero, and the outer max keeps at least one lot so a shortfall reaches
            // the error message.
            lots = (int) Math.max(1, Math.min(lots,
                    countMatching(p, c.priceItem()) / Math.max(1L, c.price())));
        }
        long coins = coinsPrice ? coinPrice(p, c, lots) : 0L;
        List<ItemStack> items = coinsPrice ? List.of() : List.of(c.priceStack(lots));
        // Affordability is checked again with the final lot count; needText then shows each cost
        // struck through or red, depending on whether the player has it.
        if (coins > Bank.spendable(p, AlvovikConfig.SHOP_USES_BANK.get()) || !hasItems(p, items)) {
            p.displayClientMessage(Component.translatable("alvovik.pshop.missing_items",
                    needText(p, coins, items)).withStyle(ChatFormatting.RED), true);
            return;
        }
        // Item payment is taken before the coin charge so that a failed charge can hand exactly
        // these stacks back below.
        for (ItemStack cost : items) {
            removeMatching(p, cost, cost.getCount());
        }
        String shop = Component.translatable("alvovik.shop.server_name").getString();
        if (coins > 0L && !Bank.charge(p, coins, AlvovikConfig.SHOP_USES_BANK.get(), "alvovik.tx.player_shop", shop)) {
            for (ItemStack cost : items) {
                giveSplit(p, cost);
            }
            say(p, ChatFormatting.RED, "alvovik.pshop.cant_afford", Coins.text(coins));
            return;
        }
        String item = itemId(c.template());
        // Goods go through placeItemBackInInventory, which drops whatever does not fit in the
        // inventory at the player's feet.
        for (ItemStack goods : c.takeLots(lots)) {
            p.getInventory().placeItemBackInInventory(goods);
        }
        // Counted after delivery so the lots bought count against this player's allowance at this
        // case.
        c.recordUse(p, lots);
        QuestEvents.tradedWithNonVillager(p);
        say(p, ChatFormatting.GREEN, "alvovik.pshop.bought_lot", ShoppingListItem.lotText(lots, c.lot()),
                coinsPrice ? Coins.text(coins) : c.priceText(lots));
        p.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.0f);
        QuestManager.sync(p);
        // The trigger gets the item registry id, the total item count (lots × lot size) and the
        // coins actually charged, which is 0 for item-priced cases.
        com.alvovik.graph.GraphTriggers.shopSale(p, "bought", "server", shop, p.getGameProfile().getName(),
                item, lots * c.lotSize(), coins, shop);
    }

    public static void sellToServer(ServerPlayer p, DisplayCaseBlockEntity c, boolean all) {
        ItemStack want = c.template();
        if (want.isEmpty()) {
            say(p, ChatFormatting.GRAY, "alvovik.pshop.empty_case");
            return;
        }
        // Whole lots only: 40 matching items with a lot size of 16 give 2, and any leftover items
        // are not sold.
        int have = countMatching(p, want) / c.lotSize();
        int allowed = c.availableFor(p);
        // Carrying nothing is reported before the allowance check, so a player with no matching
        // items sees what is needed even when the limit is also reached.
        if (have == 0) {
            p.displayClientMessage(Component.translatable("alvovik.pshop.missing_items",
                    ShoppingListItem.lotText(1, c.lot())).withStyle(ChatFormatting.RED), true);
            return;
        }
        if (allowed == 0) {
            say(p, ChatFormatting.RED, "alvovik.pshop.limit_reached");
            return;
        }
        // "All" sells every carried lot up to the allowance; otherwise a single lot.
        int lots = all ? Math.min(have, allowed) : 1;
        removeMatching(p, want, lots * c.lotSize());
        // Selling pays the plain price × lots. The rank discount in coinPrice only lowers what
        // buyers pay, so it has no effect here.
        if (c.priceItem().isEmpty()) Coins.give(p, c.price() * lots);
        else giveSplit(p, c.priceStack(lots));
        c.recordUse(p, lots);
        QuestEvents.tradedWithNonVillager(p);
        say(p, ChatFormatting.GREEN, "alvovik.pshop.sold_to_server", ShoppingListItem.lotText(lots, c.lot()), c.priceText(lots));
        p.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.1f);
        QuestManager.sync(p);
        String shop = Component.translatable("alvovik.shop.server_name").getString();
        com.alvovik.graph.GraphTriggers.shopSale(p, "sold", "server", p.getGameProfile().getName(), shop,
                itemId(want), lots * c.lotSize(), c.priceItem().isEmpty() ? c.price() * lots : 0L, shop);
    }

    private static String itemId(ItemStack stack) {
        // Turns the item into its registry id string, such as a namespace:path key, for graph
        // triggers.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    // ================================================================ linking

    @Nullable
    private static Pending pending(ServerPlayer p) {
        // Expiry is checked lazily here rather than on a timer, so stale entries sit in the map
        // until the player's next register click or a new startLink.
        Pending pending = PENDING.get(p.getUUID());
        // Changing dimension cancels the armed link, because the stored case position would be
        // looked up in the wrong level.
        if (pending != null && (pending.expires() < System.currentTimeMillis() || pending.dim() != p.level().dimension())) {
            PENDING.remove(p.getUUID());
            return null;
        }
        return pending;
    }

    /** Arms a link from this case; the owner's next register click within the timeout completes it. */
    public static void startLink(ServerPlayer p, DisplayCaseBlockEntity c) {
        // Any link the player had already armed is replaced; the position is made immutable
        // because the stored key must not change later.
        PENDING.put(p.getUUID(), new Pending(p.level().dimension(), c.getBlockPos().immutable(),
                System.currentTimeMillis() + LINK_TIMEOUT_MILLIS));
        // The case menu is closed so the player can walk to the register and click it.
        p.closeContainer();
        say(p, ChatFormatting.AQUA, "alvovik.pshop.click_register");
    }

    /** Stores this register on a display case item, so the case links to it when placed. */
    private static void linkCaseItem(ServerPlayer p, ItemStack stack, ShopRegisterBlockEntity r) {
        // Overwrites any earlier link on the item and stores the register's display name with its
        // GlobalPos.
        stack.set(ModDataComponents.SHOP_LINK.get(), new ShopLink(globalPos(r), r.displayName()));
        feedback(p, r.getBlockPos());
        say(p, ChatFormatting.GREEN, "alvovik.pshop.linked", r.displayName());
    }

    /** Adds this case to a register item, so the register links to it when placed. */
    private static void addCaseToRegisterItem(ServerPlayer p, ItemStack stack, DisplayCaseBlockEntity c) {
        RegisterLinks links = stack.get(ModDataComponents.REGISTER_LINKS.get());
        ResourceKey<Level> dim = p.level().dimension();
        // Stored cases from another dimension are dropped, and the list starts fresh in the
        // current one.
        List<BlockPos> cases = new ArrayList<>(links != null && links.dimension() == dim ? links.cases() : List.of());
        // A case already on the item is not added twice and does not hit the limit, so clicking it
        // again just repeats the feedback.
        if (!cases.contains(c.getBlockPos())) {
            if (cases.size() >= AlvovikConfig.MAX_CASES_PER_REGISTER.get()) {
                say(p, ChatFormatting.RED, "alvovik.pshop.register_full", cases.size());
                return;
            }
            cases.add(c.getBlockPos().immutable());
        }
        // Any shop name already stored on the item is carried over.
        stack.set(ModDataComponents.REGISTER_LINKS.get(), new RegisterLinks(dim, cases,
                links != null ? links.shopName() : ""));
        feedback(p, c.getBlockPos());
        say(p, ChatFormatting.GREEN, "alvovik.pshop.cases", cases.size());
    }

    private static void feedback(ServerPlayer p, BlockPos pos) {
        // Particles only go out through a ServerLevel; the sound plays in any case.
        if (p.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1,
                    pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.02);
        }
        p.playSound(SoundEvents.CHAIN_PLACE, 0.8f, 1.4f);
    }

    /** A case was placed from its item — link it to the register stored in the item, if any. */
    public static void onCasePlaced(ServerPlayer p, DisplayCaseBlockEntity c, ItemStack stack) {
        ShopLink link = stack.get(ModDataComponents.SHOP_LINK.get());
        if (link == null) {
            return;
        }
        // The register must be in the current dimension and still present; link() then checks
        // ownership, range and capacity and reports any problem.
        if (link.register().dimension() == p.level().dimension()
                && p.level().getBlockEntity(link.register().pos()) instanceof ShopRegisterBlockEntity r) {
            link(p, r, c);
        } else {
            say(p, ChatFormatting.RED, "alvovik.pshop.register_missing");
        }
    }

    /** A register placed from a pre-loaded item joins the cases baked into it. */
    public static void onRegisterPlaced(ServerPlayer p, ShopRegisterBlockEntity r, ItemStack stack) {
        RegisterLinks links = stack.get(ModDataComponents.REGISTER_LINKS.get());
        if (links == null) {
            return;
        }
        // A custom item name takes priority over the stored shop name; it is trimmed and cut to 32
        // characters, and a blank custom name leaves the register's name as it was.
        Component custom = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (custom != null) {
            String named = custom.getString().trim();
            if (!named.isEmpty()) {
                r.setShopName(named.substring(0, Math.min(32, named.length())));
            }
        } else if (!links.shopName().isBlank()) {
            r.setShopName(links.shopName());
        }
        // The name is applied even when the stored cases belong to another dimension; only the
        // case links are skipped.
        if (links.dimension() != p.level().dimension()) {
            return; // stored for a different dimension
        }
        int count = 0;
        for (BlockPos pos : links.cases()) {
            // Cases that are gone or fail linkProblem are skipped without a message; only the
            // count of attached cases is reported.
            if (p.level().getBlockEntity(pos) instanceof DisplayCaseBlockEntity c
                    && linkProblem(p, r, c) == null) {
                attach(r, c);
                count++;
            }
        }
        if (count > 0) {
            feedback(p, r.getBlockPos());
            say(p, ChatFormatting.GREEN, "alvovik.pshop.cases", count);
        }
    }

    @Nullable
    private static MutableComponent linkProblem(ServerPlayer p, ShopRegisterBlockEntity r, DisplayCaseBlockEntity c) {
        // Checks run in order and the first failure is returned: server case, ownership of both
        // blocks, range, then register capacity.
        if (c.isServer()) return Component.translatable("alvovik.pshop.server_case");
        if (!r.isOwner(p) || !c.isOwner(p)) return Component.translatable("alvovik.pshop.not_yours");
        int range = AlvovikConfig.SHOP_LINK_RANGE.get();
        // Compares squared distance, so range 16 allows distSqr up to 256. A range of 0 or less
        // turns the check off, and the cast to double keeps range * range from overflowing int.
        if (range > 0 && c.getBlockPos().distSqr(r.getBlockPos()) > (double) range * range) {
            return Component.translatable("alvovik.pshop.too_far", range);
        }
        // A case already in the register's set does not count against capacity, so linking it
        // again never reports "full".
        if (!r.linked().contains(c.getBlockPos()) && r.linked().size() >= AlvovikConfig.MAX_CASES_PER_REGISTER.get()) {
            return Component.translatable("alvovik.pshop.register_full", r.linked().size());
        }
        return null;
    }

    private static void attach(ShopRegisterBlockEntity r, DisplayCaseBlockEntity c) {
        Level level = r.getLevel();
        // If the case belonged to a different register that still exists, it is removed from that
        // register's set first, so two registers never both claim it.
        if (c.register() != null && !c.register().equals(r.getBlockPos())
                && level.getBlockEntity(c.register()) instanceof ShopRegisterBlockEntity old) {
            old.linked().remove(c.getBlockPos());
            old.markUpdated();
        }
        r.linked().add(c.getBlockPos().immutable());
        r.markUpdated();
        // The case side is written last, with the register's display name cached for the case.
        c.setRegister(r.getBlockPos().immutable(), r.displayName());
    }

    public static boolean link(ServerPlayer p, ShopRegisterBlockEntity r, DisplayCaseBlockEntity c) {
        // If both sides already agree, all checks are skipped and the click only gives the success
        // feedback.
        if (registerOf(p.level(), c) != r) {
            MutableComponent problem = linkProblem(p, r, c);
            if (problem != null) {
                p.displayClientMessage(problem.withStyle(ChatFormatting.RED), true);
                return false;
            }
            attach(r, c);
        }
        feedback(p, c.getBlockPos());
        say(p, ChatFormatting.GREEN, "alvovik.pshop.linked", r.displayName());
        return true;
    }

    /** Disconnects one case from its register. */
    public static void unlink(ServerPlayer p, DisplayCaseBlockEntity c) {
        // The register side is changed only when both sides agree; the case side is cleared in any
        // case.
        ShopRegisterBlockEntity r = registerOf(p.level(), c);
        if (r != null) {
            r.linked().remove(c.getBlockPos());
            r.markUpdated();
        }
        c.setRegister(null, "");
        p.playSound(SoundEvents.CHAIN_BREAK, 0.8f, 1.0f);
    }

    /** The register a case is genuinely linked to (both sides agree) — or null. */
    @Nullable
    public static ShopRegisterBlockEntity registerOf(Level level, DisplayCaseBlockEntity c) {
        // The case's stored position alone is not trusted: the block there must be a register
        // whose set holds this case, otherwise null.
        BlockPos pos = c.register();
        if (pos == null) return null;
        return level.getBlockEntity(pos) instanceof ShopRegisterBlockEntity r
                && r.linked().contains(c.getBlockPos()) ? r : null;
    }

    /** A case went away (broken): its register keeps no broken pointer. */
    public static void unlinkCase(Level level, DisplayCaseBlockEntity c) {
        // Only a register in a loaded chunk is updated. A register in an unloaded chunk keeps the
        // entry, but registerOf and plan still treat it as unlinked because the case block is
        // gone.
        if (c.register() != null && level.isLoaded(c.register())
                && level.getBlockEntity(c.register()) instanceof ShopRegisterBlockEntity r) {
            r.linked().remove(c.getBlockPos());
            r.markUpdated();
        }
    }

    /** A register went away (broken): its loaded cases lose their register. */
    public static void unlinkRegister(Level level, ShopRegisterBlockEntity r) {
        // Clears only the cases that still point at this register, so a case already moved to
        // another register keeps its new link.
        for (BlockPos pos : r.linked()) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DisplayCaseBlockEntity c
                    && r.getBlockPos().equals(c.register())) {
                c.setRegister(null, "");
            }
        }
    }

    // ================================================================ shopping lists

    /** Is this stack a shopping list issued by the given register? */
    public static boolean isListFor(ItemStack stack, GlobalPos register) {
        // The item type is checked before the component is read.
        if (!stack.is(ModItems.SHOPPING_LIST.get())) {
            return false;
        }
        // Matching uses GlobalPos equality, so both the dimension and the position must match.
        ShoppingList list = stack.get(ModDataComponents.SHOPPING_LIST.get());
        return list != null && list.register().equals(register);
    }

    /** Find one of this player's shopping lists bound to this register. */
    public static ItemStack findList(Player p, GlobalPos register) {
        // Search order is main hand, offhand, then the main inventory list; the live stack is
        // returned, so callers change the player's item in place.
        if (isListFor(p.getMainHandItem(), register)) return p.getMainHandItem();
        if (isListFor(p.getOffhandItem(), register)) return p.getOffhandItem();
        for (ItemStack stack : p.getInventory().items) {
            if (isListFor(stack, register)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Clicking a linked case adds it to or removes it from the player's list,
     * one unit (= one lot) per click. Creates the list item on first use.
     */
    public static void changeList(ServerPlayer p, DisplayCaseBlockEntity c, int delta) {
        // Buying goes through the register, so a case without a two-sided link is not for sale.
        ShopRegisterBlockEntity r = registerOf(p.level(), c);
        if (r == null) {
            if (c.register() != null) {
                c.setRegister(null, ""); // stale link — clean up the display name too
            }
            say(p, ChatFormatting.GRAY, "alvovik.pshop.not_for_sale");
            return;
        }
        if (c.template().isEmpty()) {
            say(p, ChatFormatting.GRAY, "alvovik.pshop.empty_case");
            return;
        }
        GlobalPos register = globalPos(r);
        ItemStack listStack = findList(p, register);
        // With no list yet, a new in-memory list is built; it only becomes an item further down if
        // the change actually adds units.
        ShoppingList list = listStack.isEmpty()
                ? new ShoppingList(register, r.displayName(), List.of())
                : listStack.get(ModDataComponents.SHOPPING_LIST.get());

        // Units are whole lots already on the list for this case; 0 means the case is not listed.
        int current = list.units(c.getBlockPos());
        int available = c.availableFor(p);
        // Adding stops at the case's allowance for this player; with available 3 and 3 already
        // listed, the player is told no more fit, and with available 0 the case counts as sold
        // out.
        if (delta > 0 && current >= available) {
            if (available == 0) say(p, ChatFormatting.RED, "alvovik.pshop.sold_out");
            else say(p, ChatFormatting.RED, "alvovik.pshop.no_more", available);
            return;
        }
        // Only a brand-new line needs a free entry slot; raising an existing line is allowed on a
        // full list.
        if (delta > 0 && current == 0 && list.entries().size() >= ShoppingList.MAX_ENTRIES) {
            say(p, ChatFormatting.RED, "alvovik.pshop.list_full");
            return;
        }
        // Removing from a line that is not there gives max(0, 0 − 1) = 0, equal to current, so the
        // "not on list" message shows instead of an empty list item being created.
        int target = Math.max(0, current + delta);
        if (target == current) {
            say(p, ChatFormatting.GRAY, "alvovik.pshop.not_on_list");
            return;
        }
        ShoppingList updated = list.withUnits(c.getBlockPos(), target, c.lot());
        // An empty listStack can only reach here when adding, so a new list item is only ever made
        // for a positive change.
        if (listStack.isEmpty()) {
            ItemStack fresh = new ItemStack(ModItems.SHOPPING_LIST.get());
            fresh.set(ModDataComponents.SHOPPING_LIST.get(), updated);
            p.getInventory().placeItemBackInInventory(fresh);
        } else {
            listStack.set(ModDataComponents.SHOPPING_LIST.get(), updated);
        }
        if (target > 0) {
            say(p, ChatFormatting.GREEN, "alvovik.pshop.list_added",
                    ShoppingListItem.lotText(target, c.lot()), c.priceText(target));
        } else {
            say(p, ChatFormatting.YELLOW, "alvovik.pshop.list_removed", ItemSpecs.displayName(c.template()));
        }
        // A higher pitch for adding and a lower one for removing tell the two apart by ear.
        p.playSound(SoundEvents.BOOK_PAGE_TURN, 0.8f, delta > 0 ? 1.2f : 0.8f);
    }

    // ================================================================ checkout

    /**
     * One evaluated list row — either a working order line, or a stale entry (case gone, sold out
     * below demand, or now selling a different item).
     */
    public record Line(int index, ShoppingList.Entry entry, @Nullable DisplayCaseBlockEntity displayCase,
                       int available, String problem) {
        public boolean ok() {
            // A line is usable exactly when it carries no problem translation key.
            return problem.isEmpty();
        }
    }

    /** The whole checkout evaluated — shown as a preview first, re-checked in full at "pay". */
    public record Plan(List<Line> lines, long coins, List<ItemStack> items,
                       long ownerCoins, List<ItemStack> tillItems, String problem) {
        public boolean ok() {
            // An empty problem key means checkout can go ahead; otherwise it holds the first
            // blocking reason from plan.
            return problem.isEmpty();
        }
    }

    public static Plan plan(ServerPlayer p, ShopRegisterBlockEntity r, ShoppingList list) {
        // Case positions are resolved in the register's own level, since list entries store bare
        // positions.
        Level level = r.getLevel();
        List<Line> lines = new ArrayList<>();
        long coins = 0;
        long ownerCoins = 0;
        List<ItemStack> items = new ArrayList<>();
        List<ItemStack> tillItems = new ArrayList<>();
        boolean allOk = true;
        for (int i = 0; i < list.entries().size(); i++) {
            ShoppingList.Entry e = list.entries().get(i);
            BlockEntity be = level.getBlockEntity(e.casePos());
            // A line is "gone" when the block is no longer a case, the case points at another
            // register, or this register's set no longer holds it.
            if (!(be instanceof DisplayCaseBlockEntity c)
                    || !r.getBlockPos().equals(c.register())
                    || !r.linked().contains(e.casePos())) {
                lines.add(new Line(i, e, null, 0, "alvovik.pshop.line.gone"));
                allOk = false;
                continue;
            }
            int available = c.availableFor(p);
            // A changed template is reported before stock, so a case now selling something else
            // shows "changed" even when it has plenty.
            if (!ItemStack.isSameItemSameComponents(c.template(), e.display())) {
                lines.add(new Line(i, e, c, available, "alvovik.pshop.line.changed"));
                allOk = false;
            } else if (available < e.units()) {
                lines.add(new Line(i, e, c, available, "alvovik.pshop.line.not_enough"));
                allOk = false;
            } else {
                lines.add(new Line(i, e, c, available, ""));
                // Totals are summed only for working lines. Server cases add to what the buyer
                // pays but not to ownerCoins or tillItems, so their payment is not credited to the
                // register owner.
                if (c.priceItem().isEmpty()) {
                    long price = coinPrice(p, c, e.units());
                    coins += price;
                    if (!c.isServer()) ownerCoins += price;
                } else {
                    addMerged(items, c.priceStack(e.units()));
                    // priceStack is called a second time rather than sharing one stack, because
                    // addMerged grows stacks in place and a shared stack would be counted twice.
                    if (!c.isServer()) addMerged(tillItems, c.priceStack(e.units()));
                }
            }
        }
        // Problems are checked in priority order: empty list, buyer owns the shop, any bad line,
        // coins, carried items, then room in the till.
        String problem = "";
        if (list.entries().isEmpty()) problem = "alvovik.pshop.list_empty_checkout";
        else if (r.isOwner(p)) problem = "alvovik.pshop.own_shop";
        else if (!allOk) problem = "alvovik.pshop.fix_list";
        else if (coins > Bank.spendable(p, AlvovikConfig.SHOP_USES_BANK.get())) problem = "alvovik.pshop.cant_afford";
        else if (!hasItems(p, items)) problem = "alvovik.pshop.missing_items";
        else if (!fitsInTill(r, tillItems)) problem = "alvovik.pshop.till_full";
        return new Plan(lines, coins, items, ownerCoins, tillItems, problem);
    }

    private static long coinPrice(ServerPlayer p, DisplayCaseBlockEntity c, int lots) {
        // Player cases charge exactly price × lots.
        long price = c.price() * lots;
        if (!c.isServer()) {
            return price;
        }
        // Server cases get a rank discount based on the buyer's renown. For example, a price of 10
        // for 3 lots at a 0.25 discount is round(22.5) = 23. The max(1, …) floor means even a zero
        // price on a server case costs 1.
        double discount = Ranks.shopDiscount(Ranks.rankFor(Bank.account(p).renown));
        return Math.max(1, Math.round(price * (1.0 - discount)));
    }

    private static void addMerged(List<ItemStack> items, ItemStack stack) {
        // The first stack with the same item and components grows in place; otherwise the given
        // stack is added as a new entry.
        for (ItemStack s : items) {
            if (ItemStack.isSameItemSameComponents(s, stack)) {
                s.grow(stack.getCount());
                return;
            }
        }
        items.add(stack);
    }

    private static int countMatching(Player p, ItemStack template) {
        int total = 0;
        // Only exact matches count, meaning the same item and the same data components;
        // Carried.stacks decides which inventory slots are searched.
        for (ItemStack s : Carried.stacks(p)) {
            if (ItemStack.isSameItemSameComponents(s, template)) total += s.getCount();
        }
        return total;
    }

    private static boolean hasItems(Player p, List<ItemStack> items) {
        // Each cost is checked on its own; costs for the same item were already merged by
        // addMerged, so one pile is never counted for two costs.
        for (ItemStack cost : items) {
            if (countMatching(p, cost) < cost.getCount()) return false;
        }
        return true;
    }

    private static boolean fitsInTill(ShopRegisterBlockEntity r, List<ItemStack> items) {
        // The real till is left untouched: a copy of every slot is filled instead, so the answer
        // matches what pay will later insert.
        net.neoforged.neoforge.items.ItemStackHandler copy =
                new net.neoforged.neoforge.items.ItemStackHandler(r.till().getSlots());
        for (int i = 0; i < r.till().getSlots(); i++) {
            copy.setStackInSlot(i, r.till().getStackInSlot(i).copy());
        }
        for (ItemStack cost : items) {
            int left = cost.getCount();
            while (left > 0) {
                // Costs are split into parts no larger than one max stack. Each part is really
                // inserted into the copy, so later costs see the space earlier ones used, and any
                // remainder means the till is full.
                ItemStack part = cost.copyWithCount(Math.min(left, cost.getMaxStackSize()));
                ItemStack rest = net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(copy, part, false);
                if (!rest.isEmpty()) return false;
                left -= part.getCount();
            }
        }
        return true;
    }

    private static void removeMatching(Player p, ItemStack template, int amount) {
        // Takes from matching stacks in Carried.stacks order until the amount is met; if the
        // player carries fewer, it takes what there is, so callers check with hasItems or
        // countMatching first.
        for (ItemStack s : Carried.stacks(p)) {
            if (amount <= 0) return;
            if (ItemStack.isSameItemSameComponents(s, template)) {
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
    }

    /** "price1 + price2 + ...", having-colored per component. */
    public static MutableComponent needText(ServerPlayer p, long coins, List<ItemStack> items) {
        // Each part is colored against what the player has right now: struck-through dark gray
        // when covered, red when missing.
        long spendable = Bank.spendable(p, AlvovikConfig.SHOP_USES_BANK.get());
        var out = Component.empty();
        boolean first = true;
        // Coins are listed only when above zero; " + " separators go between parts, never before
        // the first.
        if (coins > 0) {
            out.append(have(Coins.text(coins), coins <= spendable));
            first = false;
        }
        for (ItemStack s : items) {
            if (!first) out.append(Component.literal(" + ").withStyle(ChatFormatting.GRAY));
            out.append(have(Component.translatable("alvovik.reward.item", s.getCount(),
                    ItemSpecs.displayName(s)), countMatching(p, s) >= s.getCount()));
            first = false;
        }
        return out;
    }

    private static MutableComponent have(MutableComponent part, boolean has) {
        return has ? part.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH)
                : part.withStyle(ChatFormatting.RED);
    }

    private static MutableComponent problemText(ServerPlayer p, Plan plan) {
        // Coin and item shortages both expand into the itemised "missing" list with costs the
        // player already covers crossed out; any other problem key is shown as its own
        // translation.
        return switch (plan.problem()) {
            case "alvovik.pshop.cant_afford", "alvovik.pshop.missing_items" ->
                    Component.translatable("alvovik.pshop.missing_items", needText(p, plan.coins(), plan.items()));
            default -> Component.translatable(plan.problem());
        };
    }

    /** "price1 + price2" for summaries. */
    public static MutableComponent totalText(long coins, List<ItemStack> items) {
        var out = Component.empty();
        boolean first = true;
        // Coins are shown when above zero or when there are no item costs, so a free order still
        // reads as zero coins rather than an empty line.
        if (coins > 0 || items.isEmpty()) {
            out.append(Coins.text(coins));
            first = false;
        }
        for (ItemStack s : items) {
            if (!first) out.append(Component.literal(" + ").withStyle(ChatFormatting.GRAY));
            out.append(Component.translatable("alvovik.reward.item", s.getCount(),
                    ItemSpecs.displayName(s)).withStyle(ChatFormatting.AQUA));
            first = false;
        }
        return out;
    }

    /**
     * "Pay": charges the buyer, puts item payments into the till, credits the owner's account,
     * hands over all goods (leftovers drop) and consumes the list.
     */
    public static boolean pay(ServerPlayer p, ShopRegisterBlockEntity r) {
        // The list is looked up again rather than trusting the screen, so paying without the list
        // in inventory does nothing.
        ItemStack listStack = findList(p, globalPos(r));
        if (listStack.isEmpty()) {
            return false;
        }
        ShoppingList list = listStack.get(ModDataComponents.SHOPPING_LIST.get());
        // The plan is rebuilt at pay time, so stock, price or balance changes since the preview
        // are caught before anything is taken.
        Plan plan = plan(p, r, list);
        if (!plan.ok()) {
            p.displayClientMessage(problemText(p, plan).withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Item payment comes first so a failed coin charge can return the same stacks through
        // giveSplit.
        for (ItemStack cost : plan.items()) {
            removeMatching(p, cost, cost.getCount());
        }
        if (plan.coins() > 0 && !Bank.charge(p, plan.coins(), AlvovikConfig.SHOP_USES_BANK.get(), "alvovik.tx.player_shop", r.displayName())) {
            for (ItemStack cost : plan.items()) {
                giveSplit(p, cost); // the charge failed — give the item payment back
            }
            say(p, ChatFormatting.RED, "alvovik.pshop.cant_afford", Coins.text(plan.coins()));
            return false;
        }
        // Till items are inserted in parts of at most one max stack each; plan already confirmed
        // through fitsInTill that they fit.
        for (ItemStack cost : plan.tillItems()) {
            int left = cost.getCount();
            while (left > 0) {
                ItemStack part = cost.copyWithCount(Math.min(left, cost.getMaxStackSize()));
                net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(r.till(), part, false);
                left -= part.getCount();
            }
        }
        // Deliver the goods and build the order summary.
        int bought = 0;
        var summary = Component.empty();
        List<String> soldItems = new ArrayList<>();
        List<Integer> soldCounts = new ArrayList<>();
        List<Long> soldCoins = new ArrayList<>();
        // Every line here is usable because plan only returns ok when all lines are ok, so
        // displayCase is non-null.
        for (Line line : plan.lines()) {
            DisplayCaseBlockEntity displayCase = line.displayCase();
            int units = line.entry().units();
            soldItems.add(itemId(displayCase.template()));
            soldCounts.add(units * displayCase.lotSize());
            // The logged coin amount is list price × units; for player cases this equals what
            // coinPrice charged.
            soldCoins.add(displayCase.priceItem().isEmpty() ? displayCase.price() * units : 0L);
            for (ItemStack goods : displayCase.takeLots(units)) {
                bought += goods.getCount();
                p.getInventory().placeItemBackInInventory(goods);
            }
            displayCase.recordUse(p, units);
            // Line indices count up from 0 in list order, so every line but the first gets a comma
            // before it.
            if (line.index() > 0) summary.append(", ");
            summary.append(ShoppingListItem.lotText(units, line.entry().display()));
        }
        // One list item is used up by a successful purchase; r.setChanged marks the register,
        // whose till was just filled, as needing saving.
        listStack.shrink(1);
        r.setChanged();

        var total = totalText(plan.coins(), plan.items());
        p.sendSystemMessage(Component.translatable("alvovik.pshop.bought", bought, total, r.displayName())
                .withStyle(ChatFormatting.GREEN));
        p.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 1.0f);
        // The owner's coins go into their stored profile, so an offline owner is still paid; only
        // an online owner gets the message, sound and quest sync.
        if (r.owner() != null && (plan.ownerCoins() > 0L || !plan.tillItems().isEmpty())) {
            AlvovikData data = AlvovikData.get(p.level().getServer());
            PlayerProfile owner = data.profile(r.owner());
            if (plan.ownerCoins() > 0L) Bank.add(owner, plan.ownerCoins(), "alvovik.tx.shop_sale",
                    p.getGameProfile().getName());
            ServerPlayer online = p.level().getServer().getPlayerList().getPlayer(r.owner());
            if (online != null) {
                online.sendSystemMessage(Component.translatable("alvovik.pshop.sold",
                        p.getGameProfile().getName(), summary, r.displayName(), total).withStyle(ChatFormatting.GOLD));
                online.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 1.6f);
                QuestManager.sync(online);
            }
        }
        QuestManager.sync(p);
        ServerPlayer owner = r.owner() == null ? null
                : p.level().getServer().getPlayerList().getPlayer(r.owner());
        String buyer = p.getGameProfile().getName();
        QuestEvents.tradedWithNonVillager(p);
        // The owner counts as having traded only when online and not the buyer.
        if (owner != null && owner != p) QuestEvents.tradedWithNonVillager(owner);
        // One graph event per line for the buyer, and a matching one for an online owner, using
        // the per-line values gathered during delivery.
        for (int i = 0; i < soldItems.size(); i++) {
            com.alvovik.graph.GraphTriggers.shopSale(p, "bought", "player", r.ownerName(), buyer,
                    soldItems.get(i), soldCounts.get(i), soldCoins.get(i), r.displayName());
            if (owner != null && owner != p) {
                com.alvovik.graph.GraphTriggers.shopSale(owner, "sold", "player", r.ownerName(), buyer,
                        soldItems.get(i), soldCounts.get(i), soldCoins.get(i), r.displayName());
            }
        }
        return true;
    }

    private static void giveSplit(Player p, ItemStack stack) {
        // Hands over a possibly oversized stack in parts of at most one max stack; for example,
        // 100 items with a max stack of 64 become 64 then 36, and anything that does not fit
        // drops.
        int left = stack.getCount();
        while (left > 0) {
            int n = Math.min(left, stack.getMaxStackSize());
            p.getInventory().placeItemBackInInventory(stack.copyWithCount(n));
            left -= n;
        }
    }

    /** Sets the units of one list line, capped at what the case can still sell; an emptied list is used up. */
    public static void setLineUnits(ServerPlayer p, ShopRegisterBlockEntity r, int index, int units) {
        ItemStack listStack = findList(p, globalPos(r));
        if (listStack.isEmpty()) {
            return;
        }
        ShoppingList list = listStack.get(ModDataComponents.SHOPPING_LIST.get());
        if (index < 0 || index >= list.entries().size()) {
            return;
        }
        ShoppingList.Entry e = list.entries().get(index);
        // The cap comes from the case's current allowance for this player, or 0 when the case is
        // gone, so a missing case can only be set to zero.
        int max = r.getLevel().getBlockEntity(e.casePos()) instanceof DisplayCaseBlockEntity c
                ? c.availableFor(p) : 0;
        // Clamps the request into 0..max; asking for 5 with max 3 gives 3, and any negative
        // request gives 0.
        int target = Math.max(0, Math.min(units, Math.max(max, 0)));
        if (units <= 0) {
            target = 0;
        }
        // The entry's stored display stack is kept, rather than the case's current template.
        ShoppingList updated = list.withUnits(e.casePos(), target, e.display());
        // If this leaves the list with no entries, the list item itself is used up.
        if (updated.entries().isEmpty()) {
            listStack.shrink(1);
        } else {
            listStack.set(ModDataComponents.SHOPPING_LIST.get(), updated);
        }
    }

    // ================================================================ screen sync

    /** Checkout screen payload, built per player because the "have" colors are theirs. */
    public static CompoundTag checkoutData(ServerPlayer p, ShopRegisterBlockEntity r) {
        // Stacks and text components are serialised with the player's registry access.
        HolderLookup.Provider registries = p.registryAccess();
        CompoundTag t = new CompoundTag();
        t.putString("shop", r.displayName());
        t.putString("owner", r.ownerName());
        ItemStack listStack = findList(p, globalPos(r));
        // "done" tells the screen there is no list left, for example after pay used it up or the
        // last line was removed.
        if (listStack.isEmpty()) {
            t.putBoolean("done", true);
            return t;
        }
        Plan plan = plan(p, r, listStack.get(ModDataComponents.SHOPPING_LIST.get()));
        net.minecraft.nbt.ListTag lines = new net.minecraft.nbt.ListTag();
        for (Line line : plan.lines()) {
            CompoundTag l = new CompoundTag();
            l.putInt("index", line.index());
            // The lot stack is written only when the entry has one, since an empty stack is left
            // out of the payload.
            if (!line.entry().display().isEmpty()) {
                l.put("lot", Stacks.save(registries, line.entry().display()));
            }
            l.putInt("units", line.entry().units());
            l.putInt("available", line.available());
            l.putString("problem", line.problem());
            // Lines whose case is gone have no case to price, so they show "-".
            Component price = line.displayCase() != null
                    ? line.displayCase().priceText(line.entry().units())
                    : Component.literal("-");
            l.putString("price", Stacks.json(registries, price));
            lines.add(l);
        }
        t.put("lines", lines);
        t.putString("total", Stacks.json(registries, totalText(plan.coins(), plan.items())));
        t.putString("problem", plan.problem());
        // The formatted problem text is sent only when there is a problem; the raw key is always
        // sent.
        if (!plan.ok()) {
            t.putString("problemText", Stacks.json(registries, problemText(p, plan)));
        }
        // The player's current spendable balance is included, using the same bank setting that
        // plan and pay use.
        t.putLong("spendable", Bank.spendable(p, AlvovikConfig.SHOP_USES_BANK.get()));
        return t;
    }
}
