/*
 * Client editor for reward graphs. It turns each server snapshot into local lists of graphs,
 * players, run logs and per-node stats, plus one editable Graph, then rebuilds its widgets for the
 * current tab. Canvas gestures, property widgets, the palette and shortcuts change that Graph in
 * place, then set dirty and revalidate. upload later sends the Graph to the server as JSON split
 * into chunks. The widget list is rebuilt from scratch after most state changes. Input is handled
 * in layers: an open dropdown, then the palette, then the modal detail popup, then widgets, and
 * only then the canvas.
 */
package com.alvovik.client.screen;

import com.google.gson.JsonParser;
import com.alvovik.graph.Caps;
import com.alvovik.graph.Graph;
import com.alvovik.graph.GraphNode;
import com.alvovik.graph.GraphValidator;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.NodeTypes;
import com.alvovik.graph.Problem;
import com.alvovik.graph.Prop;
import com.alvovik.graph.PropKind;
import com.alvovik.graph.RunLog;
import com.alvovik.graph.Wire;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.Tags;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import org.lwjgl.glfw.GLFW;

/**
 * Visual editor for reward workflows:
 *
 * - a node canvas (drag nodes, drag from a port to connect, right-click for the palette),
 * - a properties panel for the selected node,
 * - a Players tab (fork a graph just for one player, or turn a default graph off for them),
 * - a Log tab with the run history.
 *
 * All actions go to the server.
 */
public class GraphEditorScreen extends AlvovikScreen {

    /**
     * Values for the tab field. The switches in init and drawForeground send any value other than
     * PLAYERS or LOG to the editor branch.
     */
    private static final int TAB_EDITOR = 0, TAB_PLAYERS = 1, TAB_LOG = 2;

    /**
     * Graph list column width. listW picks this full width, or the narrow one when the panel is
     * under 560 pixels wide.
     */
    private static final int LIST_W_FULL = 118;
    private static final int LIST_W_NARROW = 92;
    /**
     * Side properties panel width. sideW returns 0 below a 600-pixel panel, and canvasW subtracts
     * sideW, so the canvas takes that space when the panel is hidden.
     */
    private static final int PANEL_W_FULL = 176;
    /**
     * Strips kept free above and below the canvas. canvasH is panelH minus both strips minus a
     * 4-pixel margin.
     */
    private static final int TOP_H = 26;
    private static final int BOTTOM_H = 24;
    // Nodes are drawn in canvas units; zoom scales the whole canvas.
    private static final int NODE_W = 132;
    /**
     * Node header height and summary/port row height, in canvas units. nodeHeight, inY and outY
     * all build on them, so changing one moves the ports together with the node box.
     */
    private static final int HEADER = 13;
    private static final int ROW_H = 10;
    /**
     * At most three property values are summarised on a node body. This also caps how many rows
     * the summary adds to nodeHeight.
     */
    private static final int SUMMARY_LINES = 3;

    // Detail popup layout.
    private static final int DETAIL_HEAD = 34;
    /**
     * The detail popup gives each property a 22-pixel row under a 34-pixel header. Labels take the
     * left 124 pixels, and numeric inputs are capped at 64 wide so a range hint fits after them.
     */
    private static final int DETAIL_ROW = 22;
    private static final int DETAIL_LABEL_W = 124;
    private static final int DETAIL_NUMBER_W = 64;
    // Dropdown overlay (choice-props).
    private static final int DROP_ROWS = 10;
    /**
     * The dropdown overlay shows at most DROP_ROWS options, each 13 pixels high. The mouse wheel
     * scrolls through the rest.
     */
    private static final int DROP_ROW_H = 13;

    /**
     * ARGB colours handed straight to fill and drawString calls. The top byte is alpha.
     */
    private static final int BOX_TEXT = 0xFFF2EBDD;
    private static final int ERROR = 0xFFFF4040;
    private static final int WARNING = 0xFFFFD040;
    private static final int CANVAS_BG = 0xFF100D0B;
    private static final int GRID = 0xFF1C1814;
    private static final int NODE_BG = 0xF0241E18;

    private CompoundTag data; // last received snapshot

    /**
     * Capabilities from the snapshot, passed to GraphValidator.
     */
    private Caps caps = Caps.DEFAULT;
    /**
     * Global on/off flag, shown on the "all" toggle button.
     */
    private boolean graphsOn;
    /**
     * Upload chunk length in characters. read never sets it below 1000.
     */
    private int chunk = 8000;

    /**
     * One row of the left graph list, rebuilt from each snapshot. The isDefault and enabled flags
     * drive the toggle and default buttons.
     */
    private record GraphEntry(String id, String name, boolean enabled, boolean isDefault, int errors, int warnings) {
    }

    private final List<GraphEntry> graphs = new ArrayList<>();

    /**
     * Per-player overrides. replace maps a graph id to the id of that player's copy. disable holds
     * graph ids turned off for the player. add holds extra graph ids. playerStatus checks them in
     * that order.
     */
    private record PlayerEntry(UUID uuid, String name, boolean online, boolean linked, boolean valid, String login,
                               boolean live,
                               Map<String, String> replace, Set<String> disable, Set<String> add, int runs) {
    }

    private final List<PlayerEntry> players = new ArrayList<>();
    /**
     * Global run log for the Log tab, replaced on every snapshot.
     */
    private final List<RunLog.Entry> log = new ArrayList<>();
    /**
     * Run statistics keyed by node id. They feed the failure badge, the node tooltip, the side
     * panel and the popup footer.
     */
    private final Map<String, Stats> stats = new HashMap<>();

    /**
     * Run and failure counts for one node, plus the last error text, which may be empty.
     */
    private record Stats(int runs, int fails, String error) {
    }

    // Run history for one opened player, shown in place of the player list.
    @Nullable
    private UUID runsPlayer;
    /**
     * Display name and run list for the player whose history is open. Only meaningful while
     * runsPlayer is not null.
     */
    private String runsName = "";
    private final List<RunLog.Entry> runs = new ArrayList<>();

    // Editor state.
    @Nullable
    private Graph graph;
    /**
     * True when the local Graph has edits not yet uploaded. read keeps the local Graph while this
     * is set and the snapshot names the same graph.
     */
    private boolean dirty;
    /**
     * Last validation result. Problems tied to a node are also grouped by node id in nodeProblems.
     */
    private List<Problem> problems = List.of();
    private final Map<String, List<Problem>> nodeProblems = new HashMap<>();
    @Nullable
    private String selected;
    /**
     * Current tab index. listScroll and propScroll are row offsets that are clamped each time
     * widgets are rebuilt.
     */
    private int tab = TAB_EDITOR;
    private int listScroll;
    private int propScroll;

    // Canvas camera: the point under the mouse stays fixed while zooming.
    private double camX = -20, camY = -20, zoom = 1.0;
    // Drag state.
    @Nullable
    private GraphNode dragNode;
    /**
     * Offset from the node's corner to the grab point, in canvas units, so a dragged node does not
     * jump to the cursor.
     */
    private double dragDX, dragDY;
    private boolean panning;
    @Nullable
    private GraphNode wireFrom;
    @Nullable
    private String wirePort;
    /**
     * End point of the wire being dragged, in canvas units. It is updated while dragging a wire.
     */
    private double mouseCX, mouseCY; // cursor in canvas coordinates

    // Add-node palette (right-click menu on empty canvas).
    private boolean paletteOpen;
    /**
     * paletteX/Y is the palette's screen position. paletteCX/CY is the canvas point where a node
     * picked from it will be placed.
     */
    private int paletteX, paletteY;
    private double paletteCX, paletteCY;
    private int paletteCat;
    private int paletteScroll;

    // Properties detail popup (open node settings in a bigger window).
    private boolean detailOpen;
    /**
     * First property row shown in the detail popup.
     */
    private int detailScroll;

    // Open dropdown for choice-props (click-opened overlay list).
    @Nullable
    private GraphNode dropNode;
    @Nullable
    private Prop dropProp;
    /**
     * Screen geometry of the open dropdown, plus the index of the first visible option.
     */
    private int dropX, dropY, dropW, dropScroll;

    // Double-click detection (plain click selects, double click opens the popup).
    @Nullable
    private String lastClickId;
    /**
     * Time of the last node click, in milliseconds from System.currentTimeMillis. Compared against
     * 300 ms to detect a double click.
     */
    private long lastClickAt;

    // Pending confirmations: arm one click, confirm with the second.
    @Nullable
    private String pendingSwitch;
    /**
     * Graph id armed for deletion. A second click on Delete while it matches the open graph sends
     * the delete.
     */
    @Nullable
    private String pendingDelete;
    /**
     * Esc warns once with unsaved changes - the second press really closes.
     */
    private boolean escapeWarned;

    // Test-trigger inputs.
    private String sampleAmount = "100";
    /**
     * Values for the sample event sent with test and dry runs. sampleFields falls back to a fixed
     * user name when sampleUser is blank.
     */
    private String sampleUser = "TestViewer";
    private String sampleMessage = "!treasure";
    private String newName = "";

    /**
     * The first read passes first=true, so the snapshot's graph is always loaded whatever the
     * editor state is.
     */
    public GraphEditorScreen(CompoundTag data) {
        super(Component.translatable("alvovik.graph.editor.title"), BlockPos.ZERO, 4000, 4000);
        read(data, true);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_GRAPHS;
    }

    @Override
    public void onScreenData(CompoundTag data) {
        // Snapshot pushed while the screen is open. first=false keeps unsaved edits to the same
        // graph. Widgets are rebuilt because labels, lists and enabled states depend on the new
        // data.
        read(data, false);
        rebuildWidgets();
    }

    /**
     * Every list is cleared and refilled, so entries the server dropped disappear. Each list
     * element is cast to CompoundTag. A player entry without a readable uuid makes orElseThrow
     * throw.
     */
    private void read(CompoundTag t, boolean first) {
        this.data = t;
        this.caps = Caps.load(Tags.compound(t, "caps"));
        this.graphsOn = Tags.bool(t, "enabled", false);
        // A missing chunk value reads as 0 and becomes 1000 through the floor.
        this.chunk = Math.max(1000, Tags.integer(t, "chunk", 0));

        graphs.clear();
        for (Tag e : Tags.list(t, "graphs")) {
            CompoundTag c = (CompoundTag) e;
            graphs.add(new GraphEntry(Tags.str(c, "id", ""), Tags.str(c, "name", ""),
                    Tags.bool(c, "enabled", false), Tags.bool(c, "default", false),
                    Tags.integer(c, "errors", 0), Tags.integer(c, "warnings", 0)));
        }
        players.clear();
        for (Tag e : Tags.list(t, "players")) {
            CompoundTag c = (CompoundTag) e;
            Map<String, String> replace = new HashMap<>();
            CompoundTag r = Tags.compound(c, "replace");
            for (String k : r.getAllKeys()) replace.put(k, Tags.str(r, k, ""));
            Set<String> disable = new HashSet<>();
            // List entries that are not string tags are stored as an empty id instead of being
            // skipped.
            for (Tag d : Tags.list(c, "disable")) disable.add(d instanceof StringTag st ? st.getAsString() : "");
            Set<String> add = new HashSet<>();
            for (Tag d : Tags.list(c, "add")) add.add(d instanceof StringTag st ? st.getAsString() : "");
            players.add(new PlayerEntry(Tags.read(c, "uuid", UUIDUtil.CODEC).orElseThrow(),
                    Tags.str(c, "name", ""),
                    Tags.bool(c, "online", false), Tags.bool(c, "linked", false),
                    Tags.bool(c, "valid", false), Tags.str(c, "login", ""), Tags.bool(c, "live", false),
                    replace, disable, add, Tags.integer(c, "runs", 0)));
        }

        log.clear();
        for (Tag e : Tags.list(t, "log")) log.add(RunLog.Entry.load((CompoundTag) e));

        this.runs.clear();
        // Stays null when the snapshot has no runsPlayer. That returns the Players tab to the
        // player list.
        this.runsPlayer = Tags.read(t, "runsPlayer", UUIDUtil.CODEC).isPresent()
                ? Tags.read(t, "runsPlayer", UUIDUtil.CODEC).orElseThrow() : null;
        this.runsName = Tags.str(t, "runsName", "");
        for (Tag e : Tags.list(t, "runs")) runs.add(RunLog.Entry.load((CompoundTag) e));

        stats.clear();
        for (Tag e : Tags.list(t, "stats")) {
            CompoundTag c = (CompoundTag) e;
            stats.put(Tags.str(c, "node", ""),
                    new Stats(Tags.integer(c, "runs", 0), Tags.integer(c, "fails", 0), Tags.str(c, "error", "")));
        }

        // Id of the graph the server has selected. It is empty when the snapshot names none.
        String id = Tags.str(t, "selected", "");

        // Keep unsaved edits: a refresh of the same graph must not delete them.
        boolean sameGraph = graph != null && graph.id.equals(id);
        // The local graph is replaced on first load, when there are no unsaved edits, or when
        // another graph was selected. Example: dirty edits to graph "a" and a snapshot for "a"
        // skip this whole block, so only the lists and stats refresh.
        if (first || !dirty || !sameGraph) {
            // Switching graphs clears the selection and re-centres the camera. A refresh of the
            // same graph keeps both, and zoom is kept in either case.
            if (!sameGraph) {
                selected = null;
                camX = -20;
                camY = -20;
            }
            this.graph = null;
            this.dirty = false;
            // Without a json key the graph stays null and the canvas shows the "no graph" message.
            if (t.contains("json")) {
                try {
                    graph = Graph.fromJson(id, JsonParser
                            .parseString(Tags.str(t, "json", "")).getAsJsonObject());
                    // The id from the snapshot is set on the parsed graph as well.
                    graph.id = id;
                } catch (RuntimeException ignored) {
                    graph = null; // broken json: show nothing instead of crashing
                }
            }
            // A selection that points at a node the reloaded graph no longer has is dropped.
            if (graph != null && selected != null && graph.node(selected) == null) selected = null;
            revalidate();
        }
    }

    /**
     * Rebuilds problems and nodeProblems from the current graph. The registry access is null when
     * no level is loaded. Problems with a null node go only into the problems list, which
     * drawPanel shows when no node is selected.
     */
    private void revalidate() {
        nodeProblems.clear();
        if (graph == null) {
            problems = List.of();
            return;
        }
        // graph.changed() is called before every validation pass.
        graph.changed();
        problems = GraphValidator.validate(graph,
                minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null, caps);
        for (Problem p : problems) {
            if (p.node() != null)
                nodeProblems.computeIfAbsent(p.node(), k -> new ArrayList<>()).add(p);
        }
    }

    /**
     * Common tail for edits. Resetting escapeWarned means an edit made after the first Esc warning
     * needs a fresh warning before the screen closes.
     */
    private void changed() {
        dirty = true;
        escapeWarned = false;
        revalidate(); // live feedback while typing
    }

    @Nullable
    private GraphNode selectedNode() {
        // Null when there is no graph, no selection, or the selected id is missing from the graph.
        return graph == null || selected == null ? null : graph.node(selected);
    }

    @Nullable
    private GraphEntry entry(String id) {
        // Linear search of the snapshot list. Null for a graph the list doesn't contain.
        for (GraphEntry e : graphs) if (e.id.equals(id)) return e;
        return null;
    }

    // ---- Layout ---------------------------------------------------------

    private CompoundTag graphArg(String id) {
        // Base argument for graph actions. Callers add more keys to the returned tag.
        CompoundTag a = new CompoundTag();
        a.putString("graph", id);
        return a;
    }

    private int listW() {
        return panelW < 560 ? LIST_W_NARROW : LIST_W_FULL;
    }

    private int sideW() {
        return panelW < 600 ? 0 : PANEL_W_FULL; // hide the properties panel when narrow
    }

    private int canvasX() {
        // Canvas starts 8 pixels right of the graph list. canvasW subtracts 16 for the gaps on
        // both sides.
        return left + listW() + 8;
    }

    private int canvasY() {
        return top + TOP_H;
    }

    private int canvasW() {
        return panelW - listW() - sideW() - 16;
    }

    private int canvasH() {
        return panelH - TOP_H - BOTTOM_H - 4;
    }

    private boolean inCanvas(double mx, double my) {
        // Hit test against the visible canvas rectangle in screen pixels.
        return Ui.inside((int) mx, (int) my, canvasX(), canvasY(), canvasW(), canvasH());
    }

    /**
     * toCanvas and toScreen are inverses. Example: canvasX 200, zoom 2, camX 10, mouse at 300:
     * (300-200)/2+10 = 60, and toScreenX(60) = 200+(60-10)*2 = 300.
     */
    private double toCanvasX(double mx) {
        return (mx - canvasX()) / zoom + camX;
    }

    private double toCanvasY(double my) {
        return (my - canvasY()) / zoom + camY;
    }

    private double toScreenX(double cx) {
        return canvasX() + (cx - camX) * zoom;
    }

    private double toScreenY(double cy) {
        return canvasY() + (cy - camY) * zoom;
    }

    /**
     * Nodes of an unknown type have no output ports.
     */
    private static List<String> outputs(GraphNode n) {
        NodeType t = n.nodeType();
        return t == null ? List.of() : t.outputs(n);
    }

    /**
     * Body height is the larger of the port count and the summary count, at least one row.
     * Example: 2 outputs and 5 props give summary min(3,5)=3, max(1,max(2,3))=3 rows, so 13+4+30+2
     * = 49.
     */
    private static int nodeHeight(GraphNode n) {
        NodeType t = n.nodeType();
        int summary = t == null ? 1 : Math.min(SUMMARY_LINES, t.props.size());
        return HEADER + 4 + Math.max(1, Math.max(outputs(n).size(), summary)) * ROW_H + 2;
    }

    /**
     * The input dot sits on the node's left edge, 8 units below the header.
     */
    private static double inX(GraphNode n) {
        return n.x;
    }

    private static double inY(GraphNode n) {
        return n.y + HEADER + 8;
    }

    /**
     * Output dots sit on the right edge, one per row. Example: port 1 is at y + 13+4+10+4 = y+31.
     * Dots share rows with the summary lines.
     */
    private static double outX(GraphNode n) {
        return n.x + NODE_W;
    }

    private static double outY(GraphNode n, int i) {
        return n.y + HEADER + 4 + i * ROW_H + 4;
    }

    // ---- Widgets --------------------------------------------------------

    @Override
    protected void init() {
        // Called on every rebuildWidgets. The base init runs first, then one widget set is built
        // for the current layer or tab.
        super.init();
        // The detail popup takes over the whole screen - rebuild its own widget set
        // (Done + one widget per property) and stop.
        if (tab == TAB_EDITOR && detailOpen && selectedNode() != null && selectedNode().nodeType() != null) {
            initDetail();
            return;
        }
        detailOpen = false;

        int x = left + 8;
        // Three tab buttons, 64 pixels apart.
        String[] tabs = {"alvovik.graph.editor.tab.editor", "alvovik.graph.editor.tab.players", "alvovik.graph.editor.tab.log"};
        for (int i = 0; i < tabs.length; i++) {
            int idx = i;
            // Changing tab resets paging and closes the palette, popup and dropdown before the
            // rebuild.
            tab(Component.translatable(tabs[i]), x + i * 64, top + 6, 60, 16, tab == idx, b -> {
                tab = idx;
                page = 0;
                paletteOpen = false;
                detailOpen = false;
                dropProp = null;
                rebuildWidgets();
            });
        }
        // The label shows the current global state. The action carries the open graph's id when
        // one is loaded.
        MutableComponent all = Component.translatable("alvovik.graph.editor.all").append(": ").append(onOff(graphsOn));
        button(all, Component.translatable("alvovik.graph.editor.all_hover"),
                left + panelW - 8 - 110, top + 6, 110, 16, b -> send(ServerActions.GRAPH_ALL_TOGGLE,
                        graph == null ? new CompoundTag() : graphArg(graph.id)));

        initGraphList();
        switch (tab) {
            case TAB_PLAYERS -> initPlayers();
            case TAB_LOG -> initLog();
            default -> initEditor();
        }
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "alvovik.admin.on" : "alvovik.admin.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Graph list rows fit above a 112-pixel block of buttons. Example: panelH 300 gives
     * (300-26-112)/14 = 11 rows.
     */
    private int listRows() {
        return Math.max(1, (panelH - TOP_H - 112) / 14);
    }

    private void initGraphList() {
        int x = left + 6;
        int y = top + TOP_H + 12;
        int rows = listRows();
        // Clamps the scroll so the last page is full. This also bounds mouseScrolled, which only
        // limits the scroll at 0.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, graphs.size() - rows)));
        for (int i = 0; i < rows && listScroll + i < graphs.size(); i++) {
            GraphEntry e = graphs.get(listScroll + i);
            boolean current = graph != null && graph.id.equals(e.id);
            MutableComponent label = Component.literal((e.name.isEmpty() ? e.id : e.name))
                    .withStyle(e.enabled ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            Button b = button(label, Component.literal(e.id + (e.isDefault ? " (default)" : "")),
                    x, y + i * 14, listW() - 2, 13, btn -> select(e.id));
            // The button for the graph already open is disabled.
            b.active = !current;
        }

        // Buttons anchored 98 pixels above the panel bottom: toggle/default, delete at +18, the
        // name box at +40 and New at +58.
        int by = top + panelH - 98;
        GraphEntry cur = graph == null ? null : entry(graph.id);

        int half = (listW() - 4) / 2;
        Button toggle = button(cur != null && cur.enabled
                        ? Component.translatable("alvovik.graph.editor.turn_off")
                        : Component.translatable("alvovik.graph.editor.turn_on"),
                x, by, half, 16, b -> {
                    if (graph != null) send(ServerActions.GRAPH_TOGGLE, graphArg(graph.id));
                });
        // Toggle and default need the open graph to be in the snapshot list.
        toggle.active = cur != null;
        Button def = button(Component.translatable("alvovik.graph.editor.default").append(": ")
                        .append(onOff(cur != null && cur.isDefault)),
                Component.translatable("alvovik.graph.editor.default_hover"),
                x + half + 2, by, half, 16, b -> {
                    // cur is captured when widgets are built. The request asks for the inverse of
                    // the default flag shown on the button.
                    if (graph == null || cur == null) return;
                    CompoundTag a = graphArg(graph.id);
                    a.putBoolean("on", !cur.isDefault);
                    send(ServerActions.GRAPH_DEFAULT, a);
                });
        def.active = cur != null;

        // The delete button turns red with a confirm label while pendingDelete matches the open
        // graph.
        boolean confirming = graph != null && graph.id.equals(pendingDelete);
        Button del = button(Component.translatable(confirming
                        ? "alvovik.graph.editor.delete_confirm" : "alvovik.graph.editor.delete")
                        .withStyle(confirming ? ChatFormatting.RED : ChatFormatting.WHITE),
                x, by + 18, listW() - 2, 16, b -> {
                    if (graph == null) return;
                    // The first click arms and rebuilds to relabel the button. The armed id stays
                    // until select clears it.
                    if (!graph.id.equals(pendingDelete)) {     // armed: a second click actually deletes
                        pendingDelete = graph.id;
                        rebuildWidgets();
                        return;
                    }
                    pendingDelete = null;
                    send(ServerActions.GRAPH_DELETE, graphArg(graph.id));
                });
        del.active = graph != null;

        // Name for the next new graph. The box writes straight into newName.
        editBox(x, by + 40, listW() - 2, newName, 40, "alvovik.graph.editor.new_name", s -> newName = s);
        button(Component.translatable("alvovik.graph.editor.new"), x, by + 58, listW() - 2, 16, b -> {
            CompoundTag a = new CompoundTag();
            // A blank name is sent as "new graph", and the field is cleared for the next use.
            a.putString("name", newName.isBlank() ? "new graph" : newName);
            newName = "";
            send(ServerActions.GRAPH_NEW, a);
        });
    }

    /**
     * Switch the open graph - but keep unsaved work: the first switch with
     * changes in hand only warns, the second really switches (and discards).
     */
    private void select(String id) {
        // Example: with unsaved edits, clicking graph B stores B and warns. Clicking B again
        // passes this check and switches. Clicking C instead re-arms for C.
        if (dirty && graph != null && !id.equals(pendingSwitch)) {
            pendingSwitch = id;
            if (minecraft != null && minecraft.player != null)
                minecraft.player.displayClientMessage(Component.translatable("alvovik.graph.editor.unsaved")
                        .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        pendingSwitch = null;
        pendingDelete = null;
        // dirty is cleared before the request. The snapshot that answers it therefore replaces the
        // local graph in read.
        dirty = false;
        send(ServerActions.GRAPH_SELECT, graphArg(id));
    }

    private void initEditor() {
        if (graph != null) {
            // The name box starts after the three tab buttons (3×64 = 192) and must end before the
            // 110-pixel "all" toggle. It is skipped when fewer than 60 pixels remain.
            int nx = left + 8 + 192 + 4;
            int nw = (left + panelW - 8 - 110 - 6) - nx;
            if (nw >= 60)
                editBox(nx, top + 6, Math.min(200, nw), graph.name, 40, "alvovik.graph.editor.name", s -> {
                    if (graph != null && !s.equals(graph.name)) {
                        graph.name = s;
                        dirty = true;
                    }
                });
        }

        // Bottom bar: Save uploads with after "", Test with "test", Dry with "dry". All three need
        // a graph.
        int by = top + panelH - BOTTOM_H + 2;
        int bx = canvasX();
        button(Component.translatable("alvovik.graph.editor.save").withStyle(dirty ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                bx, by, 50, 16, b -> upload("")).active = graph != null;
        button(Component.translatable("alvovik.graph.editor.test"), Component.translatable("alvovik.graph.editor.test_hover"),
                bx + 54, by, 44, 16, b -> upload("test")).active = graph != null;
        button(Component.translatable("alvovik.graph.editor.dry"), Component.translatable("alvovik.graph.editor.dry_hover"),
                bx + 102, by, 50, 16, b -> upload("dry")).active = graph != null;
        // Test-trigger inputs share the rest of the screen.
        int sx = bx + 160;
        // Width shared by the three sample inputs, at least 40. The amount box is capped at 50,
        // and the message box takes what is left on the right.
        int sw = Math.max(40, (canvasX() + canvasW() - sx - 8) / 3);
        editBox(sx, by, Math.min(50, sw), sampleAmount, 10, "alvovik.graph.editor.sample_amount", s -> sampleAmount = s);
        editBox(sx + Math.min(50, sw) + 4, by, sw, sampleUser, 25, "alvovik.graph.editor.sample_user", s -> sampleUser = s);
        editBox(sx + Math.min(50, sw) + sw + 8, by, Math.max(40, canvasX() + canvasW() - (sx + Math.min(50, sw) + sw + 8)), sampleMessage,
                100, "alvovik.graph.editor.sample_message", s -> sampleMessage = s);

        initProperties();
    }

    private int propRows() {
        // Side panel rows are 18 pixels, with 100 pixels reserved for the header and footer text.
        return Math.max(1, (panelH - TOP_H - 100) / 18);
    }

    private void initProperties() {
        GraphNode n = selectedNode();
        // No property widgets when the panel is hidden or the node's type is unknown.
        if (n == null || sideW() == 0) return;
        NodeType t = n.nodeType();
        if (t == null) return;
        int px = left + panelW - sideW() - 4;
        int y = top + TOP_H + 30;
        int rows = propRows();
        // Keeps the scroll so the last visible row is the last property.
        propScroll = Math.max(0, Math.min(propScroll, Math.max(0, t.props.size() - rows)));
        // "Open" big editor - full view and easier editing of long values.
        button(Component.translatable("alvovik.graph.editor.open"),
                Component.translatable("alvovik.graph.editor.open_hover"),
                px + sideW() - 54, top + TOP_H + 11, 50, 14, b -> openDetail());
        // Widgets start after a 68-pixel label column. drawPanel uses the same width for the
        // labels, so both stay aligned.
        int labelW = 68;
        for (int i = propScroll; i < t.props.size() && i < propScroll + rows; i++)
            propWidget(n, t.props.get(i), px + labelW, y + (i - propScroll) * 18, sideW() - labelW - 4, 14);
    }

    /**
     * One property widget for the side panel or the detail popup: an EditBox for
     * text-kinds, a toggle for bool, a button opening the dropdown for choice.
     * Typing writes straight into the node's props.
     */
    private void propWidget(GraphNode n, Prop p, int x, int y, int w, int h) {
        // Shared by the side panel (height 14) and the popup (height 16). Each kind maps to one
        // widget that writes back into n.props.
        String value = n.prop(p.key());
        switch (p.kind()) {
            // The flip reads the stored value at click time, not the captured one. The rebuild
            // then relabels the button.
            case BOOL -> button(onOff(Boolean.parseBoolean(value)), x, y, w, h, b -> {
                n.props.put(p.key(), String.valueOf(!Boolean.parseBoolean(n.prop(p.key()))));
                changed();
                rebuildWidgets();
            });
            case CHOICE -> {
                String shown = optionLabel(value);
                // Shortens the label one character at a time until text, ellipsis and arrow fit in
                // w-8, keeping at least one character.
                if (font.width(shown + " \u25be") > w - 8) {
                    while (shown.length() > 1 && font.width(shown + "\u2026 \u25be") > w - 8)
                        shown = shown.substring(0, shown.length() - 1);
                    shown += "\u2026";
                }
                button(Component.literal(shown + " \u25be"),
                        Component.translatable("alvovik.graph.editor.dropdown_hover"),
                        x, y, w, h, b -> openDropdown(n, p, x, y, w, h));
            }
            default -> {
                // Only entity, item and effect props get a Fill button that reads the value from
                // the game.
                boolean fill = p.kind() == PropKind.ENTITY || p.kind() == PropKind.ITEM || p.kind() == PropKind.EFFECT;
                // Fill button is 36 wide in the popup and 28 in the side panel.
                int fillW = h >= 16 ? 36 : 28;
                int bw = fill ? w - fillW - 2 : w;
                EditBox box = new EditBox(font, x, y, bw, h, Component.translatable(p.langKey()));
                // Item specs and free text may be up to 512 characters. Every other text kind is
                // capped at 64.
                box.setMaxLength(p.kind() == PropKind.ITEM || p.kind() == PropKind.TEXT ? 512 : 64);
                box.setTextColor(BOX_TEXT);
                box.setValue(value);
                // Cursor at the start, so the beginning of a long value is what shows.
                box.moveCursorToStart(false);
                box.setResponder(s -> {
                    // A value equal to the stored one never marks the graph dirty.
                    if (s.equals(n.prop(p.key()))) return; // unchanged value
                    n.props.put(p.key(), s);
                    changed();
                });
                addRenderableWidget(box);
                if (fill) button(Component.translatable("alvovik.graph.editor.fill"),
                        Component.translatable("alvovik.graph.editor.fill_hover"),
                        x + bw + 2, y, fillW, h, b -> fill(n, p));
            }
        }
    }

    // ---- Properties detail popup ------------------------------------------

    /**
     * Open the big node-settings popup (the side panel's "Open" button, or double
     * click on a node). Widgets get fully rebuilt via {@link #init()}.
     */
    private void openDetail() {
        // Needs a selected node of a known type, the same condition init checks before building
        // the popup.
        if (selectedNode() == null || selectedNode().nodeType() == null) return;
        detailOpen = true;
        detailScroll = 0;
        paletteOpen = false;
        dropProp = null;
        // Drops focus so no old text box keeps keyboard input once the popup takes over.
        setFocused(null);
        rebuildWidgets();
    }

    private void closeDetail() {
        detailOpen = false;
        dropProp = null;
        setFocused(null);
        rebuildWidgets();
    }

    /**
     * The centered window: anchored to the screen center and never larger than the screen.
     */
    private int[] detailBounds() {
        // Height grows with prop count and footer lines but is capped by the screen. Example: 5
        // props, 2 footer lines, 400×300 screen: w = min(380,370) = 370, h = min(276,
        // 34+110+6+20+26 = 196) = 196, placed at (15,52).
        GraphNode n = selectedNode();
        int props = n == null || n.nodeType() == null ? 0 : n.nodeType().props.size();
        int footer = n == null ? 0 : detailFooter(n).size();
        int w = Math.min(380, width - 30);
        int h = Math.min(height - 24, DETAIL_HEAD + Math.max(1, props) * DETAIL_ROW + 6 + footer * 10 + 26);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    /**
     * Reverses the height formula to get how many prop rows fit. In the example above,
     * (196-34-6-20-26)/22 = 5. On a short screen fewer rows fit and the popup scrolls.
     */
    private int detailRows() {
        GraphNode n = selectedNode();
        int footer = n == null ? 0 : detailFooter(n).size();
        return Math.max(1, (detailBounds()[3] - DETAIL_HEAD - 6 - footer * 10 - 26) / DETAIL_ROW);
    }

    /**
     * Number kinds: a narrower value box and a range hint beside it.
     */
    private static boolean numeric(Prop p) {
        // These kinds get the narrower input box and the range text drawn after it.
        return p.kind() == PropKind.INT || p.kind() == PropKind.NUMBER || p.kind() == PropKind.AMOUNT;
    }

    /**
     * Only called from init after it has checked that the node and its type exist.
     */
    private void initDetail() {
        GraphNode n = selectedNode();
        NodeType t = n.nodeType();
        int[] b = detailBounds();
        int rows = detailRows();
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, t.props.size() - rows)));

        // Inputs start after the label column and fill the window, keeping 10 pixels of margin on
        // each side.
        int inputX = b[0] + 10 + DETAIL_LABEL_W;
        int inputW = b[2] - DETAIL_LABEL_W - 20;
        for (int i = detailScroll; i < t.props.size() && i < detailScroll + rows; i++) {
            Prop p = t.props.get(i);
            int ry = b[1] + DETAIL_HEAD + (i - detailScroll) * DETAIL_ROW;
            propWidget(n, p, inputX, ry + 3, numeric(p) ? Math.min(DETAIL_NUMBER_W, inputW) : inputW, 16);
        }
        // Done sits in the window's bottom-right corner.
        button(Component.translatable("alvovik.graph.editor.done"), b[0] + b[2] - 62, b[1] + b[3] - 22, 54, 16,
                btn -> closeDetail());
    }

    /**
     * Visual check of a single value - nothing is rewritten, only the unsuitable
     * ones are painted red. A required prop left empty counts as bad too.
     */
    private static boolean badValue(GraphNode n, Prop p) {
        // The value is trimmed first. An empty value is bad only for a required prop.
        String v = n.prop(p.key()).trim();
        if (v.isEmpty()) return p.required();
        try {
            return switch (p.kind()) {
                // Bools must be exactly lowercase "true" or "false".
                case BOOL -> !v.equals("true") && !v.equals("false");
                case CHOICE -> !p.options().contains(v);
                case INT, NUMBER -> {
                    double d = Double.parseDouble(v);
                    // Range check includes both ends.
                    yield d < p.min() || d > p.max();
                }
                // The literal word "amount" passes, in any case. A number also passes, except the
                // parsed text "NaN". Anything else throws and the catch marks it bad.
                case AMOUNT ->
                        !v.equalsIgnoreCase("amount") && Double.isNaN(Double.parseDouble(v));
                default -> false; // free-typed kinds: anything nonempty is fine
            };
        } catch (NumberFormatException ex) {
            return true;
        }
    }

    /**
     * {@code {field}} placeholders reaching this node: the core
     * {@code player / streamer / amount} plus the fields of every node upstream of it.
     */
    private List<String> fieldsReaching(GraphNode target) {
        // Walks wires backwards from the target, breadth first, collecting the fields of every
        // upstream node type. The seen set stops cycles. The LinkedHashSet keeps the three core
        // names first and drops duplicates.
        Set<String> out = new LinkedHashSet<>(List.of("player", "streamer", "amount"));
        if (graph == null) return new ArrayList<>(out);
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(target.id));
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (!seen.add(id)) continue;
            // Scans every wire for each visited node, matching on the wire's target id.
            for (Wire w : graph.wires) {
                if (!w.to().equals(id)) continue;
                GraphNode from = graph.node(w.from());
                // A wire whose source node is missing is skipped and not followed.
                if (from == null) continue;
                NodeType ft = from.nodeType();
                if (ft != null) out.addAll(ft.fields);
                queue.add(from.id);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Live info under the settings, all read from the graph:
     * "port -> targets" of its outputs, the fields its text props may use, the node's
     * own validation problems, and its run stats with the last error.
     */
    private List<Component> detailFooter(GraphNode n) {
        List<Component> lines = new ArrayList<>();
        NodeType t = n.nodeType();
        if (t == null || graph == null) return lines;

        // Outputs: each port followed by where it leads.
        MutableComponent outs = Component.empty();
        List<String> ports = t.outputs(n);
        for (int i = 0; i < ports.size(); i++) {
            String port = ports.get(i);
            if (i > 0) outs.append(Component.literal("   ").withStyle(ChatFormatting.DARK_GRAY));
            outs.append(Component.literal(port + " \u2192 ")
                    .withStyle(s -> s.withColor(wireColor(port) & 0xFFFFFF)));
            List<String> to = new ArrayList<>();
            for (Wire w : graph.wiresFrom(n.id, port)) {
                GraphNode next = graph.node(w.to());
                NodeType nt = next == null ? null : next.nodeType();
                // Each target is shown by its type name, or by its raw id when the node or its
                // type is missing.
                to.add(nt == null ? w.to() : Component.translatable(nt.langKey()).getString());
            }
            // An em dash marks a port with no wire.
            outs.append(Component.literal(to.isEmpty() ? "\u2014" : String.join(", ", to))
                    .withStyle(to.isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
        }
        if (!ports.isEmpty()) lines.add(outs);

        if (!t.fields.isEmpty())
            lines.add(Component.translatable(t.category == NodeCategory.TRIGGER
                            ? "alvovik.graph.editor.fields_trigger" : "alvovik.graph.editor.fields_adds",
                    braces(t.fields)).withStyle(ChatFormatting.DARK_GRAY));
        if (t.props.stream().anyMatch(p -> p.kind() == PropKind.TEXT))
            // run_command is offered a fixed set of fields instead of the upstream ones.
            lines.add(Component.translatable("alvovik.graph.editor.fields_text", braces(
                            n.type.equals("run_command") ? List.of("player", "streamer", "user", "amount")
                                    : fieldsReaching(n)))
                    .withStyle(ChatFormatting.DARK_GRAY));

        int shown = 0;
        // The counter runs for every problem, but only the first three are added.
        for (Problem p : nodeProblems.getOrDefault(n.id, List.of()))
            if (shown++ < 3)
                lines.add(Component.literal((p.error() ? "\u2716 " : "\u26A0 ") + p.message())
                        .withStyle(p.error() ? ChatFormatting.RED : ChatFormatting.YELLOW));

        Stats s = stats.get(n.id);
        if (s != null) {
            MutableComponent line = Component.translatable("alvovik.graph.editor.stats", s.runs, s.fails)
                    .withStyle(ChatFormatting.GRAY);
            // The last error follows the counts only when there were failures and an error text
            // exists.
            if (s.fails > 0 && !s.error.isEmpty()) line.append(Component.literal("  " + s.error).withStyle(ChatFormatting.RED));
            lines.add(line);
        }
        return lines;
    }

    /**
     * Join {@code {field}} chips with single spaces.
     */
    private static String braces(List<String> fields) {
        StringBuilder out = new StringBuilder();
        // Example: ["user","amount"] becomes "{user} {amount}". An empty list gives an empty
        // string.
        for (String f : fields) out.append(out.isEmpty() ? "" : " ").append('{').append(f).append('}');
        return out.toString();
    }

    /**
     * Readable label for an option value: first letter uppercase, underscores to
     * spaces; namespaced ids and values not starting with a letter stay as they are.
     */
    private static String optionLabel(String value) {
        // Examples: "fire_charge" becomes "Fire charge", while "minecraft:stone" and "2x" come
        // back unchanged.
        if (value.isEmpty() || value.contains(":") || !Character.isLetter(value.charAt(0))) return value;
        String s = value.replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * What a prop takes, one line, for the label tooltips: the kind, the range
     * of numbers, the choice count, the default.
     */
    private static Component propHint(Prop p) {
        List<Component> parts = new ArrayList<>();
        switch (p.kind()) {
            case BOOL -> parts.add(Component.translatable("alvovik.graph.editor.kind.bool"));
            case CHOICE ->
                    parts.add(Component.translatable("alvovik.graph.editor.kind.choice", p.options().size()));
            case INT, NUMBER ->
                    parts.add(Component.translatable("alvovik.graph.editor.kind.range", trim(p.min()), trim(p.max())));
            case AMOUNT ->
                    parts.add(Component.translatable("alvovik.graph.editor.kind.amount", trim(p.max())));
            case ENTITY -> parts.add(Component.translatable("alvovik.graph.editor.kind.entity"));
            case ITEM -> parts.add(Component.translatable("alvovik.graph.editor.kind.item"));
            case EFFECT -> parts.add(Component.translatable("alvovik.graph.editor.kind.effect"));
            case SOUND -> parts.add(Component.translatable("alvovik.graph.editor.kind.sound"));
            case LIST -> parts.add(Component.translatable("alvovik.graph.editor.kind.list"));
            default -> parts.add(Component.translatable(p.required()
                    ? "alvovik.graph.editor.kind.required" : "alvovik.graph.editor.kind.text"));
        }
        // A default is listed for every kind except bool, whose value the on/off button already
        // shows.
        if (!p.def().isEmpty() && p.kind() != PropKind.BOOL)
            parts.add(Component.translatable("alvovik.graph.editor.kind.default", p.def()));
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(" \u00b7 ");
            out.append(parts.get(i));
        }
        return out;
    }

    /**
     * A value without a trailing ".0" (8.0 -> "8", -1.0 -> "-1", 5.5 -> "5.5").
     */
    private static String trim(double v) {
        // Whole values print without ".0". Values of 1e15 or more keep Java's double form, for
        // example 1.0E20, instead of a long cast.
        return v == Math.floor(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * Open the dropdown overlay next to the button: at most {@value DROP_ROWS}
     * rows, wheel for more.
     */
    private void openDropdown(GraphNode n, Prop p, int x, int y, int w, int h) {
        // A choice with no options opens nothing.
        List<String> opts = p.options();
        if (opts.isEmpty()) return;
        int widest = 0;
        for (String o : opts) widest = Math.max(widest, font.width(optionLabel(o)));
        dropNode = n;
        dropProp = p;
        // As wide as the button, or as the widest label plus 14 pixels of padding if that is
        // wider.
        dropW = Math.max(w, widest + 14);
        // Clamped horizontally so the list stays 4 pixels inside the screen.
        dropX = Math.max(4, Math.min(x, width - dropW - 4));
        int rows = Math.min(DROP_ROWS, opts.size());
        int dh = rows * DROP_ROW_H + 4;
        // Opens below the button when it fits, otherwise above it. Example: y 250, h 16, ten rows
        // (dh 134) on a 300-high screen: 400 > 296, so dropY = max(4,116) = 116.
        dropY = y + h + dh <= height - 4 ? y + h : Math.max(4, y - dh);
        int current = opts.indexOf(n.prop(p.key()));
        // Scrolls so the current option sits mid-list. Example: 30 options, current 20, 10 rows
        // gives min(20,15) = 15. A value not among the options gives -6, clamped to 0.
        dropScroll = Math.max(0, Math.min(opts.size() - rows, current - rows / 2));
        setFocused(null);
    }

    private int dropHeight() {
        // Zero rows when no dropdown is open. Otherwise the row count times 13, plus 4 of padding.
        return Math.min(DROP_ROWS, dropProp == null ? 0 : dropProp.options().size()) * DROP_ROW_H + 4;
    }

    /**
     * Pick a row (always closes the overlay) or close it by clicking outside.
     */
    private void dropdownClick(double mx, double my) {
        // State is cleared before the hit test, so any click closes the list whether or not it
        // picks a row.
        GraphNode n = dropNode;
        Prop p = dropProp;
        int h = dropHeight();
        dropProp = null;
        dropNode = null;
        if (n == null || p == null || !Ui.inside((int) mx, (int) my, dropX, dropY, dropW, h)) return;
        // Row from the cursor, minus the 2-pixel top padding.
        int index = dropScroll + (int) ((my - dropY - 2) / DROP_ROW_H);
        if (index < 0 || index >= p.options().size()) return;
        String value = p.options().get(index);
        if (!value.equals(n.prop(p.key()))) {
            n.props.put(p.key(), value);
            changed();
        }
        // Rebuilds even when the value is unchanged, so the button label matches the stored value.
        rebuildWidgets();
    }

    /**
     * Draws the open dropdown list: panel, highlighted rows and option labels.
     */
    private void drawDropdown(GuiGraphics g, int mouseX, int mouseY) {
        if (dropProp == null) return;
        List<String> opts = dropProp.options();
        int h = dropHeight();
        g.pose().pushPose();

        Ui.panel(g, dropX, dropY, dropW, h);
        int rows = Math.min(DROP_ROWS, opts.size());
        String current = dropNode == null ? "" : dropNode.prop(dropProp.key());
        for (int i = 0; i < rows; i++) {
            int idx = dropScroll + i;
            if (idx >= opts.size()) break;
            String o = opts.get(idx);
            int ry = dropY + 2 + i * DROP_ROW_H;
            boolean hover = Ui.inside(mouseX, mouseY, dropX + 1, ry, dropW - 2, DROP_ROW_H);
            // Hover highlight wins over the current-value highlight on the same row.
            if (hover) g.fill(dropX + 2, ry, dropX + dropW - 2, ry + DROP_ROW_H, Ui.ROW_HOVER);
            else if (o.equals(current)) g.fill(dropX + 2, ry, dropX + dropW - 2, ry + DROP_ROW_H, 0xFF3A2E22);
            Ui.text(g, font, Component.literal(optionLabel(o)), dropX + 6, ry + 3, dropW - 12,
                    hover || o.equals(current) ? Ui.GOLD : BOX_TEXT);
        }
        // A scroll hint appears only when there are more options than rows.
        if (opts.size() > DROP_ROWS)
            Ui.rightText(g, font, Component.literal("\u2195"), dropX + dropW - 4, dropY + h - 12, Ui.DIM);

        g.pose().popPose();
    }

    /**
     * The detail popup: a centered window with header (title + category + id),
     * the property rows, and a footer with live info about the node.
     */
    private void drawDetail(GuiGraphics g, int mouseX, int mouseY) {
        GraphNode n = selectedNode();
        if (n == null) return;
        NodeType t = n.nodeType();
        int[] b = detailBounds();

        Component title = t == null ? Component.literal(n.type) : Component.translatable(t.langKey());
        int idW = font.width(n.id);
        int chipW = 0;
        if (t != null) {
            Component cat = Component.translatable(t.category.langKey());
            chipW = font.width(cat) + 8;
            // The category chip is right-aligned to the left of the node id.
            int cx = b[0] + b[2] - 10 - idW - 6 - chipW;
            g.fill(cx, b[1] + 6, cx + chipW, b[1] + 18, t.category.color);
            g.drawString(font, cat, cx + 4, b[1] + 8, 0xFFFFFFFF, false);
        }
        // Title width leaves room for the chip and the id.
        Ui.text(g, font, title.copy().withStyle(ChatFormatting.GOLD), b[0] + 10, b[1] + 8, b[2] - 34 - idW - chipW, BOX_TEXT);
        g.drawString(font, n.id, b[0] + b[2] - 10 - idW, b[1] + 8, Ui.DIM, false);
        g.fill(b[0] + 8, b[1] + 24, b[0] + b[2] - 8, b[1] + 25, Ui.BORDER_INNER);
        // An unknown type shows only the header.
        if (t == null) return;

        int rows = detailRows();
        Prop hovered = null;
        for (int i = detailScroll; i < t.props.size() && i < detailScroll + rows; i++) {
            Prop p = t.props.get(i);
            int ry = b[1] + DETAIL_HEAD + (i - detailScroll) * DETAIL_ROW;
            boolean bad = badValue(n, p); // bad text is painted red
            Ui.text(g, font, Component.translatable(p.langKey()), b[0] + 10, ry + 7, DETAIL_LABEL_W - 6,
                    bad ? Ui.RED : BOX_TEXT);
            if (numeric(p)) {
                Component range = p.kind() == PropKind.AMOUNT
                        ? Component.translatable("alvovik.graph.editor.kind.amount_short", trim(p.max()))
                        : Component.literal(trim(p.min()) + " \u2013 " + trim(p.max()));
                g.drawString(font, range, b[0] + 10 + DETAIL_LABEL_W + DETAIL_NUMBER_W + 6, ry + 7, Ui.DIM, false);
            }
            // The label under the cursor gets the tooltip after every row is drawn, so the tooltip
            // stays above the rows.
            if (Ui.inside(mouseX, mouseY, b[0] + 8, ry + 2, DETAIL_LABEL_W, DETAIL_ROW - 4)) hovered = p;
        }

        // Footer starts under the visible rows, at least one row down even with no props.
        int fy = b[1] + DETAIL_HEAD + Math.min(rows, Math.max(1, t.props.size())) * DETAIL_ROW + 4;
        if (t.props.isEmpty())
            g.drawString(font, Component.translatable("alvovik.graph.editor.no_settings"),
                    b[0] + 10, b[1] + DETAIL_HEAD + 6, Ui.DIM, false);
        g.fill(b[0] + 8, fy - 2, b[0] + b[2] - 8, fy - 1, Ui.BORDER_INNER);
        for (Component line : detailFooter(n)) {
            Ui.text(g, font, line, b[0] + 10, fy + 2, b[2] - 20, Ui.SUB);
            fy += 10;
        }

        // Position indicator such as "1–5/9", shown only when rows are hidden.
        if (t.props.size() > rows)
            g.drawString(font, (detailScroll + 1) + "\u2013" + Math.min(t.props.size(), detailScroll + rows)
                            + "/" + t.props.size() + " \u2195", b[0] + 10, b[1] + b[3] - 18, Ui.DIM, false);

        // Hovering a label shows what the prop is and what it takes.
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable(hovered.langKey())
                    .append(Component.literal("  " + hovered.key()).withStyle(ChatFormatting.DARK_GRAY)));
            tip.add(propHint(hovered).copy().withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        }
    }

    /**
     * One-click fill from the looked-at entity / held item / active effect.
     */
    private void fill(GraphNode n, Prop p) {
        // Reads the client player's view. An entity prop takes the looked-at entity, or the spawn
        // egg in the main hand. An item prop takes the held stack's spec. An effect prop takes an
        // active effect's id.
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) return;
        ItemStack held = player.getMainHandItem();
        String value = null;
        switch (p.kind()) {
            case ENTITY -> {
                // Players are skipped, so aiming at one falls through to the spawn egg check.
                Entity looked = minecraft.crosshairPickEntity;
                if (looked != null && !(looked instanceof Player))
                    value = BuiltInRegistries.ENTITY_TYPE
                            .getKey(looked.getType()).toString();
                else if (held.getItem() instanceof SpawnEggItem egg)
                    value = BuiltInRegistries.ENTITY_TYPE
                            .getKey(egg.getType(held)).toString();
            }
            case ITEM -> {
                if (!held.isEmpty())
                    value = ItemSpecs.toSpec(held, player.registryAccess());
            }
            // Takes the first active effect whose registry key resolves. The order of
            // getActiveEffects decides which one that is.
            case EFFECT -> {
                for (MobEffectInstance e : player.getActiveEffects()) {
                    value = e.getEffect().unwrapKey().map(k -> k.location().toString()).orElse(null);
                    if (value != null) break;
                }
            }
        }
        // Nothing found: an action-bar message, and the prop stays unchanged.
        if (value == null) {
            player.displayClientMessage(Component.translatable("alvovik.admin.fill_none")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        n.props.put(p.key(), value);
        changed();
        rebuildWidgets();
    }

    // ---- Actions --------------------------------------------------------

    /**
     * Send the graph to the server in chunks: save when {@code after} is empty,
     * otherwise also test-run it with the sample event.
     */
    private void upload(String after) {
        if (graph == null) return;
        String json = graph.toJson().toString();
        // Ceiling division, at least 1. Example: 17000 characters with chunk 8000 give 3 chunks:
        // 0–8000, 8000–16000 and 16000–17000.
        int total = Math.max(1, (json.length() + chunk - 1) / chunk);
        GraphNode start = selectedNode();
        for (int i = 0; i < total; i++) {
            CompoundTag a = graphArg(graph.id);
            a.putInt("index", i);
            a.putInt("total", total);
            a.putString("data", json.substring(i * chunk, Math.min(json.length(), (i + 1) * chunk)));
            // Only the last chunk carries the run mode, start node, amount and sample fields.
            if (i == total - 1) {
                a.putString("after", after);
                // A selected trigger node is sent along as the start of the test run.
                NodeType st = start == null ? null : start.nodeType();
                // The node id is sent only when the selection is a trigger node. Otherwise it is
                // empty.
                a.putString("node", st != null && st.category == NodeCategory.TRIGGER ? start.id : "");
                double amount;
                try {
                    // An amount that doesn't parse is sent as 1.
                    amount = Double.parseDouble(sampleAmount.trim());
                } catch (NumberFormatException e) {
                    amount = 1;
                }
                a.putDouble("amount", amount);
                a.put("fields", sampleFields(amount));
            }
            send(ServerActions.GRAPH_SAVE_CHUNK, a);
        }
        // dirty is cleared as soon as the chunks are sent, without waiting for a reply. The next
        // snapshot of this graph will therefore replace the local copy.
        dirty = false;
        escapeWarned = false;
    }

    /**
     * Sample event for test runs: the amount in each amount-like field, the typed
     * user and message, and fixed test values for the rest.
     */
    private CompoundTag sampleFields(double amount) {
        // Amount-like keys get the rounded amount. Example: 2.5 rounds to 3 and is stored as "3".
        CompoundTag f = new CompoundTag();
        String rounded = String.valueOf(Math.round(amount));
        for (String key : List.of("bits", "viewers", "count", "months", "cost",
                "coins", "streak", "helpers"))
            f.putString(key, rounded);
        f.putString("user", sampleUser.isBlank() ? "TestViewer" : sampleUser.trim());
        f.putString("message", sampleMessage);
        f.putString("reward", sampleMessage);
        f.putString("input", "");
        // args is the message after its first word. Example: "!treasure gold now" gives "gold
        // now", and a single word gives "".
        String[] parts = sampleMessage.trim().split("\\s+", 2);
        f.putString("args", parts.length > 1 ? parts[1] : "");
        f.putString("role", "broadcaster");
        f.putString("tier", "1");
        f.putString("encounter", "ambush");
        f.putString("rank", "Test");
        f.putString("rank_index", rounded);
        f.putString("goal", "Test goal");
        f.putString("victim", "TestVictim");
        f.putString("first", "false");
        return f;
    }

    // ---- Player tab -----------------------------------------------------

    private int playerRows() {
        // Player rows are 20 pixels apart.
        return Math.max(1, (panelH - TOP_H - 40) / 20);
    }

    // Button block for one player row: fork, toggle, reset, runs.
    private int playerButtonsX() {
        // The player button block is 260 pixels wide: three 64-wide buttons 68 apart, then the
        // 52-wide runs button at +204. Its right end is 16 pixels inside the panel's right edge.
        return canvasX() + panelW - listW() - 16 - 4 - 204 - 56;
    }

    private void initPlayers() {
        // While one player's history is open, it replaces the player list on this tab.
        if (runsPlayer != null) {
            initRuns();
            return;
        }
        int rows = playerRows();
        // pager sets up paging for the row count, and page selects the slice built below.
        pager(players.size(), rows);
        int start = page * rows;
        for (int i = start; i < Math.min(players.size(), start + rows); i++) {
            PlayerEntry p = players.get(i);
            int y = top + TOP_H + 16 + (i - start) * 20;
            int bx = playerButtonsX();

            // Asks the server for this player's runs. The reply snapshot fills runsPlayer and
            // runs.
            button(Component.translatable("alvovik.graph.editor.runs", p.runs),
                    Component.translatable("alvovik.graph.editor.runs_hover", p.name),
                    bx + 204, y + 2, 52, 14, b -> {
                        page = 0;
                        send(ServerActions.GRAPH_PLAYER_RUNS, uuidArg("player", p.uuid));
                    });

            // When the open graph is itself this player's copy, Fork is disabled.
            boolean ownCopy = graph != null && p.replace.containsValue(graph.id);
            // The label reads "open copy" when the player already has a replacement for the open
            // graph.
            Button fork = button(Component.translatable(p.replace.containsKey(graph == null ? "" : graph.id)
                            ? "alvovik.graph.editor.open_copy" : "alvovik.graph.editor.fork"),
                    Component.translatable("alvovik.graph.editor.fork_hover", p.name),
                    bx, y + 2, 64, 14, b -> {
                        if (graph == null) return;
                        String copy = p.replace.get(graph.id);
                        if (copy != null) {     // already forked: just open the copy
                            select(copy);
                            tab = TAB_EDITOR;
                            // select may only warn of unsaved edits and leave the screen as it is.
                            rebuildWidgets();
                            return;
                        }
                        // The open graph is the source of the copy. The tab switch takes effect on
                        // the rebuild that the server reply triggers.
                        CompoundTag a = graphArg(graph.id); // graph is the source to copy from
                        Tags.store(a, "player", UUIDUtil.CODEC, p.uuid);
                        tab = TAB_EDITOR;
                        send(ServerActions.GRAPH_FORK, a);
                    });
            fork.active = graph != null && !ownCopy;

            // Label and request both follow the player's current disabled state for the open
            // graph.
            boolean disabled = graph != null && p.disable.contains(graph.id);
            Button off = button(Component.translatable(disabled
                            ? "alvovik.graph.editor.player_on" : "alvovik.graph.editor.player_off"),
                    bx + 68, y + 2, 64, 14, b -> {
                        if (graph == null) return;
                        CompoundTag a = graphArg(graph.id);
                        Tags.store(a, "player", UUIDUtil.CODEC, p.uuid);
                        a.putBoolean("disabled", !disabled);
                        send(ServerActions.GRAPH_PLAYER_DISABLE, a);
                    });
            // Turning a graph off per player is only offered for default graphs.
            GraphEntry cur = graph == null ? null : entry(graph.id);
            off.active = cur != null && cur.isDefault;

            Button reset = button(Component.translatable("alvovik.graph.editor.player_reset"),
                    Component.translatable("alvovik.graph.editor.player_reset_hover"),
                    bx + 136, y + 2, 64, 14, b -> {
                        send(ServerActions.GRAPH_PLAYER_RESET, uuidArg("player", p.uuid));
                    });
            // Reset is offered only when the player has some override.
            reset.active = !p.replace.isEmpty() || !p.disable.isEmpty() || !p.add.isEmpty();
        }
    }

    /**
     * Where this player stands for the graph open in the editor: it's replaced by a
     * copy, is their own copy, is off, gets it as an extra, sits on the default, or
     * doesn't get it at all.
     */
    private Component playerStatus(PlayerEntry p) {
        // Checked in priority order, and the first match wins. A graph that is both replaced and
        // disabled for a player shows as replaced.
        if (graph == null) return Component.empty();
        String id = graph.id;
        if (p.replace.containsKey(id))
            return Component.translatable("alvovik.graph.editor.status.replaced", p.replace.get(id))
                    .withStyle(ChatFormatting.AQUA);
        for (var e : p.replace.entrySet())
            if (e.getValue().equals(id))
                return Component.translatable("alvovik.graph.editor.status.copy", e.getKey())
                        .withStyle(ChatFormatting.GOLD);
        if (p.disable.contains(id)) return Component.translatable("alvovik.graph.editor.status.off")
                .withStyle(ChatFormatting.RED);
        if (p.add.contains(id)) return Component.translatable("alvovik.graph.editor.status.extra")
                .withStyle(ChatFormatting.GOLD);
        GraphEntry e = entry(id);
        if (e != null && e.isDefault) return Component.translatable("alvovik.graph.editor.status.default")
                .withStyle(ChatFormatting.GRAY);
        return Component.translatable("alvovik.graph.editor.status.none").withStyle(ChatFormatting.DARK_GRAY);
    }

    // ---- Runs tab (one player's history) -------------------------------

    // Run rows are three text lines tall, like the Log tab.
    private int runRows() {
        // Run rows are 34 pixels apart, starting below an 18-pixel title.
        return Math.max(1, (panelH - TOP_H - 48) / 34);
    }

    private void initRuns() {
        int x = canvasX();
        int w = panelW - listW() - 16;
        button(Component.translatable("alvovik.graph.editor.back"), x + w - 4 - 50, top + TOP_H, 50, 14, b -> {
            page = 0;
            runsPlayer = null;
            // runsPlayer is cleared locally so the list comes back at once. The empty request goes
            // to the same runs action.
            send(ServerActions.GRAPH_PLAYER_RUNS, new CompoundTag());
        });
        // The player id is captured now, so Refresh asks for the same player even if the field
        // changes before the click.
        UUID who = runsPlayer;
        button(Component.translatable("alvovik.graph.editor.refresh"), x + w - 4 - 50 - 4 - 60, top + TOP_H, 60, 14, b -> {
            send(ServerActions.GRAPH_PLAYER_RUNS, uuidArg("player", who));
        });

        int rows = runRows();
        pager(runs.size(), rows);
        int start = page * rows;
        for (int i = start; i < Math.min(runs.size(), start + rows); i++) {
            RunLog.Entry e = runs.get(i);
            runButtons(e, x + w - 4, top + TOP_H + 18 + (i - start) * 34 + 9);
        }
    }

    /**
     * Narrow areas, under 360 pixels, get shorter labels and smaller buttons.
     */
    private boolean compactRuns() {
        return panelW - listW() - 16 < 360;
    }

    private int runButtonsW() {
        return compactRuns() ? 78 : 104;
    }

    /**
     * Places Again and Dry right-aligned so they end at right.
     */
    private void runButtons(RunLog.Entry e, int right, int y) {
        boolean compact = compactRuns();
        int againW = compact ? 44 : 62;
        int dryW = compact ? 30 : 34;
        Button again = button(Component.translatable(compact
                        ? "alvovik.graph.editor.run_again_short" : "alvovik.graph.editor.run_again"),
                Component.translatable("alvovik.graph.editor.run_again_hover"),
                right - dryW - 4 - againW, y, againW, 14, b -> retrigger(e, false));
        Button dry = button(Component.translatable("alvovik.graph.editor.dry_short"),
                Component.translatable("alvovik.graph.editor.dry_short_hover"), right - dryW, y, dryW, 14,
                b -> retrigger(e, true));
        // Runs without a trigger node can't be replayed. Again is also blocked for runs that were
        // themselves dry.
        boolean can = !e.triggerNode.isEmpty();
        again.active = can && !e.dryRun;
        dry.active = can;
    }

    private void retrigger(RunLog.Entry e, boolean dry) {
        CompoundTag a = new CompoundTag();
        a.putLong("run", e.id);
        a.putBoolean("dry", dry);
        if (graph != null) a.putString("graph", graph.id);
        send(ServerActions.GRAPH_RETRIGGER, a);
    }

    // ---- Log tab --------------------------------------------------------

    // Log rows are three text lines tall, so fewer rows fit.
    private int logRows() {
        return Math.max(1, (panelH - TOP_H - 40) / 34);
    }

    private void initLog() {
        int rows = logRows();
        pager(log.size(), rows);
        button(Component.translatable("alvovik.graph.editor.clear_log"), canvasX(), top + panelH - 20, 70, 14, b -> {
            // Sends the open graph's id when there is one, otherwise an empty argument.
            send(ServerActions.GRAPH_LOG_CLEAR, graph == null ? new CompoundTag() : graphArg(graph.id));
        });
        // Right edge of the content area, 4 pixels inside.
        int right = canvasX() + panelW - listW() - 16 - 4;
        int start = page * rows;
        for (int i = start; i < Math.min(log.size(), start + rows); i++)
            runButtons(log.get(i), right, top + TOP_H + 4 + (i - start) * 34 + 9);
    }

    // ---- Rendering ------------------------------------------------------

    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        // Divider between the graph list and the tab content.
        g.fill(left + listW() + 4, top + TOP_H - 2, left + listW() + 5, top + panelH - 6, Ui.BORDER_INNER);
        if (tab == TAB_EDITOR) drawCanvas(g, mouseX, mouseY);
        else if (tab == TAB_PLAYERS && runsPlayer != null) drawRunRows(g, runs, top + TOP_H + 18, runRows(), mouseX, mouseY);
        else if (tab == TAB_PLAYERS) drawPlayerRows(g, mouseX, mouseY);
        else if (tab == TAB_LOG) drawRunRows(g, log, top + TOP_H + 4, logRows(), mouseX, mouseY);

        // The popup is drawn here, under the widgets, so they stay on top of it.
        if (detailOpen) {
            int[] b = detailBounds();
            // Dims the whole screen behind the popup window.
            g.fill(0, 0, width, height, 0xC0100C08);
            Ui.panel(g, b[0], b[1], b[2], b[3]);
        }
    }

    private void drawCanvas(GuiGraphics g, int mouseX, int mouseY) {
        int cx = canvasX(), cy = canvasY(), cw = canvasW(), ch = canvasH();
        g.fill(cx, cy, cx + cw, cy + ch, CANVAS_BG);

        // Grid lines, drawn in screen space so they follow pan and zoom.
        g.enableScissor(cx, cy, cx + cw, cy + ch);
        // Grid spacing is 20 canvas units, scaled by zoom.
        double step = 20 * zoom;
        if (step >= 6) {
            // Java's % keeps the sign of the dividend, so the offset can be negative. Lines then
            // start left of the edge and the scissor clips them. Example: camX 30, zoom 1 gives ox
            // = -30 % 20 = -10.
            double ox = (-camX * zoom) % step, oy = (-camY * zoom) % step;
            for (double gx = cx + ox; gx < cx + cw; gx += step) g.fill((int) gx, cy, (int) gx + 1, cy + ch, GRID);
            for (double gy = cy + oy; gy < cy + ch; gy += step) g.fill(cx, (int) gy, cx + cw, (int) gy + 1, GRID);
        }

        if (graph != null) {
            // Translate, scale, then shift by the camera gives screen = canvasX + (c - camX)·zoom,
            // the same mapping as toScreenX. Everything inside is drawn in canvas units.
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0);
            g.pose().scale((float) zoom, (float) zoom, 1);
            g.pose().translate((float) -camX, (float) -camY, 0);

            // Wires are drawn before nodes, so node bodies cover the wire ends.
            for (Wire w : graph.wires) {
                GraphNode from = graph.node(w.from()), to = graph.node(w.to());
                if (from == null || to == null) continue;
                int i = outputs(from).indexOf(w.output());
                if (i < 0) continue; // stale wire from a port that no longer exists
                curve(g, outX(from), outY(from, i), inX(to), inY(to), wireColor(w.output()));
            }
            if (wireFrom != null && wirePort != null) {
                int i = outputs(wireFrom).indexOf(wirePort);
                // The wire being dragged. max(0, i) keeps a port missing from the current list at
                // row 0.
                curve(g, outX(wireFrom), outY(wireFrom, Math.max(0, i)), mouseCX, mouseCY, Ui.GOLD);
            }
            // List order is drawing order: later nodes are drawn on top. nodeAt scans backwards to
            // match.
            for (GraphNode n : graph.nodes) drawNode(g, n);
            g.pose().popPose();
        }
        g.disableScissor();

        if (graph == null)
            g.drawCenteredString(font, Component.translatable("alvovik.graph.editor.no_graph"), cx + cw / 2, cy + ch / 2, Ui.DIM);
        else if (graph.nodes.isEmpty())
            g.drawCenteredString(font, Component.translatable("alvovik.graph.editor.empty"), cx + cw / 2, cy + ch / 2, Ui.DIM);
    }

    /**
     * Named success and failure ports get fixed colours. Every other port uses the neutral wire
     * colour.
     */
    private static int wireColor(String port) {
        return switch (port) {
            case "pass", "done", "killed" -> Ui.GREEN;  // success
            case "fail", "failed", "timeout" -> Ui.RED;  // failure
            default -> 0xFFD8D0C0;
        };
    }

    // Point on a wire's cubic Bezier at parameter t, control points pushed sideways
    // by half the horizontal span (at least 30): wires leave ports horizontally.
    private static double[] bezier(double x1, double y1, double x2, double y2, double t) {
        // Both control points keep their endpoint's y. Only x is pushed out, by half the span and
        // at least 30. Example: x1=0, x2=100 gives bend 50 and both controls at x=50. A backwards
        // wire (x1=100, x2=0) gives controls at 150 and -50, so the curve loops.
        double bend = Math.max(30, Math.abs(x2 - x1) * 0.5);
        double ax = x1 + bend, bx = x2 - bend;
        double u = 1 - t;
        double x = u * u * u * x1 + 3 * u * u * t * ax + 3 * u * t * t * bx + t * t * t * x2;
        double y = u * u * u * y1 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y2;
        return new double[]{x, y};
    }

    private static void curve(GuiGraphics g, double x1, double y1, double x2, double y2, int color) {
        // Dot count is about a quarter of the span, clamped to 16–80. Example: dx 200, dy 40 gives
        // 60 steps.
        int steps = (int) Math.max(16, Math.min(80, (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 4));
        for (int s = 0; s <= steps; s++) {
            double[] p = bezier(x1, y1, x2, y2, s / (double) steps);
            int x = (int) Math.floor(p[0]), y = (int) Math.floor(p[1]);
            // Each sample becomes a 2×2 square. Drawn dots alone make up the curve.
            g.fill(x - 1, y - 1, x + 1, y + 1, color);
        }
    }

    private void drawNode(GuiGraphics g, GraphNode n) {
        NodeType t = n.nodeType();
        int x = n.x, y = n.y, h = nodeHeight(n);
        int color = t == null ? 0xFF555555 : t.category.color;

        g.fill(x, y, x + NODE_W, y + h, NODE_BG);
        g.fill(x, y, x + NODE_W, y + HEADER, color);

        Component name = t == null ? Component.literal("? " + n.type) : Component.translatable(t.langKey());
        // The name is cut to leave 28 pixels for the node id at the right of the header.
        g.drawString(font, Ui.ellipsize(font, name.copy(), NODE_W - 28), x + 3, y + 3, 0xFFFFFFFF, true);
        g.drawString(font, n.id, x + NODE_W - 3 - font.width(n.id), y + 3, 0xC0FFFFFF, false);

        List<Problem> ps = nodeProblems.get(n.id);
        boolean err = ps != null && ps.stream().anyMatch(Problem::error);
        // warn means there are problems but none of them is an error.
        boolean warn = ps != null && !err;
        // Outline priority: selected, then error, then warning. A selected node with problems gets
        // a second coloured ring outside the gold one.
        int outline = n.id.equals(selected) ? Ui.GOLD : err ? ERROR : warn ? WARNING : Ui.BORDER_INNER;
        g.renderOutline(x - 1, y - 1, NODE_W + 2, h + 2, outline);
        if (n.id.equals(selected) && (err || warn))
            g.renderOutline(x - 2, y - 2, NODE_W + 4, h + 4, err ? ERROR : WARNING);

        if (t != null) {
            // Prop summary.
            int line = 0;
            for (Prop p : t.props) {
                if (line >= SUMMARY_LINES) break;
                String v = n.prop(p.key());
                // Choices show their readable label, bools show on/off.
                if (p.kind() == PropKind.CHOICE) v = optionLabel(v);
                else if (p.kind() == PropKind.BOOL)
                    v = Component.translatable(Boolean.parseBoolean(v) ? "alvovik.admin.on" : "alvovik.admin.off").getString();
                // Values longer than 24 characters are cut before the whole line is fitted to the
                // node width.
                if (v.length() > 24) v = v.substring(0, 24) + "\u2026";
                Component summary = Component.translatable(p.langKey()).append(": ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(v).withStyle(ChatFormatting.WHITE));
                g.drawString(font, Ui.ellipsize(font, summary, NODE_W - 34), x + 4, y + HEADER + 4 + line * ROW_H, Ui.SUB, false);
                line++;
            }

            // Ports: input dot on the left edge, output dot(s) on the right edge.
            if (t.hasInput()) port(g, inX(n), inY(n), 0xFFE0E0E0);
            List<String> outs = t.outputs(n);
            for (int i = 0; i < outs.size(); i++) {
                String o = outs.get(i);
                // The default "out" port gets a dot but no text label.
                if (!o.equals("out"))
                    g.drawString(font, o, x + NODE_W - 6 - font.width(o), y + HEADER + 4 + i * ROW_H, wireColor(o), false);
                port(g, outX(n), outY(n, i), wireColor(o));
            }
        }

        // Failure badge.
        Stats s = stats.get(n.id);
        // The failure badge sits just above the node's top-right corner.
        if (s != null && s.fails > 0) {
            String badge = "\u2716" + s.fails;
            g.fill(x + NODE_W - font.width(badge) - 4, y - 10, x + NODE_W, y - 1, 0xE0400000);
            g.drawString(font, badge, x + NODE_W - font.width(badge) - 2, y - 9, Ui.RED, false);
        }
    }

    /**
     * A black 6×6 square with a 4×4 coloured centre.
     */
    private static void port(GuiGraphics g, double px, double py, int color) {
        int x = (int) Math.round(px), y = (int) Math.round(py);
        g.fill(x - 3, y - 3, x + 3, y + 3, 0xFF000000);
        g.fill(x - 2, y - 2, x + 2, y + 2, color);
    }

    // Row frames for the Players tab - the details are drawn on top.
    private void drawPlayerRows(GuiGraphics g, int mouseX, int mouseY) {
        if (runsPlayer != null) return; // the run rows are drawn instead
        int x = canvasX();
        int w = panelW - listW() - 16;
        int rows = playerRows();
        int start = page * rows;
        for (int i = start; i < Math.min(players.size(), start + rows); i++) {
            int y = top + TOP_H + 16 + (i - start) * 20;
            Ui.row(g, x, y, w, 18, Ui.inside(mouseX, mouseY, x, y, w, 18));
        }
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        // With the popup open, only the popup and its dropdown are drawn in this pass.
        if (detailOpen) {
            drawDetail(g, mouseX, mouseY);
            if (dropProp != null) drawDropdown(g, mouseX, mouseY); // stacks above the window
            return;
        }
        Ui.text(g, font, Component.translatable("alvovik.graph.editor.graphs"), left + 8, top + TOP_H, Ui.GOLD);
        // Arrows show that the graph list can scroll up or down.
        if (listScroll > 0) Ui.rightText(g, font, Component.literal("\u25b2"), left + listW(), top + TOP_H, Ui.DIM);
        if (listScroll + listRows() < graphs.size())
            Ui.rightText(g, font, Component.literal("\u25bc"), left + listW(), top + panelH - 110, Ui.DIM);
        switch (tab) {
            case TAB_PLAYERS -> drawPlayers(g, mouseX, mouseY);
            case TAB_LOG -> drawLog(g, mouseX, mouseY);
            default -> drawEditorText(g, mouseX, mouseY);
        }
    }

    private void drawEditorText(GuiGraphics g, int mouseX, int mouseY) {
        if (graph != null) {
            int errors = (int) problems.stream().filter(Problem::error).count();
            // Every problem that isn't an error counts as a warning.
            int warnings = problems.size() - errors;
            MutableComponent status = Component.literal(graph.id).withStyle(ChatFormatting.GRAY);
            if (dirty) status.append(Component.literal(" *").withStyle(ChatFormatting.YELLOW));
            Ui.text(g, font, status, canvasX() + 4, canvasY() + 4, canvasW() / 2, Ui.SUB);

            MutableComponent counts = Component.empty();
            if (errors > 0)
                counts.append(Component.translatable("alvovik.graph.editor.errors", errors).withStyle(ChatFormatting.RED));
            if (warnings > 0)
                counts.append(" ").append(Component.translatable("alvovik.graph.editor.warnings", warnings).withStyle(ChatFormatting.YELLOW));
            if (errors == 0 && warnings == 0)
                counts.append(Component.translatable("alvovik.graph.editor.ok").withStyle(ChatFormatting.GREEN));
            Ui.rightText(g, font, counts, canvasX() + canvasW() - 4, canvasY() + 4, BOX_TEXT);

            g.drawString(font, Component.translatable("alvovik.graph.editor.hint"),
                    canvasX() + 4, canvasY() + canvasH() - 11, Ui.DIM, false);
        }

        drawPanel(g, mouseX, mouseY);
        // The palette last: it opens over the side panel.
        if (paletteOpen) drawPalette(g, mouseX, mouseY);
        else if (dropProp == null && graph != null && inCanvas(mouseX, mouseY)) nodeTooltip(g, mouseX, mouseY);
        // The dropdown above everything - on top of the panel and the palette.
        if (dropProp != null) drawDropdown(g, mouseX, mouseY);
    }

    /**
     * Tooltip over a node: its type, problems and run stats, readable on the map
     * without selecting it.
     */
    private void nodeTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // The same hit test as clicks. Only called when no palette or dropdown is open and the
        // cursor is in the canvas.
        GraphNode n = nodeAt(toCanvasX(mouseX), toCanvasY(mouseY));
        if (n == null) return;
        List<Component> lines = new ArrayList<>();
        NodeType t = n.nodeType();
        lines.add(t == null ? Component.literal(n.type) : Component.translatable(t.langKey()).withStyle(ChatFormatting.GOLD));
        for (Problem p : nodeProblems.getOrDefault(n.id, List.of()))
            lines.add(Component.literal((p.error() ? "\u2716 " : "\u26A0 ") + p.message())
                    .withStyle(p.error() ? ChatFormatting.RED : ChatFormatting.YELLOW));
        Stats s = stats.get(n.id);
        if (s != null) {
            lines.add(Component.translatable("alvovik.graph.editor.stats", s.runs, s.fails).withStyle(ChatFormatting.GRAY));
            if (s.fails > 0 && !s.error.isEmpty())
                lines.add(Component.translatable("alvovik.graph.editor.last_error", s.error).withStyle(ChatFormatting.RED));
        }
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * With no selection it shows help and the graph-level problems. Otherwise it shows the
     * selected node's labels, hints, fields, problems and stats.
     */
    private void drawPanel(GuiGraphics g, int mouseX, int mouseY) {
        if (sideW() == 0) return;
        int px = left + panelW - sideW() - 4;
        int y = top + TOP_H;
        g.fill(px - 4, y - 2, px - 3, top + panelH - 6, Ui.BORDER_INNER);

        GraphNode n = selectedNode();
        if (n == null) {
            List<FormattedCharSequence> help = font.split(Component.translatable("alvovik.graph.editor.panel_help"), sideW() - 8);
            for (int i = 0; i < help.size(); i++) g.drawString(font, help.get(i), px, y + 2 + i * 10, Ui.DIM, false);
            int gy = y + 8 + help.size() * 10;

            // Graph-level problems when nothing is selected.
            for (Problem p : problems) {
                // Node problems appear when their node is selected, so only graph-level ones are
                // listed here.
                if (p.node() != null) continue;
                for (FormattedCharSequence line : font.split(
                        Component.literal((p.error() ? "\u2716 " : "\u26A0 ") + p.message()), sideW() - 8)) {
                    g.drawString(font, line, px, gy, p.error() ? Ui.RED : WARNING, false);
                    gy += 10;
                }
            }
            return;
        }

        NodeType t = n.nodeType();
        Component title = t == null ? Component.literal(n.type) : Component.translatable(t.langKey());
        Ui.text(g, font, title.copy().withStyle(ChatFormatting.GOLD), px, y + 2, sideW() - 8, BOX_TEXT);
        if (t != null) {
            Component cat = Component.translatable(t.category.langKey());
            g.drawString(font, cat, px, y + 14, t.category.color, false);

            int rows = propRows();
            int labelW = 68;
            // Same y start and 18-pixel spacing as initProperties, so labels line up with the
            // widgets.
            for (int i = propScroll; i < t.props.size() && i < propScroll + rows; i++) {
                Prop p = t.props.get(i);
                int ry = y + 30 + (i - propScroll) * 18;
                Ui.text(g, font, Component.translatable(p.langKey()), px, ry + 3, labelW - 4, Ui.SUB);

                // Hovering the label shows what the prop is and what it takes.
                if (Ui.inside(mouseX, mouseY, px, ry, labelW, 14)) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable(p.langKey())
                            .append(Component.literal("  (" + p.key() + ")").withStyle(ChatFormatting.DARK_GRAY)));
                    String v = n.prop(p.key());
                    if (!v.isEmpty()) tip.add(Component.literal(v).withStyle(ChatFormatting.WHITE));
                    tip.add(propHint(p).copy().withStyle(ChatFormatting.GRAY));
                    g.renderComponentTooltip(font, tip, mouseX, mouseY);
                }
            }
            // Text after the rows starts below the visible property rows.
            int iy = y + 30 + Math.min(rows, t.props.size()) * 18 + 4;
            if (t.props.size() > rows) {
                g.drawString(font, (propScroll + 1) + "-" + Math.min(t.props.size(), propScroll + rows)
                        + "/" + t.props.size() + " \u2195", px, iy, Ui.DIM, false);
                iy += 12;
            }
            if (!t.fields.isEmpty()) {
                for (FormattedCharSequence line : font.split(
                        Component.translatable("alvovik.graph.editor.fields", String.join(", ", t.fields)),
                        sideW() - 8)) {
                    g.drawString(font, line, px, iy, Ui.DIM, false);
                    iy += 10;
                }
            }
            for (Problem p : nodeProblems.getOrDefault(n.id, List.of())) {
                for (FormattedCharSequence line : font.split(
                        Component.literal((p.error() ? "\u2716 " : "\u26A0 ") + p.message()), sideW() - 8)) {
                    // The break leaves only the current problem's lines. Later problems still
                    // check the limit line by line.
                    if (iy > top + panelH - 30) break;
                    g.drawString(font, line, px, iy, p.error() ? Ui.RED : WARNING, false);
                    iy += 10;
                }
            }
            Stats s = stats.get(n.id);
            if (s != null && iy < top + panelH - 30) {
                g.drawString(font, Component.translatable("alvovik.graph.editor.stats", s.runs, s.fails),
                        px, iy + 2, Ui.DIM, false);
                if (s.fails > 0 && !s.error.isEmpty())
                    for (FormattedCharSequence line : font.split(
                            Component.translatable("alvovik.graph.editor.last_error", s.error), sideW() - 8)) {
                        // The line advance comes before the limit check, so the last error stops
                        // before the panel bottom.
                        iy += 10;
                        if (iy > top + panelH - 30) break;
                        g.drawString(font, line, px, iy + 2, Ui.RED, false);
                    }
            }
        }
    }

    // Right-click palette.

    private static final NodeCategory[] CATEGORIES = NodeCategory.values();
    /**
     * Palette layout: 220 wide, a 66-pixel category column, and 14 node rows of 11 pixels.
     */
    private static final int PALETTE_W = 220;
    private static final int PALETTE_CAT_W = 66;
    private static final int PALETTE_ROWS = 14;

    private int paletteH() {
        // 13 + 3 + 14·11 + 4 = 174 pixels high.
        return HEADER + 3 + PALETTE_ROWS * 11 + 4;
    }

    private void drawPalette(GuiGraphics g, int mouseX, int mouseY) {
        int x = paletteX, y = paletteY;
        g.pose().pushPose();
        Ui.panel(g, x, y, PALETTE_W, paletteH());
        g.drawString(font, Component.translatable("alvovik.graph.editor.add_node"), x + 5, y + 4, Ui.GOLD, false);

        // Category tabs on the left.
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Category tabs are 12 pixels apart and node rows 11. paletteClick divides by the same
            // numbers.
            int ry = y + HEADER + 3 + i * 12;
            boolean current = i == paletteCat;
            g.fill(x + 2, ry, x + PALETTE_CAT_W, ry + 11, current ? CATEGORIES[i].color : 0xFF2A231C);
            Ui.text(g, font, Component.translatable(CATEGORIES[i].langKey()),
                    x + 5, ry + 2, PALETTE_CAT_W - 6, current ? 0xFFFFFFFF : Ui.SUB);
        }
        // Node list for the current category.
        int lx = x + PALETTE_CAT_W + 2, lw = PALETTE_W - PALETTE_CAT_W - 4;
        // Nodes come from the current category's type list, starting at paletteScroll.
        List<NodeType> types = NodeTypes.in(CATEGORIES[paletteCat]);
        for (int i = 0; i < PALETTE_ROWS && paletteScroll + i < types.size(); i++) {
            NodeType t = types.get(paletteScroll + i);
            int ry = y + HEADER + 3 + i * 11;
            boolean hover = Ui.inside(mouseX, mouseY, lx, ry, lw, 11);
            if (hover) g.fill(lx, ry, lx + lw, ry + 11, Ui.ROW_HOVER);
            Ui.text(g, font, Component.translatable(t.langKey()), lx + 3, ry + 2, lw - 6, hover ? Ui.GOLD : BOX_TEXT);
        }
        if (types.size() > PALETTE_ROWS)
            Ui.rightText(g, font, Component.literal("\u2195"), x + PALETTE_W - 4, y + 4, Ui.DIM);
        g.pose().popPose();
    }

    // ---- Players tab ----------------------------------------------------

    private void drawPlayers(GuiGraphics g, int mouseX, int mouseY) {
        // The runs view of one player replaces the player list on this tab.
        if (runsPlayer != null) {
            drawRuns(g, mouseX, mouseY);
            return;
        }
        int x = canvasX();
        int w = panelW - listW() - 16;
        Ui.text(g, font, graph == null ? Component.translatable("alvovik.graph.editor.pick_graph")
                : Component.translatable("alvovik.graph.editor.players_for", graph.name), x + 2, top + TOP_H + 2, w - 10, Ui.GOLD);

        if (players.isEmpty())
            g.drawString(font, Component.translatable("alvovik.graph.editor.no_players"), x + 4, top + TOP_H + 20, Ui.DIM, false);
        else {
            int rows = playerRows();
            int start = page * rows;
            // Status column: right after the Twitch text, up to the button block.
            int bx = playerButtonsX();
            // The status column starts after the 98-pixel name column and the 72-pixel account
            // column. It runs up to the button block, and is at least 20 wide.
            int statusX = x + 4 + 98 + 4 + 72;
            int statusW = Math.max(20, bx - statusX - 4);
            Component statusTip = null;
            for (int i = start; i < Math.min(players.size(), start + rows); i++) {
                PlayerEntry p = players.get(i);
                int y = top + TOP_H + 16 + (i - start) * 20;
                MutableComponent name = Component.literal(p.online ? "\u25CF " : "\u25CB ")
                        .withStyle(p.online ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                        .append(Component.literal(p.name).withStyle(ChatFormatting.WHITE));
                // A bold LIVE tag follows the name for players marked live.
                if (p.live) name.append(Component.literal(" LIVE")
                        .withStyle(s -> s.withColor(0x9146FF).withBold(true)));
                Ui.text(g, font, name, x + 4, y + 5, 98, BOX_TEXT);

                // Unlinked players get a grey label. Linked ones show their login, coloured by the
                // valid flag.
                MutableComponent twitch = !p.linked
                        ? Component.translatable("alvovik.graph.editor.not_linked").withStyle(ChatFormatting.DARK_GRAY)
                        : Component.literal(p.login).withStyle(s -> s.withColor(p.valid ? 0xB98CFF : 0xFF7070));
                Ui.text(g, font, twitch, x + 4 + 98 + 4, y + 5, 70, BOX_TEXT);

                // Status line, full text on hover when it doesn't fit.
                Component status = playerStatus(p);
                Ui.text(g, font, status, statusX, y + 5, statusW, BOX_TEXT);
                // A tooltip with the full status appears only when the text was cut to fit.
                if (font.width(status) > statusW && Ui.inside(mouseX, mouseY, statusX, y, statusW, 18))
                    statusTip = status;
            }
            drawPageNumber(g, players.size(), rows);
            if (statusTip != null) g.renderTooltip(font, statusTip, mouseX, mouseY);
        }
    }

    // ---- Log tab --------------------------------------------------------

    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");

    private void drawLog(GuiGraphics g, int mouseX, int mouseY) {
        int x = canvasX();
        int w = panelW - listW() - 16;
        if (log.isEmpty()) {
            g.drawString(font, Component.translatable("alvovik.graph.editor.log_empty"), x + 4, top + TOP_H + 6, Ui.DIM, false);
            return;
        }
        int rows = logRows();
        int start = page * rows;
        RunLog.Entry hovered = null;
        for (int i = start; i < Math.min(log.size(), start + rows); i++) {
            // Each log row is three text lines, 34 pixels apart. The last hovered row gets the
            // tooltip.
            if (drawRun(g, log.get(i), x, top + TOP_H + 4 + (i - start) * 34, w, true, mouseX, mouseY)) hovered = log.get(i);
        }
        drawPageNumber(g, log.size(), rows);
        if (hovered != null) g.renderComponentTooltip(font, runTooltip(hovered), mouseX, mouseY);
    }

    // ---- Runs tab (one player) ------------------------------------------

    private void drawRuns(GuiGraphics g, int mouseX, int mouseY) {
        int x = canvasX();
        int w = panelW - listW() - 16;
        // Shrink the title before it steps under the button block.
        Ui.text(g, font, Component.translatable("alvovik.graph.editor.runs_for", runsName), x + 2, top + TOP_H + 3, w - 130, Ui.GOLD);
        if (runs.isEmpty()) {
            g.drawString(font, Component.translatable("alvovik.graph.editor.runs_empty"), x + 4, top + TOP_H + 24, Ui.DIM, false);
            return;
        }
        int rows = runRows();
        int start = page * rows;
        RunLog.Entry hovered = null;
        for (int i = start; i < Math.min(runs.size(), start + rows); i++) {
            if (drawRun(g, runs.get(i), x, top + TOP_H + 18 + (i - start) * 34, w, false, mouseX, mouseY))
                hovered = runs.get(i);
        }
        drawPageNumber(g, runs.size(), rows);
        if (hovered != null) g.renderComponentTooltip(font, runTooltip(hovered), mouseX, mouseY);
    }

    // Row frames for the Runs/Log tabs, drawn in the background pass under the widgets.
    private void drawRunRows(GuiGraphics g, List<RunLog.Entry> list, int y0, int rows, int mouseX, int mouseY) {
        // Row frames use the same slice and spacing as the text pass, so the two line up.
        int x = canvasX();
        int w = panelW - listW() - 16;
        int start = page * rows;
        for (int i = start; i < Math.min(list.size(), start + rows); i++) {
            int y = y0 + (i - start) * 34;
            Ui.row(g, x, y, w, 32, Ui.inside(mouseX, mouseY, x, y, w, 32));
        }
    }

    /**
     * Three lines: header with time, graph, trigger and tags, then the node path, then the error
     * or the notes. Returns whether the cursor is over the text part, which excludes the buttons.
     */
    private boolean drawRun(GuiGraphics g, RunLog.Entry e, int x, int y, int w, boolean showPlayer,
                            int mouseX, int mouseY) {
        // Text width leaves room for the run buttons on the right.
        int textW = w - 8 - runButtonsW();
        boolean hover = Ui.inside(mouseX, mouseY, x, y, textW + 6, 32);

        MutableComponent head = Component.literal(TIME.format(new Date(e.time)) + "  ")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(e.graph).withStyle(ChatFormatting.GOLD))
                .append("  ")
                .append(Component.literal(e.trigger).withStyle(ChatFormatting.AQUA));
        if (showPlayer) head.append("  ").append(Component.literal(e.player).withStyle(ChatFormatting.WHITE));
        // Tags mark replays, test runs, dry runs and runs still waiting.
        if (e.source.equals("retrigger"))
            head.append(Component.translatable("alvovik.graph.editor.again_tag").withStyle(ChatFormatting.YELLOW));
        if (e.source.equals("test"))
            head.append(Component.translatable("alvovik.graph.editor.test_tag").withStyle(ChatFormatting.YELLOW));
        if (e.dryRun) head.append(Component.translatable("alvovik.graph.editor.dry_tag").withStyle(ChatFormatting.LIGHT_PURPLE));
        if (e.waiting > 0) head.append(Component.translatable("alvovik.graph.editor.waiting_tag")
                .withStyle(ChatFormatting.AQUA));
        Ui.text(g, font, head, x + 4, y + 3, textW, BOX_TEXT);

        Ui.text(g, font, Component.literal("\u2192 " + String.join(" \u203A ", e.path)).withStyle(ChatFormatting.GRAY),
                x + 4, y + 13, textW, Ui.SUB);
        // An error replaces the notes line.
        Component last = e.error != null
                ? Component.literal("\u2716 " + e.error).withStyle(ChatFormatting.RED)
                : Component.literal(String.join(" \u2022 ", e.notes)).withStyle(ChatFormatting.DARK_GRAY);
        Ui.text(g, font, last, x + 4, y + 23, textW, Ui.SUB);
        return hover;
    }

    private static List<Component> runTooltip(RunLog.Entry e) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(e.graph + "  " + e.trigger + " (" + e.triggerNode + ")").withStyle(ChatFormatting.GOLD));
        for (String note : e.notes)
            lines.add(Component.literal(note).withStyle(note.startsWith("\u2716") ? ChatFormatting.RED : ChatFormatting.GRAY));
        lines.add(Component.translatable("alvovik.graph.editor.started_with", trim(e.amount))
                .withStyle(ChatFormatting.DARK_AQUA));
        // Empty fields are skipped, and values longer than 40 characters are cut.
        for (var f : e.fields.entrySet())
            if (!f.getValue().isEmpty())
                lines.add(Component.literal("  " + f.getKey() + ": ").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal(f.getValue().length() > 40 ? f.getValue().substring(0, 40) + "\u2026" : f.getValue())
                                .withStyle(ChatFormatting.WHITE)));
        return lines;
    }

    // ---- Canvas input ---------------------------------------------------

    @Nullable
    private GraphNode nodeAt(double cx, double cy) {
        // Scans backwards so the topmost node under the point wins. Coordinates are canvas units,
        // edges included.
        if (graph == null) return null;
        for (int i = graph.nodes.size() - 1; i >= 0; i--) {
            GraphNode n = graph.nodes.get(i);
            if (cx >= n.x && cx <= n.x + NODE_W && cy >= n.y && cy <= n.y + nodeHeight(n)) return n;
        }
        return null;
    }

    // The output port the cursor is on: [node, port] or null.
    @Nullable
    private Object[] outputAt(double cx, double cy) {
        // A port hit box is 12×10 canvas units around the dot. The topmost node is checked first.
        if (graph == null) return null;
        for (int i = graph.nodes.size() - 1; i >= 0; i--) {
            GraphNode n = graph.nodes.get(i);
            List<String> outs = outputs(n);
            for (int o = 0; o < outs.size(); o++)
                if (Math.abs(cx - outX(n)) <= 6 && Math.abs(cy - outY(n, o)) <= 5)
                    return new Object[]{n, outs.get(o)};
        }
        return null;
    }

    // Wire near the cursor (screen space): walks the curve and measures a few pixels.
    @Nullable
    private Wire wireAt(double mx, double my) {
        // Samples each curve at 33 points. Distance is measured in screen pixels (25 is 5
        // squared), so the pick radius stays 5 pixels at any zoom.
        if (graph == null) return null;
        for (Wire w : graph.wires) {
            GraphNode from = graph.node(w.from()), to = graph.node(w.to());
            if (from == null || to == null) continue;
            int i = outputs(from).indexOf(w.output());
            if (i < 0) continue;
            for (int s = 0; s <= 32; s++) {
                double[] p = bezier(outX(from), outY(from, i), inX(to), inY(to), s / 32.0);
                double sx = toScreenX(p[0]), sy = toScreenY(p[1]);
                if ((sx - mx) * (sx - mx) + (sy - my) * (sy - my) <= 25) return w;
            }
        }
        return null;
    }

    /**
     * Selecting the same id does nothing. Otherwise scrolls reset and the dropdown closes.
     * Clearing the selection also closes the popup.
     */
    private void selectNode(@Nullable String id) {
        if (Objects.equals(id, selected)) return;
        selected = id;
        propScroll = 0;
        detailScroll = 0;
        dropProp = null;
        if (id == null) detailOpen = false; // nothing to show the popup for
        rebuildWidgets();
    }

    /**
     * Order: dropdown, palette, popup, widgets, then canvas. Each layer consumes the click, so
     * lower layers never see it.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open dropdown owns every click: it picks a row or closes, and the
        // fields underneath never see the press.
        if (dropProp != null) {
            dropdownClick(mx, my);
            return true;
        }
        if (tab == TAB_EDITOR && paletteOpen) {
            paletteClick(mx, my, button);
            return true;
        }
        // The popup is modal: widgets get the click (Done/fields), anything
        // outside its window is swallowed - nothing underneath must receive it.
        if (detailOpen) {
            int[] b = detailBounds();
            // Clicks outside the popup window are consumed without effect.
            if (!Ui.inside((int) mx, (int) my, b[0], b[1], b[2], b[3])) return true;
            return super.mouseClicked(mx, my, button);
        }
        // Widgets first.
        if (super.mouseClicked(mx, my, button)) return true;

        // Canvas handling runs only on the editor tab, with a graph, inside the canvas.
        if (tab != TAB_EDITOR || graph == null || !inCanvas(mx, my)) return false;
        // Clicking the canvas takes focus from any text box.
        setFocused(null);
        double cx = toCanvasX(mx), cy = toCanvasY(my);

        if (button == 0) {
            // Ports are tested before node bodies. The dot straddles the right edge, so a press on
            // its inner half starts a wire instead of a drag.
            Object[] port = outputAt(cx, cy);
            if (port != null) {
                wireFrom = (GraphNode) port[0];
                wirePort = (String) port[1];
                mouseCX = cx;
                mouseCY = cy;
                return true;
            }
            GraphNode n = nodeAt(cx, cy);
            if (n != null) {
                long now = System.currentTimeMillis();
                // A double click is a second press on the same node within 300 ms.
                boolean open = n.id.equals(lastClickId) && now - lastClickAt < 300;
                lastClickId = n.id;
                lastClickAt = now;
                selectNode(n.id);
                if (open) { // double click: the detail window for this node
                    openDetail();
                    return true;
                }
                // Moving the node to the end of the list puts it on top for drawing and hit tests.
                graph.nodes.remove(n); // bring to front
                graph.nodes.add(n);
                dragNode = n;
                // The grab offset keeps the node from jumping so its corner meets the cursor.
                dragDX = cx - n.x;
                dragDY = cy - n.y;
                return true;
            }
            // A left press on empty canvas clears the selection and starts panning.
            selectNode(null);
            panning = true;
            return true;
        }
        if (button == 1) {
            // Right click deletes a wire, selects a node, or opens the palette.
            Wire w = wireAt(mx, my);
            if (w != null) {
                graph.wires.remove(w);
                changed();
                return true;
            }
            GraphNode n = nodeAt(cx, cy);
            if (n != null) {
                selectNode(n.id);
                return true;
            }
            paletteOpen = true;
            // The palette is kept inside the canvas on the right and bottom, and at least 4 pixels
            // in from the panel's top-left.
            paletteX = (int) Math.max(left + 4, Math.min(mx, canvasX() + canvasW() - PALETTE_W));
            paletteY = (int) Math.max(top + 4, Math.min(my, canvasY() + canvasH() - paletteH()));
            paletteCX = cx;
            paletteCY = cy;
            paletteScroll = 0;
            return true;
        }
        return false;
    }

    private void paletteClick(double mx, double my, int button) {
        int x = paletteX, y = paletteY;
        // A click outside the palette only closes it.
        if (!Ui.inside((int) mx, (int) my, x, y, PALETTE_W, paletteH())) {
            paletteOpen = false;
            return;
        }

        // Clicks on the header do nothing.
        if (my < y + HEADER + 3) return;
        // Left column: choosing a category resets the node list scroll.
        if (mx < x + PALETTE_CAT_W + 1) {
            int i = (int) ((my - y - HEADER - 3) / 12);
            if (i >= 0 && i < CATEGORIES.length) {
                paletteCat = i;
                paletteScroll = 0;
            }
            return;
        }
        // Right column: the row index plus the scroll picks the node type.
        int row = (int) ((my - y - HEADER - 3) / 11);
        List<NodeType> types = NodeTypes.in(CATEGORIES[paletteCat]);
        int index = paletteScroll + row;
        if (row < 0 || row >= PALETTE_ROWS || index >= types.size() || graph == null) return;
        // At the node limit, the palette closes with a message instead of adding a node.
        if (graph.nodes.size() >= Graph.MAX_NODES) {
            if (minecraft != null && minecraft.player != null)
                minecraft.player.displayClientMessage(Component.translatable("alvovik.graph.editor.too_many")
                        .withStyle(ChatFormatting.RED), true);
            paletteOpen = false;
            return;
        }
        NodeType t = types.get(index);
        // The new node lands on the snapped canvas point where the palette was opened. Every prop
        // starts at its default.
        GraphNode n = new GraphNode(graph.newNodeId(), t.id, snap(paletteCX), snap(paletteCY));
        for (Prop p : t.props) n.props.put(p.key(), p.def());
        graph.nodes.add(n);
        paletteOpen = false;
        changed();
        selectNode(n.id);
    }

    /**
     * Rounds to the nearest multiple of 5. Example: 12.4 → round(2.48) = 2 → 10, and 13 →
     * round(2.6) = 3 → 15.
     */
    private static int snap(double v) {
        return (int) Math.round(v / 5) * 5;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Dragging only moves the node and sets dirty. Validation waits for the release.
        if (dragNode != null) {
            int nx = snap(toCanvasX(mx) - dragDX), ny = snap(toCanvasY(my) - dragDY);
            if (nx != dragNode.x || ny != dragNode.y) {
                dragNode.x = nx;
                dragNode.y = ny;
                dirty = true;
            }
            return true;
        }
        if (panning) {
            // Dividing by zoom keeps the canvas moving exactly with the cursor.
            camX -= dx / zoom;
            camY -= dy / zoom;
            return true;
        }
        if (wireFrom != null) {
            mouseCX = toCanvasX(mx);
            mouseCY = toCanvasY(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // A wire is made only on a different node whose type has an input. An equal wire already
        // present is not added again.
        if (wireFrom != null && wirePort != null && graph != null) {
            GraphNode to = nodeAt(toCanvasX(mx), toCanvasY(my));
            NodeType tt = to == null ? null : to.nodeType();
            if (to != null && to != wireFrom && tt != null && tt.hasInput()) {
                Wire w = new Wire(wireFrom.id, wirePort, to.id);
                if (!graph.wires.contains(w)) {
                    // At the wire limit, a message is shown and no wire is added.
                    if (graph.wires.size() >= Graph.MAX_WIRES) {
                        if (minecraft != null && minecraft.player != null)
                            minecraft.player.displayClientMessage(
                                    Component.translatable("alvovik.graph.editor.too_many")
                                            .withStyle(ChatFormatting.RED), true);
                    } else {
                        graph.wires.add(w);
                        changed();
                    }
                }
            }
        }
        // The validation skipped during the drag runs once here.
        if (dragNode != null) revalidate();
        // Every gesture state is cleared on any release, whichever gesture was active.
        dragNode = null;
        panning = false;
        wireFrom = null;
        wirePort = null;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Open dropdown: the wheel scrolls its list (clamped), and the events
        // under it never reach the panel or the canvas.
        if (dropProp != null) {
            // signum moves one row per wheel event, whatever the scroll amount.
            int max = Math.max(0, dropProp.options().size() - DROP_ROWS);
            dropScroll = Math.max(0, Math.min(max, dropScroll - (int) Math.signum(sy)));
            return true;
        }
        // The detail popup has the floor while open: the wheel scrolls its property
        // list, never the hidden side panel / list / canvas underneath.
        if (detailOpen && selectedNode() != null && selectedNode().nodeType() != null) {
            // Rebuild only when the scroll actually moved, since the popup's widgets depend on it.
            int max = Math.max(0, selectedNode().nodeType().props.size() - detailRows());
            int next = Math.max(0, Math.min(max, detailScroll - (int) Math.signum(sy)));
            if (next != detailScroll) {
                detailScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        if (tab == TAB_EDITOR && paletteOpen) {
            int max = Math.max(0, NodeTypes.in(CATEGORIES[paletteCat]).size() - PALETTE_ROWS);
            paletteScroll = Math.max(0, Math.min(max, paletteScroll - (int) Math.signum(sy)));
            return true;
        }
        // Over the graph list. Only the lower bound is applied here; initGraphList clamps the
        // upper one on rebuild.
        if (mx < left + listW() + 4 && my > top + TOP_H && my < top + panelH - 100) {
            listScroll = Math.max(0, listScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        if (tab == TAB_EDITOR && inCanvas(mx, my)) {
            double before = zoom;
            // Zoom changes by ×1.1 per notch, clamped to 0.4–1.6. Example: mouse 100 px into the
            // canvas, camX 0, zoom 1 → 1.1: the point is 100, the new camX is 100 - 100/1.1 ≈
            // 9.09, and (100 - 9.09)·1.1 = 100.
            zoom = Math.max(0.4, Math.min(1.6, zoom * (sy > 0 ? 1.1 : 1 / 1.1)));
            // Keep the canvas point under the cursor fixed.
            double cx = (mx - canvasX()) / before + camX;
            double cy = (my - canvasY()) / before + camY;
            camX = cx - (mx - canvasX()) / zoom;
            camY = cy - (my - canvasY()) / zoom;
            return true;
        }
        // Over the side panel. initProperties clamps the upper bound on rebuild.
        if (tab == TAB_EDITOR && mx > left + panelW - sideW() - 8) {
            propScroll = Math.max(0, propScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Esc closes the innermost open layer first, never the whole editor at once.
        boolean typing = getFocused() instanceof EditBox box && box.isFocused();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (dropProp != null) {
                dropProp = null;
                dropNode = null;
                return true;
            }
            if (detailOpen) {
                closeDetail();
                return true;
            }
            if (paletteOpen) {
                paletteOpen = false;
                return true;
            }
            if (typing) {
                setFocused(null);
                return true;
            }
            // Unsaved work: the first Esc only warns, the second really closes.
            if (dirty && !escapeWarned) {
                escapeWarned = true;
                if (minecraft != null && minecraft.player != null)
                    minecraft.player.displayClientMessage(Component.translatable("alvovik.graph.editor.unsaved_close")
                            .withStyle(ChatFormatting.YELLOW), true);
                return true;
            }
        }
        // Map shortcuts only while not typing into a field.
        if (tab == TAB_EDITOR && !typing && graph != null) {
            // Enter opens the selected node's settings popup; Delete removes it.
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && selected != null && !detailOpen) {
                openDetail();
                return true;
            }
            // Removes the node and every wire that starts or ends at it.
            if ((keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) && selected != null && !detailOpen) {
                String id = selected;
                graph.nodes.removeIf(n -> n.id.equals(id));
                graph.wires.removeIf(w -> w.from().equals(id) || w.to().equals(id));
                selected = null;
                detailOpen = false;
                changed();
                rebuildWidgets();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_S && Screen.hasControlDown()) { // Ctrl+S saves
                upload("");
                return true;
            }
            // Ctrl+D duplicates, within the same node limit as the palette.
            if (keyCode == GLFW.GLFW_KEY_D && Screen.hasControlDown() && selectedNode() != null && graph.nodes.size() < Graph.MAX_NODES) {
                GraphNode src = selectedNode();
                GraphNode copy = src.copy();
                copy.id = graph.newNodeId();
                copy.x += 20;
                copy.y += 20;
                graph.nodes.add(copy);
                changed();
                selectNode(copy.id);
                return true;
            }
        }
        // Only the main Enter key releases a focused field here.
        if (keyCode == GLFW.GLFW_KEY_ENTER && typing) { // Enter confirms in a field
            setFocused(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
