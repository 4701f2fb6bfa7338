/*
 * Client-side admin panel with five working tabs (quest types, pool lists, a post form, tier
 * rewards and community goals) plus a button that asks the server for graphs. read parses a server
 * CompoundTag snapshot into records and maps. init builds the current tab's widgets from that
 * data, and drawBackdrop and drawForeground paint the rest from the same data. Every change goes
 * back to the server through send with a ServerActions code, and a fresh snapshot arriving in
 * onScreenData is re-read and rebuilt. Tab, selections and form values are static so they survive
 * reopening, and NumberBox keeps half-typed edits in drafts across rebuilds, committing on Enter,
 * focus loss or close.
 */
package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.economy.Coins;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.lwjgl.glfw.GLFW;

/** Admin centre: quest types and pools, posting quests, rewards and community goals. */
public class AdminScreen extends AlvovikScreen {

    /** Types that draw from a pool. */
    private static final List<QuestType> POOL_TYPES = Arrays.stream(QuestType.values())
            .filter(QuestType::usesPool).toList();

    /** Types offered in the post form - everything but HELP_TRAVELER. */
    private static final List<QuestType> FORM_TYPES = Arrays.stream(QuestType.values())
            .filter(t -> t != QuestType.HELP_TRAVELER).toList();

    /**
     * Height of one list row in pixels; the lists and rewards tabs use it for layout, backdrop
     * highlights and hover hit tests alike.
     */
    private static final int ROW = 17;
    /**
     * Tab indexes follow the order of the names array in init: 0 types, 1 lists, 2 post form, 3
     * rewards, 4 community.
     */
    private static final int TAB_REWARDS = 3;
    private static final int TAB_COMMUNITY = 4;

    /** Rewards tab: y offset of the first item row. */
    private static final int REWARD_LIST_Y = 99;

    /** Selected tab - static so it survives reopening the screen. */
    private static int tab;
    /** Which type's pool the lists tab shows. */
    private static int listType;
    /** Which tier the rewards tab shows. */
    private static int rewardTier;
    /** Community-goal form: chosen kind. */
    private static int gType;
    /**
     * Community-goal form values, held as raw text until submitGoal parses them; the numeric
     * strings are only the starting text of each box.
     */
    private static String gTarget = "";
    private static String gTitle = "";
    private static String gAmount = "100";
    private static String gDays = "7";
    private static String gCoins = "250";
    private static String gRenown = "20";
    /**
     * Whether a started goal includes an item reward; flipped by its button, which rebuilds to
     * refresh the on/off label.
     */
    private static boolean gItem;
    /** Post form: chosen kind + the quest values to post. */
    private static int formType;
    /**
     * Post-form values, held as raw text so partial input survives rebuilds; submit and postLabel
     * parse them with fallbacks.
     */
    private static String fTarget = "";
    private static String fName = "";
    private static String fTitle = "";
    private static String fMin = "5";
    private static String fMax = "10";
    private static String fCoins = "5";
    private static String fWeight = "10";
    /**
     * Minimum rank index for posted quests; read clamps it to maxRank and the rank button cycles
     * it through 0..maxRank.
     */
    private static int fRank;
    /**
     * Tier index into QuestTier.values(), wrapped with floorMod wherever it is read, so any value
     * is safe to index with.
     */
    private static int fTier = 1;
    private static boolean fItem;

    /** One quest type with its board weight and whether it is disabled. */
    private record TypeRow(QuestType type, int weight, boolean disabled) {
    }

    /** One pool entry as shown in a list. */
    private record EntryRow(int index, String target, Component display,
                            int min, int max, double coins, int weight, int minRank, boolean enabled,
                            boolean custom, boolean valid) {
    }

    /** One reward item as shown in the rewards tab. */
    private record RewardItem(int index, String item, ItemStack stack,
                              int min, int max, int weight, int enchant) {
    }

    /** One tier's reward settings + item list. */
    private record RewardTier(double coinMultiplier, double itemChance, int xp, int renown,
                              List<RewardItem> items) {
    }

    /**
     * A muted field label queued by labelled during init and drawn each frame in drawForeground.
     */
    private record Label(Component text, int x, int y) {
    }

    /**
     * Quest types in the order the snapshot lists them; init and drawTypes both lay them out two
     * per row from this list.
     */
    private final List<TypeRow> types = new ArrayList<>();
    /**
     * Pool entries per pool type; read stores one list for each POOL_TYPES entry.
     */
    private final Map<QuestType, List<EntryRow>> lists = new EnumMap<>(QuestType.class);
    /**
     * Reward settings per tier; read stores one entry for each QuestTier value.
     */
    private final Map<QuestTier, RewardTier> rewardTiers = new EnumMap<>(QuestTier.class);
    private final List<ClientData.Goal> goals = new ArrayList<>();
    /**
     * Cleared at the start of each init so a rebuilt tab never draws labels left over from the
     * previous layout.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Text typed into number boxes, keyed by box key and written on every keystroke; a rebuilt box
     * with the same key starts from its draft instead of the server value, and commit removes the
     * entry.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /** Key of the number box that had focus; restored when the widgets are rebuilt. */
    private String focusKey;
    /**
     * True only while onScreenData rebuilds; NumberBox.setFocused then neither commits nor clears
     * focusKey.
     */
    private boolean refreshing;
    /**
     * Whether the quest pools can be changed; it gates the types, lists and post-form controls and
     * the warning drawn for tabs 0 to 2.
     */
    private boolean editable;
    /**
     * Gate for the rewards tab's boxes and buttons.
     */
    private boolean rewardsEditable;
    /**
     * Gate for the weekly toggle on the community tab.
     */
    private boolean goalsEditable;
    /**
     * Current on/off states shown on the weekly-goals and feature buttons; the buttons only send
     * toggles and wait for a new snapshot.
     */
    private boolean weeklyGoals;
    private boolean encounters;
    private boolean hunts;
    private boolean playerBounties;
    /**
     * Count shown on the clear-special button in the post form, which is only added when this is
     * above zero.
     */
    private int special;
    /**
     * Highest rank the rank button cycles to; read clamps it to at least 0.
     */
    private int maxRank = 5;
    /** The post button; its label tracks the live coin total. */
    private Button postButton;
    /** Community tab: centre of the goal-type selector. */
    private int goalTypeLabelX;

    /** Width of a weight box. */
    private static final int WEIGHT_W = 26;
    /** Width of the percentage read-out. */
    private static final int SHARE_W = 22;
    /** Post tab: x the Target/Name fields start at. */
    private int fieldX;
    /** Post tab: centre of the type selector. */
    private int typeLabelX;
    /** Post tab: x of the Title label. */
    private int titleLabelX;
    /** Post tab: x of the Coins label. */
    private int coinsLabelX;
    /** Post tab: x of the Weight label. */
    private int weightLabelX;

    /**
     * The first snapshot is parsed before init runs, so the first build already has data.
     */
    public AdminScreen(CompoundTag data) {
        // BlockPos.ZERO and the 340 by 236 size are handed to the shared screen base.
        super(Component.translatable("alvovik.admin.title"), BlockPos.ZERO, 340, 236);
        read(data);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_ADMIN;
    }

    @Override
    public void onScreenData(CompoundTag data) {
        // Re-reading replaces every instance list; the static tab, selections and form text are
        // kept, apart from fRank being clamped to the new maxRank.
        read(data);
        // Rebuild with fresh data; refreshing stops open number boxes from committing.
        refreshing = true;
        // rebuildWidgets unfocuses the current widget before calling init; with refreshing set,
        // the open box neither commits nor forgets focusKey, so numberBox refocuses its
        // replacement and the draft text carries over.
        rebuildWidgets();
        refreshing = false;
    }

    /** Commit the focused number box's edit before the screen closes. */
    @Override
    public void removed() {
        // Closing is not a focus change this box sees, so a typed value would be dropped unless it
        // is committed here.
        if (getFocused() instanceof NumberBox box) {
            box.commit();
        }
        super.removed();
    }

    private void read(CompoundTag data) {
        // Without a connection there is no registry access: entry names fall back to their target
        // string, reward stacks stay empty and no goals are read.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        types.clear();
        lists.clear();
        for (Tag t : Tags.list(data, "types")) {
            // Each element of these lists is cast to CompoundTag; any other tag type throws
            // ClassCastException and aborts the read.
            CompoundTag c = (CompoundTag) t;
            QuestType type = QuestType.byId(Tags.str(c, "id", ""));
            // Ids that match no QuestType are skipped rather than shown.
            if (type != null) {
                types.add(new TypeRow(type, Tags.integer(c, "weight", 0), Tags.bool(c, "disabled", false)));
            }
        }
        CompoundTag l = Tags.compound(data, "lists");
        for (QuestType type : POOL_TYPES) {
            List<EntryRow> rows = new ArrayList<>();
            // i is the entry's position in the snapshot's list; together with the target it
            // identifies the entry in toggle, weight and delete args.
            int i = 0;
            for (Tag t : Tags.list(l, type.id)) {
                CompoundTag c = (CompoundTag) t;
                Component display = null;
                if (connection != null) {
                    // A display string that fails to parse leaves display null, so the row falls
                    // back to its plain target instead of aborting the read.
                    try {
                        display = Stacks.text(connection.registryAccess(), Tags.str(c, "display", ""));
                    } catch (Exception ignored) {
                    }
                }
                rows.add(new EntryRow(i++, Tags.str(c, "target", ""),
                        display != null ? display : Component.literal(Tags.str(c, "target", "")),
                        Tags.integer(c, "min", 0), Tags.integer(c, "max", 0),
                        Tags.dbl(c, "coins", 0), Tags.integer(c, "weight", 0), Tags.integer(c, "minRank", 0),
                        Tags.bool(c, "enabled", false), Tags.bool(c, "custom", false), Tags.bool(c, "valid", false)));
            }
            lists.put(type, rows);
        }
        editable = Tags.bool(data, "editable", false);
        encounters = Tags.bool(data, "encounters", false);
        hunts = Tags.bool(data, "hunts", false);
        playerBounties = Tags.bool(data, "playerBounties", false);
        special = Tags.integer(data, "special", 0);
        // A negative rank limit becomes 0, and the selected form rank is lowered when the server
        // now allows fewer ranks.
        maxRank = Math.max(0, Tags.integer(data, "maxRank", 0));
        fRank = Math.min(fRank, maxRank);

        CompoundTag rewards = Tags.compound(data, "rewards");
        rewardsEditable = Tags.bool(rewards, "editable", false);
        rewardTiers.clear();
        for (QuestTier tier : QuestTier.values()) {
            CompoundTag t = Tags.compound(rewards, tier.id);
            List<RewardItem> items = new ArrayList<>();
            for (Tag tag : Tags.list(t, "items")) {
                CompoundTag it = (CompoundTag) tag;
                // Items without a stored stack, or read with no connection, get ItemStack.EMPTY,
                // which the rewards tab treats as invalid: drawn red and left out of the share
                // total.
                ItemStack stack = connection == null || !it.contains("stack") ? ItemStack.EMPTY
                        : Stacks.load(connection.registryAccess(), Tags.compound(it, "stack"));
                items.add(new RewardItem(Tags.integer(it, "index", 0), Tags.str(it, "item", ""), stack,
                        Tags.integer(it, "min", 0), Tags.integer(it, "max", 0),
                        Tags.integer(it, "weight", 0), Tags.integer(it, "enchant", 0)));
            }
            rewardTiers.put(tier, new RewardTier(Tags.dbl(t, "coinMultiplier", 0),
                    Tags.dbl(t, "itemChance", 0), Tags.integer(t, "xp", 0),
                    Tags.integer(t, "renown", 0), items));
        }

        CompoundTag community = Tags.compound(data, "community");
        weeklyGoals = Tags.bool(community, "weekly", false);
        goalsEditable = Tags.bool(community, "editable", false);
        goals.clear();
        if (connection != null) {
            goals.addAll(ClientData.readGoals(Tags.list(community, "goals"), connection.registryAccess()));
        }
    }

    /**
     * Starting args for a type-scoped action; callers add their own keys to the fresh tag this
     * returns.
     */
    private static CompoundTag typeArg(QuestType type) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", type.id);
        return tag;
    }

    /**
     * Green on or red off label used on feature, weekly, item and goal-item buttons.
     */
    private static Component onOff(boolean on) {
        return Component.translatable(on ? "alvovik.admin.on" : "alvovik.admin.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Check or cross glyph used as the label of enable/disable toggle buttons.
     */
    private static Component check(boolean on) {
        return Component.literal(on ? "✔" : "✖")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** Whole percent of the total a weight makes up, or "-" when off. */
    private static String share(boolean on, int weight, double total) {
        // Example: weight 10 with a total of 40 gives round(25.0), shown as "25%"; a disabled row
        // or a zero total shows "-" instead of dividing.
        return !on || total <= 0 ? "-" : Math.round(100 * (double) weight / total) + "%";
    }

    /** Numeric editbox that saves on Enter or focus loss. Draft values outlive rebuilds. */
    private final class NumberBox extends EditBox {

        /**
         * key indexes drafts and focusKey, original is the server value the box reverts to, and
         * save is only called with text that parsed as a number.
         */
        private final String key;
        private final String original;
        private final Consumer<String> save;

        NumberBox(int x, int y, int w, String key, String original, boolean decimal, int maxLength,
                  boolean active, Consumer<String> save) {
            // Boxes are 14 pixels high; labelled shifts labels down 3 pixels to line up with them.
            super(AdminScreen.this.font, x, y, w, 14, Component.empty());
            this.key = key;
            this.original = original;
            this.save = save;
            setMaxLength(maxLength);
            // Only digits can be typed, plus dots in decimal boxes; text such as "." or "1.2.3"
            // still gets through and is rejected by commit.
            setFilter(s -> s.chars().allMatch(c -> Character.isDigit(c) || (decimal && c == '.')));
            // A draft from before a rebuild wins over the server value, so typing survives a
            // refresh.
            String draft = drafts.get(key);
            setValue(draft != null ? draft : original);
            // Every keystroke updates the draft, which is what lets the text outlive the widget.
            setResponder(s -> drafts.put(key, s));
            // An inactive box cannot be focused or edited, so it never commits.
            this.active = active;
        }

        /**
         * Drops the draft, then saves only text that parses as a double and differs as text from
         * original; an empty, malformed or unchanged value is reset to original. The comparison is
         * textual, so "05" against "5" counts as a change and is sent.
         */
        void commit() {
            drafts.remove(key);
            String value = getValue().trim();
            boolean number;
            try {
                Double.parseDouble(value);
                number = true;
            } catch (NumberFormatException e) {
                number = false;
            }
            if (number && !value.equals(original)) {
                save.accept(value);
            } else {
                setValue(original);
                drafts.remove(key);
            }
        }

        @Override
        public void setFocused(boolean focused) {
            // Committing only on a real focused-to-unfocused change keeps boxes that never had
            // focus from saving.
            boolean was = isFocused();
            super.setFocused(focused);
            if (focused) {
                focusKey = key;
            } else if (was && !refreshing) {
                // focusKey is cleared only while it still names this box, so a key already set by
                // another box is kept.
                if (key.equals(focusKey)) {
                    focusKey = null;
                }
                commit();
            }
        }

        /** Enter drops focus, which commits the value. */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                // Clearing the screen's focus calls setFocused(false) on this box, which runs
                // commit.
                AdminScreen.this.setFocused(null);
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
    }

    /**
     * Adds the box as a widget and, when its key matches the remembered focusKey, gives it focus
     * again after a rebuild.
     */
    private NumberBox numberBox(String key, int x, int y, int w, String value,
                                boolean decimal, int maxLength, boolean active, Consumer<String> save) {
        NumberBox box = addRenderableWidget(new NumberBox(x, y, w, key, value, decimal, maxLength, active, save));
        if (key.equals(focusKey)) {
            setFocused(box);
        }
        return box;
    }

    /** Weight box that saves on Enter or focus loss. */
    private void weightBox(String key, int x, int y, int weight, IntConsumer save) {
        // Digits only and at most four of them, so Integer.parseInt cannot fail on a committed
        // value; every weight box follows the pool editable flag.
        numberBox(key, x, y, WEIGHT_W, String.valueOf(weight), false, 4, editable,
                s -> save.accept(Integer.parseInt(s)));
    }

    /** Muted field label; returns the x a field after it starts at. */
    private int labelled(String labelKey, int x, int y) {
        // Example: a label 30 pixels wide placed at x = 100 makes the next field start at 134.
        Component label = Component.translatable(labelKey);
        labels.add(new Label(label, x, y + 3));
        return x + font.width(label) + 4;
    }

    @Override
    protected void init() {
        super.init();
        // Labels are rebuilt from scratch with the widgets, since labelled appends on every init.
        labels.clear();
        String[] names = {"alvovik.admin.tab.types", "alvovik.admin.tab.lists",
                "alvovik.admin.tab.add", "alvovik.admin.tab.rewards", "alvovik.admin.tab.community",
                "alvovik.admin.tab.graphs"};
        // Tabs share the panel width minus 4-pixel gaps, capped at 100; with six names and a
        // 340-wide panel each is (340 - 16 - 20) / 6 = 50 pixels.
        int tabW = Math.min(100, (panelW - 16 - 4 * (names.length - 1)) / names.length);
        for (int i = 0; i < names.length; i++) {
            int index = i;
            if (i == names.length - 1) {
                // The last tab asks the server for the graphs instead of switching tabs.
                button(Component.translatable(names[i]),
                        Component.translatable("alvovik.admin.tab.graphs_hover"),
                        left + 8 + i * (tabW + 4), top + 30, tabW, 16,
                        b -> send(ServerActions.GRAPH_OPEN, new CompoundTag()));
            } else {
                // The button for the current tab gets the selected look through tab == index.
                tab(Component.translatable(names[i]), left + 8 + i * (tabW + 4), top + 30, tabW, 16,
                        tab == index, b -> {
                            tab = index;
                            // page is reset so a newly chosen tab never opens past its last page.
                            page = 0;
                            rebuildWidgets();
                        });
            }
        }

        // tab is only ever set to 0 through 4, since the last button sends a request instead, so
        // default handles the community tab.
        switch (tab) {
            case 0 -> initTypes();
            case 1 -> initLists();
            case 2 -> initForm();
            case TAB_REWARDS -> initRewards();
            default -> initCommunity();
        }
    }

    private void initTypes() {
        // Two columns; entry 5 lands in the right column, third row, at top + 54 + 36.
        int colW = (panelW - 20) / 2;
        for (int i = 0; i < types.size(); i++) {
            TypeRow r = types.get(i);
            int x = left + 10 + (i % 2) * colW;
            int y = top + 54 + (i / 2) * 18;
            // Toggling a type only sends the request; the check mark changes when the next
            // snapshot rebuilds the screen.
            button(check(!r.disabled()), x, y + 1, 14, 14,
                    b -> send(ServerActions.ADMIN_TOGGLE_TYPE, typeArg(r.type()))).active = editable;
            // Anchored at the column's right edge, just left of the percentage.
            weightBox("type:" + r.type().id, x + colW - 4 - SHARE_W - 3 - WEIGHT_W, y + 1, r.weight(), w -> {
                CompoundTag args = typeArg(r.type());
                args.putInt("weight", w);
                send(ServerActions.ADMIN_SET_TYPE_WEIGHT, args);
            });
        }

        // Feature buttons sit below room for seven rows of two, that is 14 types.
        int fy = top + 54 + 7 * 18 + 2;
        int fw = (panelW - 20 - 8) / 3;
        // features and states are parallel arrays; each feature name is both the lang-key suffix
        // and the value sent as the "feature" arg.
        String[] features = {"encounters", "hunts", "player_bounties"};
        boolean[] states = {encounters, hunts, playerBounties};
        for (int i = 0; i < features.length; i++) {
            String feature = features[i];
            MutableComponent label = Component.translatable("alvovik.admin.feature." + feature)
                    .append(": ").append(onOff(states[i]));
            // Unlike the type toggles and weights, these buttons are not gated by editable.
            button(label, left + 10 + i * (fw + 4), fy, fw, 16, b -> {
                CompoundTag args = new CompoundTag();
                args.putString("feature", feature);
                send(ServerActions.ADMIN_TOGGLE_FEATURE, args);
            });
        }
        // Refresh and reload split the row into two halves with a 4-pixel gap.
        int aw = (panelW - 24) / 2;
        button(Component.translatable("alvovik.admin.refresh_board"), left + 10, fy + 20, aw, 16,
                b -> send(ServerActions.ADMIN_REFRESH_BOARD, new CompoundTag()));
        button(Component.translatable("alvovik.admin.reload"), left + 14 + aw, fy + 20, aw, 16,
                b -> send(ServerActions.ADMIN_RELOAD, new CompoundTag()));
    }

    private QuestType listType() {
        // floorMod wraps stepping past either end: with three pool types, -1 becomes 2 and 3
        // becomes 0.
        listType = Math.floorMod(listType, POOL_TYPES.size());
        return POOL_TYPES.get(listType);
    }

    private int listPerPage() {
        // Entry rows stop where the paging strip is pinned at the panel's bottom.
        return Math.max(1, ((top + panelH - 24) - (top + 74)) / ROW);
    }

    private void initLists() {
        // Cycle through the pool types.
        button(Component.literal("<"), left + 10, top + 52, 16, 16,
                b -> {
                    listType--;
                    page = 0;
                    rebuildWidgets();
                });
        button(Component.literal(">"), left + 196, top + 52, 16, 16,
                b -> {
                    listType++;
                    page = 0;
                    rebuildWidgets();
                });

        QuestType type = listType();
        // A type without data shows as an empty list instead of failing.
        List<EntryRow> rows = lists.getOrDefault(type, List.of());
        int per = listPerPage();
        pager(rows.size(), per);
        int y = top + 74;
        // Only the current page is built: on page 1 with 8 per page, indexes 8 to 15, cut short by
        // the list's end.
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            EntryRow r = rows.get(i);
            // The same args tag is captured by the toggle and delete buttons; the weight callback
            // copies it so adding "weight" never leaks into them.
            CompoundTag args = typeArg(type);
            args.putInt("index", r.index());
            args.putString("target", r.target());
            button(check(r.enabled()), left + 10, y, 14, 14,
                    b -> send(ServerActions.ADMIN_TOGGLE_ENTRY, args)).active = editable;
            // Anchored at the row's right edge, just left of the share.
            weightBox("entry:" + type.id + ":" + r.index(), listRight(r) - SHARE_W - 3 - WEIGHT_W, y, r.weight(), w -> {
                CompoundTag weightArgs = args.copy();
                weightArgs.putInt("weight", w);
                send(ServerActions.ADMIN_SET_ENTRY_WEIGHT, weightArgs);
            });
            // Only custom entries get a delete button; listRight leaves room for it.
            if (r.custom()) {
                button(Component.literal("✕"), Component.translatable("alvovik.admin.delete"),
                        left + panelW - 26, y, 14, 14,
                        b -> send(ServerActions.ADMIN_DELETE_ENTRY, args)).active = editable;
            }
            y += ROW;
        }
    }

    /** Right edge of a row's share column; custom rows leave room for the delete button. */
    private int listRight(EntryRow r) {
        // Custom rows end 30 pixels from the panel's right edge instead of 12, clearing the
        // 14-pixel delete button at panelW - 26.
        return left + panelW - (r.custom() ? 30 : 12);
    }

    private QuestType formType() {
        // Wraps the form type like listType, over the types the form offers.
        formType = Math.floorMod(formType, FORM_TYPES.size());
        return FORM_TYPES.get(formType);
    }

    /**
     * Trims before parsing; blank or malformed text yields the fallback instead of throwing.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Kinds with a single target - the min/max amount doesn't apply. */
    private static boolean singleAmount(QuestType type) {
        // These types take no min/max amount: their amount boxes are disabled, coins are not
        // multiplied in postLabel and lists show only coins.
        return type == QuestType.TRAVEL || type == QuestType.KILL_PLAYER || type == QuestType.EXPLORE_BIOME
                || type == QuestType.VISIT_STRUCTURE;
    }

    /** Post button label with the coin total for the current form values. */
    private Component postLabel() {
        // Example: coins "2.5" and min "4" give 2.5 × 4 = 10; for a single-amount type coins "0.4"
        // round to 0 and are raised to the floor of 1.
        QuestType type = formType();
        double coins = parseDouble(fCoins, 0);
        long total = Math.max(1, Math.round(singleAmount(type)
                ? coins : coins * Math.max(1, parseInt(fMin, 1))));
        return Component.translatable("alvovik.admin.post", Coins.format(total));
    }

    private void initForm() {
        QuestType type = formType();
        // Fields start 50 pixels in, leaving the Type/Target/Name labels drawn by drawForm to
        // their left.
        int right = left + panelW - 10;
        fieldX = left + 50;
        int span = right - fieldX;
        // The type selector spans at most 180 pixels; its name is drawn centred at typeLabelX.
        int typeW = Math.min(180, span);
        typeLabelX = fieldX + typeW / 2;
        button(Component.literal("<"), fieldX, top + 54, 16, 16,
                b -> {
                    formType--;
                    rebuildWidgets();
                });
        button(Component.literal(">"), fieldX + typeW - 16, top + 54, 16, 16,
                b -> {
                    formType++;
                    rebuildWidgets();
                });

        // The target box stops 74 pixels short so the 70-wide fill button fits at the right.
        EditBox target = editBox(fieldX, top + 74, span - 74, fTarget, 128,
                "alvovik.admin.field.target", v -> fTarget = v);
        // The hint shows an example target looked up for the chosen type.
        target.setHint(Component.translatable("alvovik.admin.example." + type.id).withStyle(ChatFormatting.DARK_GRAY));
        // TRAVEL needs no target, so its box is disabled.
        target.active = type != QuestType.TRAVEL;
        // Fill cannot derive a target for TRAVEL or VISIT_STRUCTURE, so the button is disabled for
        // them.
        button(Component.translatable("alvovik.admin.fill"), right - 70, top + 74, 70, 16,
                b -> fillTarget()).active = type != QuestType.TRAVEL && type != QuestType.VISIT_STRUCTURE;

        // Name and title share the row; the title box starts 30 pixels after its label.
        int nameW = (span - 34) / 2;
        editBox(fieldX, top + 94, nameW, fName, 40, "alvovik.admin.field.name", v -> fName = v);
        titleLabelX = fieldX + nameW + 4;
        editBox(titleLabelX + 30, top + 94, right - titleLabelX - 30, fTitle, 40,
                "alvovik.admin.field.title", v -> fTitle = v);

        // Min and coins update the post label live without a rebuild, because postLabel reads only
        // those two values; max only stores.
        EditBox min = editBox(fieldX, top + 114, 30, fMin, 5,
                "alvovik.admin.field.min", v -> {
                    fMin = v;
                    if (postButton != null) {
                        postButton.setMessage(postLabel());
                    }
                });
        min.setFilter(s -> s.chars().allMatch(Character::isDigit));
        EditBox max = editBox(fieldX + 42, top + 114, 30, fMax, 5,
                "alvovik.admin.field.max", v -> fMax = v);
        max.setFilter(s -> s.chars().allMatch(Character::isDigit));
        // The box values still reach submit even while these boxes are disabled.
        min.active = !singleAmount(type);
        max.active = !singleAmount(type);

        // Weight is anchored to the row's right edge; the coins box fills the space before it.
        int weightX = right - 30;
        weightLabelX = weightX - 38;
        coinsLabelX = fieldX + 78;
        int coinsX = coinsLabelX + 58;
        // The coins box fills the gap up to the weight label but never narrows below 28 pixels.
        EditBox coins = editBox(coinsX, top + 114, Math.max(28, weightLabelX - 4 - coinsX), fCoins, 7,
                "alvovik.admin.field.coins", v -> {
                    fCoins = v;
                    if (postButton != null) {
                        postButton.setMessage(postLabel());
                    }
                });
        coins.setFilter(s -> s.chars().allMatch(c -> Character.isDigit(c) || c == '.'));
        EditBox weight = editBox(weightX, top + 114, 30, fWeight, 4,
                "alvovik.admin.field.weight", v -> fWeight = v);
        weight.setFilter(s -> s.chars().allMatch(Character::isDigit));

        int third = (panelW - 20 - 8) / 3;
        // Example: with maxRank 5, a click at rank 5 gives (5 + 1) % 6 = 0.
        button(Component.translatable("alvovik.admin.rank", Ranks.name(fRank)),
                left + 10, top + 134, third, 16, b -> {
                    fRank = (fRank + 1) % (maxRank + 1);
                    rebuildWidgets();
                });
        // fTier wraps the same way when the button cycles it past the last tier.
        QuestTier tier = QuestTier.values()[Math.floorMod(fTier, QuestTier.values().length)];
        button(Component.translatable("alvovik.admin.tier", Component.translatable(tier.langKey()).withStyle(tier.color)),
                left + 14 + third, top + 134, third, 16, b -> {
                    fTier = (fTier + 1) % QuestTier.values().length;
                    rebuildWidgets();
                });
        button(Component.translatable("alvovik.admin.item", onOff(fItem)),
                left + 18 + third * 2, top + 134, third, 16, b -> {
                    fItem = !fItem;
                    rebuildWidgets();
                });

        int half = (panelW - 24) / 2;
        // Adding to a pool needs a pool type and editable pools; the post button is not gated by
        // either.
        boolean pool = type.usesPool();
        button(Component.translatable("alvovik.admin.add"), left + 10, top + 156, half, 16,
                b -> submit(24)).active = pool && editable;
        // Kept so the min and coins responders can relabel it in place.
        postButton = button(postLabel(), left + 14 + half, top + 156, half, 16,
                b -> submit(25));
        // Pinned to the panel's bottom-left, and only shown while special is above zero.
        if (special > 0) {
            button(Component.translatable("alvovik.admin.clear_special", special),
                    left + 10, top + panelH - 22, half, 16,
                    b -> send(ServerActions.ADMIN_CLEAR_SPECIAL, new CompoundTag()));
        }
    }

    /**
     * action is passed through to send unchanged: the add button uses 24 and the post button 25.
     */
    private void submit(int action) {
        QuestType type = formType();
        CompoundTag args = typeArg(type);
        args.putString("target", fTarget.trim());
        args.putString("name", fName.trim());
        args.putString("title", fTitle.trim());
        // A blank min becomes 1; a blank max falls back to the parsed min, so min "6" with an
        // empty max sends 6 for both.
        args.putInt("min", Math.max(1, parseInt(fMin, 1)));
        args.putInt("max", Math.max(1, parseInt(fMax, parseInt(fMin, 1))));
        // Unparsable coins fall back to 1, negative ones are raised to 0, and weight falls back to
        // 10 with a floor of 1.
        args.putDouble("coins", Math.max(0, parseDouble(fCoins, 1)));
        args.putInt("weight", Math.max(1, parseInt(fWeight, 10)));
        args.putInt("minRank", fRank);
        // fTier wrapped with floorMod, so the index is always valid.
        args.putString("tier", QuestTier.values()[Math.floorMod(fTier, QuestTier.values().length)].id);
        args.putBoolean("withItem", fItem);
        send(action, args);
    }

    /** Derive a target from the looked-at entity/block or the held item. */
    private void fillTarget() {
        // The local player and level are needed to read the crosshair, held item and biome.
        LocalPlayer p = minecraft.player;
        if (p == null || minecraft.level == null) {
            return;
        }
        ItemStack held = p.getMainHandItem();
        Entity looked = minecraft.crosshairPickEntity;
        String value = null;
        switch (formType()) {
            // A looked-at entity wins unless it is a player; otherwise a held spawn egg supplies
            // the entity type.
            case KILL_MOB, BREED, TAME -> {
                if (looked != null && !(looked instanceof Player)) {
                    value = BuiltInRegistries.ENTITY_TYPE.getKey(looked.getType()).toString();
                } else if (held.getItem() instanceof SpawnEggItem egg) {
                    value = BuiltInRegistries.ENTITY_TYPE.getKey(egg.getType(held)).toString();
                }
            }
            case KILL_PLAYER -> {
                // Only a looked-at player fills this, with their profile name.
                if (looked instanceof Player other) {
                    value = other.getGameProfile().getName();
                }
            }
            case MINE -> {
                // A held block item takes priority over the block under the crosshair.
                if (held.getItem() instanceof BlockItem block) {
                    value = BuiltInRegistries.BLOCK.getKey(block.getBlock()).toString();
                } else if (minecraft.hitResult instanceof BlockHitResult hit
                        && hit.getType() == HitResult.Type.BLOCK) {
                    value = BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(hit.getBlockPos())
                            .getBlock()).toString();
                }
            }
            // Any non-empty held item supplies its registry id.
            case GATHER, CRAFT, SMELT, FISH -> {
                if (!held.isEmpty()) {
                    value = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                }
            }
            case TRADE -> {
                // Only a looked-at villager fills this, with its profession id.
                if (looked instanceof Villager villager) {
                    value = BuiltInRegistries.VILLAGER_PROFESSION.getKey(
                            villager.getVillagerData().getProfession()).toString();
                }
            }
            // The biome at the player's own position; a biome with no key leaves value null.
            case EXPLORE_BIOME -> value = minecraft.level.getBiome(p.blockPosition()).unwrapKey()
                    .map(k -> k.location().toString()).orElse(null);
            default -> {
            }
        }
        // Nothing found shows a red message above the hotbar and leaves the target unchanged.
        if (value == null) {
            p.displayClientMessage(Component.translatable("alvovik.admin.fill_none")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        fTarget = value;
        // The rebuild makes the target box show the new value.
        rebuildWidgets();
    }

    private QuestTier rewardTier() {
        // Wraps rewardTier so the tier buttons and lookups always hit a valid tier.
        rewardTier = Math.floorMod(rewardTier, QuestTier.values().length);
        return QuestTier.values()[rewardTier];
    }

    private int tierButtonW() {
        // Tier buttons share the width minus 4-pixel gaps equally.
        return (panelW - 20 - 4 * (QuestTier.values().length - 1)) / QuestTier.values().length;
    }

    private int rewardsPerPage() {
        // Entry rows stop where the paging strip is pinned at the panel's bottom.
        return Math.max(1, (panelH - 24 - REWARD_LIST_Y) / ROW);
    }

    private int rewardRight() {
        // The share read-out right-aligns 18 pixels left of this, and the 14-wide delete button
        // sits in between.
        return left + panelW - 12;
    }

    /** x of the weight box in a reward row. */
    private int rewardWeightX() {
        // Columns chain leftwards from rewardRight R: weight at R - 69, max at R - 99, min at R -
        // 129.
        return rewardRight() - 18 - SHARE_W - 3 - WEIGHT_W;
    }

    /** x of the max box in a reward row. */
    private int rewardMaxX() {
        return rewardWeightX() - 8 - SHARE_W;
    }

    /** x of the min box in a reward row. */
    private int rewardMinX() {
        return rewardMaxX() - 8 - SHARE_W;
    }

    private void initRewards() {
        QuestTier[] tiers = QuestTier.values();
        int tw = tierButtonW();
        for (int i = 0; i < tiers.length; i++) {
            int index = i;
            // The button for the shown tier is disabled to mark it as selected.
            button(Component.translatable(tiers[i].langKey()).withStyle(tiers[i].color),
                    left + 10 + i * (tw + 4), top + 52, tw, 16, b -> {
                        rewardTier = index;
                        page = 0;
                        rebuildWidgets();
                    }).active = rewardTier != i;
        }
        QuestTier tier = rewardTier();
        RewardTier t = rewardTiers.get(tier);
        // Without data for the tier, only the tier buttons are built.
        if (t == null) {
            return;
        }

        int y = top + 73;
        int x = left + 10;
        // Each rewardField returns the x after its box, chaining the four settings along one row.
        x = rewardField(x, y, tier, "coin_multiplier", trimNumber(t.coinMultiplier()), true, 34, 1);
        // The chance is shown as a whole percent: 0.35 appears as "35".
        x = rewardField(x, y, tier, "item_chance", String.valueOf(Math.round(t.itemChance() * 100)), false, 26, 0.01);
        x = rewardField(x, y, tier, "xp", String.valueOf(t.xp()), false, 34, 1);
        rewardField(x, y, tier, "renown", String.valueOf(t.renown()), false, 30, 1);

        List<RewardItem> items = t.items();
        int per = rewardsPerPage();
        pager(items.size(), per);
        int rowY = top + REWARD_LIST_Y;
        for (int i = page * per; i < Math.min(items.size(), (page + 1) * per); i++) {
            RewardItem item = items.get(i);
            // The args identify the item by tier, index and item id for the delete, field and
            // weight actions.
            CompoundTag args = new CompoundTag();
            args.putString("tier", tier.id);
            args.putInt("index", item.index());
            args.putString("item", item.item());
            button(Component.literal("✕"), Component.translatable("alvovik.admin.delete"),
                    rewardRight() - 14, rowY, 14, 14,
                    b -> send(ServerActions.ADMIN_DELETE_REWARD_ITEM, args)).active = rewardsEditable;
            // Min and max count, then weight.
            rewardItemBox(args, "min", rewardMinX(), rowY, SHARE_W, item.min());
            rewardItemBox(args, "max", rewardMaxX(), rowY, SHARE_W, item.max());
            rewardItemBox(args, "weight", rewardWeightX(), rowY, WEIGHT_W, item.weight());
            rowY += ROW;
        }

        // New items are added by the server; the row appears with the next snapshot.
        button(Component.translatable("alvovik.admin.reward.add"), left + 8, top + panelH - 20, 110, 14, b -> {
            CompoundTag args = new CompoundTag();
            args.putString("tier", tier.id);
            send(ServerActions.ADMIN_ADD_REWARD_ITEM, args);
        }).active = rewardsEditable;
    }

    private int rewardField(int x, int y, QuestTier tier, String field, String value,
                            boolean decimal, int w, double scale) {
        int bx = labelled("alvovik.admin.reward." + field, x, y);
        // Only the coin multiplier is decimal; it allows 5 characters and the integer fields 6.
        numberBox("reward:" + tier.id + ":" + field, bx, y, w, value, decimal, decimal ? 5 : 6, rewardsEditable, s -> {
            CompoundTag args = new CompoundTag();
            args.putString("tier", tier.id);
            args.putString("field", field);
            // Item chance is entered as a percent; scale turns it back into a fraction.
            args.putDouble("value", Double.parseDouble(s) * scale);
            send(ServerActions.ADMIN_SET_REWARD, args);
        });
        // 10 pixels of gap before the next label.
        return bx + w + 10;
    }

    private void rewardItemBox(CompoundTag args, String field, int x, int y, int w, int value) {
        // The key holds tier, index and field, so drafts never collide across tiers, rows or
        // columns.
        numberBox("rewardItem:" + Tags.str(args, "tier", "") + ":" + Tags.integer(args, "index", 0)
                        + ":" + field, x, y, w, String.valueOf(value), false, 4, rewardsEditable, s -> {
            // A copy per box, so the shared args tag never gains "field" or "value".
            CompoundTag fieldArgs = args.copy();
            fieldArgs.putString("field", field);
            fieldArgs.putInt("value", Integer.parseInt(s));
            send(ServerActions.ADMIN_SET_REWARD_ITEM, fieldArgs);
        });
    }

    private static String trimNumber(double v) {
        // Whole numbers drop the decimals (2.0 gives "2"); others are rounded to two places and
        // trailing zeros cut, so 1.5 becomes "1.50" and then "1.5".
        return v == Math.floor(v) ? String.valueOf((long) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    private List<GoalType> goalTypes() {
        return Arrays.asList(GoalType.values());
    }

    private GoalType goalType() {
        List<GoalType> all = goalTypes();
        // Wraps gType so the arrows loop around the goal kinds.
        gType = Math.floorMod(gType, all.size());
        return all.get(gType);
    }

    /** Y the active-goal rows start at. */
    private int goalsTop() {
        return top + 72;
    }

    /** Y of the row holding the new-goal form. */
    private int goalFormTop() {
        // The form's three rows of 20 pixels take the bottom 66 pixels of the panel.
        return top + panelH - 66;
    }

    /** Goal rows that fit above the form - the list ends where the form begins. */
    private int goalsShown() {
        // Rows are 30 pixels apart; with a panel 236 high, (236 - 66 - 4 - 72) / 30 = 3 goals fit,
        // never fewer than 1.
        return Math.max(1, (goalFormTop() - 4 - goalsTop()) / 30);
    }

    private void initCommunity() {
        int half = (panelW - 24) / 2;
        // Only the weekly toggle is gated by goalsEditable; the new-weekly and end buttons are
        // not.
        button(Component.translatable("alvovik.admin.goal.weekly", onOff(weeklyGoals)),
                left + 10, top + 52, half, 16,
                b -> send(ServerActions.ADMIN_GOALS_TOGGLE, new CompoundTag())).active = goalsEditable;
        button(Component.translatable("alvovik.admin.goal.new"), left + 14 + half, top + 52, half, 16,
                b -> send(ServerActions.ADMIN_GOAL_NEW_WEEKLY, new CompoundTag()));

        int y = goalsTop();
        // Only the first goalsShown goals get end buttons; drawCommunity counts the rest as "+N".
        for (int i = 0; i < Math.min(goals.size(), goalsShown()); i++) {
            ClientData.Goal goal = goals.get(i);
            button(Component.literal("✕"), Component.translatable("alvovik.admin.goal.end"),
                    left + panelW - 26, y + 6, 14, 14, b -> {
                        CompoundTag args = new CompoundTag();
                        // The goal's UUID is written through UUIDUtil.CODEC under "goal".
                        Tags.store(args, "goal", UUIDUtil.CODEC, goal.id());
                        send(ServerActions.ADMIN_GOAL_END, args);
                    });
            y += 30;
        }

        GoalType type = goalType();
        int right = left + panelW - 10;
        int fy = goalFormTop();
        // The type selector is 130 wide; drawCommunity centres the goal kind's name at
        // goalTypeLabelX.
        int x = labelled("alvovik.admin.field.type", left + 10, fy);
        int typeW = 130;
        button(Component.literal("<"), x, fy, 16, 16, b -> {
            gType--;
            rebuildWidgets();
        });
        button(Component.literal(">"), x + typeW - 16, fy, 16, 16, b -> {
            gType++;
            rebuildWidgets();
        });
        goalTypeLabelX = x + typeW / 2;
        x = labelled("alvovik.admin.field.target", x + typeW + 6, fy);
        // The target box stretches to the panel's right margin.
        EditBox target = editBox(x, fy, right - x, gTarget, 64, "alvovik.admin.field.target",
                v -> gTarget = v);
        // The hint shows an example target looked up for the chosen goal kind.
        target.setHint(Component.translatable("alvovik.admin.goal.example." + type.id)
                .withStyle(ChatFormatting.DARK_GRAY));

        fy += 20;
        x = labelled("alvovik.admin.field.title", left + 10, fy);
        editBox(x, fy, 100, gTitle, 40, "alvovik.admin.field.title", v -> gTitle = v);
        x = labelled("alvovik.admin.goal.amount", x + 106, fy);
        EditBox amount = editBox(x, fy, 44, gAmount, 7, "alvovik.admin.goal.amount",
                v -> gAmount = v);
        amount.setFilter(s -> s.chars().allMatch(Character::isDigit));
        x = labelled("alvovik.admin.goal.days", x + 50, fy);
        EditBox days = editBox(x, fy, 26, gDays, 3, "alvovik.admin.goal.days", v -> gDays = v);
        days.setFilter(s -> s.chars().allMatch(Character::isDigit));

        // Reward row: coins, renown and whether an item is included.
        fy += 20;
        x = labelled("alvovik.admin.goal.coins", left + 10, fy);
        EditBox coins = editBox(x, fy, 50, gCoins, 8, "alvovik.admin.goal.coins", v -> gCoins = v);
        coins.setFilter(s -> s.chars().allMatch(Character::isDigit));
        x = labelled("alvovik.admin.goal.renown", x + 56, fy);
        EditBox renown = editBox(x, fy, 34, gRenown, 6, "alvovik.admin.goal.renown", v -> gRenown = v);
        renown.setFilter(s -> s.chars().allMatch(Character::isDigit));

        // The renown box is 34 wide at x, so +40 leaves a 6-pixel gap.
        x += 40;
        int itemW = 80;
        button(Component.translatable("alvovik.admin.goal.item", onOff(gItem)), x, fy, itemW, 16, b -> {
            gItem = !gItem;
            rebuildWidgets();
        });

        // The start button takes whatever width remains on the row.
        button(Component.translatable("alvovik.admin.goal.start"), x + itemW + 4, fy, right - (x + itemW + 4), 16,
                b -> submitGoal());
    }

    private void submitGoal() {
        CompoundTag args = new CompoundTag();
        args.putString("goalType", goalType().id);
        args.putString("target", gTarget.trim());
        args.putString("title", gTitle.trim());
        // Unparsable amount and days fall back to 100 and 7, both floored at 1; coins and renown
        // fall back to 0 and are floored at 0.
        args.putInt("amount", Math.max(1, parseInt(gAmount, 100)));
        args.putInt("days", Math.max(1, parseInt(gDays, 7)));
        args.putLong("coins", Math.max(0, parseInt(gCoins, 0)));
        args.putInt("renown", Math.max(0, parseInt(gRenown, 0)));
        args.putBoolean("withItem", gItem);
        send(ServerActions.ADMIN_GOAL_START, args);
    }

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        // Row highlights repeat the exact paging loop of the matching init method, so they line up
        // with its widgets.
        if (tab == 1) {
            List<EntryRow> rows = lists.getOrDefault(listType(), List.of());
            int per = listPerPage();
            int y = top + 74;
            for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
                Ui.row(g, left + 8, y - 1, panelW - 16, ROW - 1,
                        Ui.inside(mouseX, mouseY, left + 8, y - 1, panelW - 16, ROW - 1));
                y += ROW;
            }
        } else if (tab == TAB_REWARDS) {
            RewardTier t = rewardTiers.get(rewardTier());
            int count = t == null ? 0 : t.items().size();
            int per = rewardsPerPage();
            int y = top + REWARD_LIST_Y;
            for (int i = page * per; i < Math.min(count, (page + 1) * per); i++) {
                Ui.row(g, left + 8, y - 1, panelW - 16, ROW - 1,
                        Ui.inside(mouseX, mouseY, left + 8, y - 1, panelW - 16, ROW - 1));
                y += ROW;
            }
        } else if (tab == TAB_COMMUNITY) {
            int y = goalsTop();
            for (int i = 0; i < Math.min(goals.size(), goalsShown()); i++) {
                // Goal rows are 26 high on a 30-pixel pitch; the bar draws the goal's fraction,
                // green once completed.
                Ui.row(g, left + 8, y, panelW - 16, 26, false);
                ClientData.Goal goal = goals.get(i);
                Ui.bar(g, left + 12, y + 16, 110, 4, goal.fraction(),
                        goal.completed() ? Ui.GREEN : Ui.GOLD);
                y += 30;
            }
        }
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        Ui.text(g, font, title, left + 8, top + 8, Ui.GOLD);
        Ui.rightText(g, font, Component.translatable("alvovik.admin.ops_only"),
                left + panelW - 8, top + 8, Ui.DIM);
        // Each tab's own files decide whether it can change anything - say so when they cannot.
        String brokenFile = tab == TAB_REWARDS
                ? (rewardsEditable ? null : "rewards.json")
                : tab == TAB_COMMUNITY
                ? (goalsEditable ? null : "community_goals.json")
                : (editable ? null : "quest_pools.json");
        if (brokenFile != null) {
            Ui.text(g, font, Component.translatable("alvovik.admin.not_editable", brokenFile),
                    left + 8, top + 19, panelW - 16, Ui.RED);
        }
        // Labels queued by labelled during init.
        for (Label label : labels) {
            Ui.text(g, font, label.text(), label.x(), label.y(), Ui.SUB);
        }
        switch (tab) {
            case 0 -> drawTypes(g);
            case 1 -> drawLists(g, mouseX, mouseY);
            case 2 -> drawForm(g);
            case TAB_REWARDS -> drawRewards(g, mouseX, mouseY);
            default -> drawCommunity(g, mouseX, mouseY);
        }
    }

    private void drawRewards(GuiGraphics g, int mouseX, int mouseY) {
        int tw = tierButtonW();
        // A gold underline below the button of the shown tier.
        int tx = left + 10 + rewardTier().ordinal() * (tw + 4);
        g.fill(tx + 2, top + 68, tx + tw - 2, top + 70, Ui.GOLD);

        RewardTier t = rewardTiers.get(rewardTier());
        if (t == null) {
            return;
        }
        List<RewardItem> items = t.items();
        int headY = top + REWARD_LIST_Y - 10;
        // "Count" is centred across the min and max columns, whose right end is rewardMaxX +
        // SHARE_W.
        g.drawCenteredString(font, Component.translatable("alvovik.admin.reward.count"),
                (rewardMinX() + rewardMaxX() + SHARE_W) / 2, headY, Ui.DIM);
        g.drawCenteredString(font, Component.translatable("alvovik.admin.field.weight"),
                rewardWeightX() + WEIGHT_W / 2, headY, Ui.DIM);
        int per = rewardsPerPage();
        int y = top + REWARD_LIST_Y;
        // Items without a stack add nothing to the total, so valid items' shares add up to about
        // 100% among themselves.
        double total = items.stream().filter(it -> !it.stack().isEmpty())
                .mapToDouble(RewardItem::weight).sum();
        RewardItem hovered = null;
        for (int i = page * per; i < Math.min(items.size(), (page + 1) * per); i++) {
            RewardItem item = items.get(i);
            boolean valid = !item.stack().isEmpty();
            if (valid) {
                g.renderItem(item.stack(), left + 11, y - 2);
            }
            // The name is cut off before the min column.
            MutableComponent name = valid ? ItemSpecs.displayName(item.stack()).copy() : Component.literal(item.item());
            // A purple star marks items with an enchant value.
            if (item.enchant() > 0) {
                name.append(Component.literal(" ✦").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // The name is clipped to the space between the icon and the min column.
            Ui.text(g, font, name, left + 31, y + 3, rewardMinX() - 6 - (left + 31), valid ? Ui.TEXT : Ui.RED);
            Ui.text(g, font, Component.literal("-"), rewardMinX() + SHARE_W + 2, y + 3, Ui.SUB);
            Ui.rightText(g, font, Component.literal(share(valid, item.weight(), total)),
                    rewardRight() - 18, y + 3, Ui.DIM);
            // Hovering works only over the icon and name, not the boxes to the right.
            if (Ui.inside(mouseX, mouseY, left + 8, y - 1, rewardMinX() - 4 - (left + 8), ROW - 1)) {
                hovered = item;
            }
            y += ROW;
        }
        drawPageNumber(g, items.size(), per);
        if (items.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("alvovik.admin.list_empty"),
                    left + panelW / 2, top + REWARD_LIST_Y + 20, Ui.DIM);
        }
        // The tooltip shows the item's own tooltip, or a red invalid line, then the enchant value
        // and the raw item id.
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            if (!hovered.stack().isEmpty()) {
                tip.addAll(getTooltipFromItem(minecraft, hovered.stack()));
            } else {
                tip.add(Component.translatable("alvovik.admin.invalid").withStyle(ChatFormatting.RED));
            }
            if (hovered.enchant() > 0) {
                tip.add(Component.translatable("alvovik.admin.reward.enchant", hovered.enchant())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            tip.add(Component.literal(hovered.item()).withStyle(ChatFormatting.DARK_GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    private void drawCommunity(GuiGraphics g, int mouseX, int mouseY) {
        // The chosen goal kind's name sits between the arrows on the first form row.
        g.drawCenteredString(font, Component.translatable(goalType().langKey()),
                goalTypeLabelX, goalFormTop() + 4, Ui.GOLD);

        int y = goalsTop();
        if (goals.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("alvovik.goal.none"), left + panelW / 2, y + 10, Ui.DIM);
        }
        ClientData.Goal hovered = null;
        int shown = Math.min(goals.size(), goalsShown());
        for (int i = 0; i < shown; i++) {
            ClientData.Goal goal = goals.get(i);
            Component state = goal.completed() ? Component.translatable("alvovik.goal.done").withStyle(ChatFormatting.GREEN)
                    : Component.literal("⌛ " + Ui.longDuration(goal.secondsLeft()));
            // The row is fixed height, so the objective shares it with the timer - truncate it
            // to the space the timer leaves rather than letting the two overlap.
            int stateRight = left + panelW - 32;
            MutableComponent head = goal.title().copy().withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(goal.objective().copy().withStyle(ChatFormatting.WHITE));
            // The headline's width is whatever space the state text leaves, so the two never
            // overlap.
            Ui.text(g, font, head, left + 12, y + 4, stateRight - font.width(state) - 6 - (left + 12), Ui.TEXT);
            Ui.rightText(g, font, state, stateRight, y + 4, Ui.SUB);
            // Progress, target and helper count on the second line, next to the progress bar.
            Component numbers = Component.literal(goal.progress() + "/" + goal.amount() + "  •  ")
                    .append(Component.translatable("alvovik.goal.helpers", goal.helpers()));
            Ui.text(g, font, numbers, left + 128, y + 14, stateRight - (left + 128), Ui.SUB);
            // The hover area stops 32 pixels short of the right edge, clear of the end button.
            if (Ui.inside(mouseX, mouseY, left + 8, y, panelW - 40, 26)) {
                hovered = goal;
            }
            y += 30;
        }
        // Goals that don't fit above the form are counted here instead of drawn.
        if (goals.size() > shown) {
            Ui.rightText(g, font, Component.literal("+" + (goals.size() - shown)),
                    left + panelW - 12, goalFormTop() - 12, Ui.DIM);
        }
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(hovered.title().copy().withStyle(ChatFormatting.GOLD));
            tip.add(hovered.objective().copy().withStyle(ChatFormatting.WHITE));
            tip.addAll(Ui.rewardLines(hovered.reward()));
            // Each listed helper adds a line with their name and count.
            for (ClientData.Helper h : hovered.top()) {
                tip.add(Component.literal(h.name() + " " + h.count()).withStyle(ChatFormatting.GRAY));
            }
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    private void drawTypes(GuiGraphics g) {
        int colW = (panelW - 20) / 2;
        // Disabled types don't count toward the total, so shares are among enabled types only.
        double total = types.stream().filter(t -> !t.disabled()).mapToDouble(TypeRow::weight).sum();
        for (int i = 0; i < types.size(); i++) {
            TypeRow r = types.get(i);
            int x = left + 10 + (i % 2) * colW;
            int y = top + 54 + (i / 2) * 18;
            Component name = Component.translatable("alvovik.quest." + r.type().id);
            // The name is clipped to colW - 76 pixels, clearing the weight box and the share.
            Ui.text(g, font, name, x + 17, y + 4, colW - 17 - 4 - SHARE_W - 3 - WEIGHT_W - 4,
                    r.disabled() ? Ui.DIM : Ui.TEXT);
            // Right-aligned at the column's edge, beside the weight box.
            Ui.rightText(g, font, Component.literal(share(!r.disabled(), r.weight(), total)),
                    x + colW - 4, y + 4, Ui.DIM);
        }
    }

    private void drawLists(GuiGraphics g, int mouseX, int mouseY) {
        QuestType type = listType();
        List<EntryRow> rows = lists.getOrDefault(type, List.of());
        // off counts disabled entries for the header's totals line.
        long off = rows.stream().filter(r -> !r.enabled()).count();
        // x = left + 111 is centred between the arrows, which span left + 10 to left + 212.
        g.drawCenteredString(font, Component.translatable("alvovik.quest." + type.id), left + 111, top + 56, Ui.GOLD);
        Ui.rightText(g, font, Component.translatable("alvovik.admin.list_count", rows.size(), off),
                left + panelW - 10, top + 56, Ui.SUB);

        int per = listPerPage();
        int y = top + 74;
        EntryRow hovered = null;
        // Only enabled and valid entries count toward the share total.
        double total = rows.stream().filter(r -> r.enabled() && r.valid())
                .mapToDouble(EntryRow::weight).sum();
        for (int i = page * per; i < Math.min(rows.size(), (page + 1) * per); i++) {
            EntryRow r = rows.get(i);
            // Invalid wins over disabled: an invalid entry is red even when it is off.
            int color = !r.valid() ? Ui.RED : r.enabled() ? Ui.TEXT : Ui.DIM;
            MutableComponent name = r.display().copy();
            if (r.custom()) {
                name.append(Component.literal(" ✎").withStyle(ChatFormatting.AQUA));
            }
            // Unlike trimNumber, fractions keep both decimals here: 1.5 shows as "1.50".
            String coins = r.coins() == Math.floor(r.coins()) ? String.valueOf((long) r.coins())
                    : String.format(Locale.ROOT, "%.2f", r.coins());
            Component details = singleAmount(type)
                    ? Component.translatable("alvovik.coins", coins)
                    : Component.literal(r.min() + "-" + r.max() + " × ").append(Component.translatable("alvovik.coins", coins));
            // The name fills the space the details leave; the details end just before the weight box.
            int right = listRight(r);
            // The details end 6 pixels before the weight box, which sits left of the share column.
            int detailsRight = right - SHARE_W - 3 - WEIGHT_W - 6;
            Ui.text(g, font, name, left + 28, y + 3, detailsRight - font.width(details) - 6 - (left + 28), color);
            Ui.rightText(g, font, details, detailsRight, y + 3, r.enabled() ? Ui.SUB : Ui.DIM);
            Ui.rightText(g, font, Component.literal(share(r.enabled() && r.valid(), r.weight(), total)),
                    right, y + 3, Ui.DIM);
            // Hovering works only over the name and details, not the weight box or share.
            if (Ui.inside(mouseX, mouseY, left + 26, y - 1, detailsRight - (left + 26), ROW - 1)) {
                hovered = r;
            }
            y += ROW;
        }
        drawPageNumber(g, rows.size(), per);
        if (rows.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("alvovik.admin.list_empty"),
                    left + panelW / 2, top + 100, Ui.DIM);
        }
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(hovered.display().copy().withStyle(ChatFormatting.WHITE));
            tip.add(Component.literal(hovered.target()).withStyle(ChatFormatting.GRAY));
            // Rank 0 needs no rank line in the tooltip.
            if (hovered.minRank() > 0) {
                tip.add(Component.translatable("alvovik.admin.rank", Ranks.name(hovered.minRank()))
                        .withStyle(ChatFormatting.GRAY));
            }
            if (!hovered.valid()) {
                tip.add(Component.translatable("alvovik.admin.invalid").withStyle(ChatFormatting.RED));
            }
            if (!hovered.enabled()) {
                tip.add(Component.translatable("alvovik.admin.disabled").withStyle(ChatFormatting.RED));
            }
            if (hovered.custom()) {
                tip.add(Component.translatable("alvovik.admin.custom").withStyle(ChatFormatting.AQUA));
            }
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    private void drawForm(GuiGraphics g) {
        QuestType type = formType();
        // Label positions match the fields initForm placed, including titleLabelX, coinsLabelX and
        // weightLabelX.
        Ui.text(g, font, Component.translatable("alvovik.admin.field.type"), left + 10, top + 58, Ui.SUB);
        g.drawCenteredString(font, Component.translatable("alvovik.quest." + type.id), typeLabelX, top + 58, Ui.GOLD);
        Ui.text(g, font, Component.translatable("alvovik.admin.field.target"), left + 10, top + 78, Ui.SUB);
        Ui.text(g, font, Component.translatable("alvovik.admin.field.name"), left + 10, top + 98, Ui.SUB);
        Ui.text(g, font, Component.translatable("alvovik.admin.field.title"), titleLabelX, top + 98, Ui.SUB);
        Ui.text(g, font, Component.translatable("alvovik.admin.field.amount"), left + 10, top + 118, Ui.SUB);
        // The dash sits between the 30-wide min box at fieldX and the max box at fieldX + 42.
        Ui.text(g, font, Component.literal("-"), fieldX + 34, top + 118, Ui.SUB);
        // The coins label is clipped to 56 pixels, since its box starts 58 pixels after it.
        Ui.text(g, font, Component.translatable("alvovik.admin.field.coins"), coinsLabelX, top + 118, 56, Ui.SUB);
        Ui.text(g, font, Component.translatable("alvovik.admin.field.weight"), weightLabelX, top + 118, 36, Ui.SUB);
    }
}
