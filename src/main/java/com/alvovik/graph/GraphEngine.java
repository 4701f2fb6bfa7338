package com.alvovik.graph;

import com.alvovik.Alvovik;
import com.alvovik.AlvovikConfig;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs graphs.
 *
 * Each fired trigger walks forward from itself depth-first by a stack: pop a
 * step, run it, follow its wires, push what it reached. The node's outcome
 * decides which of its output ports are followed.
 *
 * Fixed bounds keep a graph from hurting the server: MAX_STEPS against a
 * loop, the pending queues against runaway scheduling, MAX_DEPTH against
 * graphs firing each other. A node that crashes is logged as a failure
 * rather than thrown.
 */
public final class GraphEngine {

	/** Per-walk step budget. A cycle stops here rather than spinning. */
	public static final int MAX_STEPS = 256;
	/** Pending delayed steps one player may hold. */
	public static final int MAX_PENDING_PER_PLAYER = 64;
	/** Pending delayed steps across all players. */
	public static final int MAX_PENDING = 2048;
	/** How deeply graphs may fire each other. */
	private static final int MAX_DEPTH = 3;

	/**
	 * Runs that never reach an action, a flow node or a failure are not kept, so quiet walks leave
	 * the log untouched.
	 */
	private static final RunLog LOG = new RunLog();

	// Runtime state, kept in memory only.
	private static final Map<String, Long> COOLDOWNS = new HashMap<>();
	private static final Map<String, Deque<Long>> LIMITS = new HashMap<>();
	private static final Map<UUID, Deque<long[]>> SPAWNED = new HashMap<>();
	private static final Map<String, Long> TIMERS = new HashMap<>();

	/** Outcome counters per node, for the health view in the editor. */
	public static final class NodeStats {
		public int runs;
		public int fails;
		public String lastError = "";
		public long lastFail;
	}

	/** graph id -> node id -> stats. In memory only. */
	private static final Map<String, Map<String, NodeStats>> STATS = new HashMap<>();

	private record Pending(long dueMillis, Graph graph, GraphNode node, String port, RunContext ctx) {}
	private static final List<Pending> PENDING = new ArrayList<>();

	private record Step(GraphNode node, RunContext ctx) {}

	/**
	 * Long.MIN_VALUE means no day seen yet, so the first tick only records the day and cannot fire
	 * new_day.
	 */
	private static long lastDay = Long.MIN_VALUE;
	/**
	 * Counts nested run calls across all walks; fire refuses once it reaches MAX_DEPTH, so a graph
	 * firing another graph three levels down stops there.
	 */
	private static int depth;

	private GraphEngine() {}

	/** Recent runs, tests and dry runs. */
	public static RunLog log() { return LOG; }

	/** The live caps from the config. */
	public static Caps caps() { return Caps.fromConfig(); }

	public static boolean enabled() { return AlvovikConfig.GRAPHS_ENABLED.get(); }

	/** Drop all in-memory run state. */
	public static void reset() {
		COOLDOWNS.clear();
		LIMITS.clear();
		SPAWNED.clear();
		TIMERS.clear();
		PENDING.clear();
		GraphWaits.reset();
		STATS.clear();
		LOG.clear();
		lastDay = Long.MIN_VALUE;
		depth = 0;
	}

	public static void forget(UUID player) {
		// A global walk has a null player, so the comparison is written player.equals(...) and
		// never matches those entries.
		PENDING.removeIf(p -> player.equals(p.ctx.player));
		GraphWaits.forget(player);
		// Player timer keys are "uuid|graph|node", so this prefix matches only this player's
		// timers and leaves the global "|graph|node" keys alone.
		String prefix = player + "|";
		TIMERS.keySet().removeIf(k -> k.startsWith(prefix));
		SPAWNED.remove(player);
	}

	/**
	 * A graph was edited or deleted: drop its pending steps, waits, timers
	 * and stats.
	 */
	public static void graphChanged(String graphId) {
		PENDING.removeIf(p -> p.graph.id.equals(graphId));
		GraphWaits.graphChanged(graphId);
		// Both key shapes carry the graph id between pipes, so one substring test covers player
		// and global timers.
		String part = "|" + graphId + "|";
		TIMERS.keySet().removeIf(k -> k.contains(part));
		STATS.remove(graphId);
	}

	public static Map<String, NodeStats> stats(String graphId) {
		// The empty default is immutable; callers must not add to it.
		return STATS.getOrDefault(graphId, Map.of());
	}

	/**
	 * Fire a trigger. @p player is null for a default graph's global event.
	 * Returns how many graph walks it started.
	 */
	public static int fire(MinecraftServer server, String trigger, @Nullable UUID player,
			Map<String, String> fields, double amount) {
		return fire(server, trigger, player, fields, amount, null);
	}

	/**
	 * @param targets who the event is for; null leaves the run context's
	 *        default targets.
	 */
	public static int fire(MinecraftServer server, String trigger, @Nullable UUID player,
			Map<String, String> fields, double amount, @Nullable List<UUID> targets) {
		if (!enabled()) return 0;
		if (depth >= MAX_DEPTH) {
			Alvovik.LOGGER.warn("[Alvovik] Graph trigger {} ignored: graphs are firing each other too deep", trigger);
			return 0;
		}
		// With a null player only default graphs are searched, so a default graph's global event
		// never reaches per-player graphs.
		List<Graph> graphs = player == null ? GraphStore.defaultGraphs() : GraphStore.graphsFor(player);
		int started = 0;
		for (Graph g : graphs) {
			for (GraphNode n : g.triggers(trigger)) {
				NodeType type = n.nodeType();
				if (type == null) continue;
				if (type.filter != null && !type.filter.matches(n, fields)) continue;
				start(server, g, n, player, fields, amount, targets, false, "event");
				started++;
			}
		}
		return started;
	}

	/**
	 * Re-run the event behind a log entry, now, with the current graph.
	 * Returns null on success or the reason it couldn't.
	 */
	@Nullable
	public static String retrigger(ServerPlayer admin, long runId, boolean dryRun) {
		RunLog.Entry e = LOG.find(runId);
		if (e == null) return "That run isn't in the log any more.";
		Graph g = GraphStore.get(e.graph);
		if (g == null) return "The graph " + e.graph + " doesn't exist any more.";
		if (g.hasErrors()) return "Fix the graph's errors first.";
		GraphNode trigger = g.node(e.triggerNode);
		if (trigger == null || !trigger.type.equals(e.trigger))
			return "That trigger isn't in the graph any more.";
		// Only a player walk needs its player online; a global run (null playerId) may retrigger
		// any time.
		if (e.playerId != null && admin.level().getServer().getPlayerList().getPlayer(e.playerId) == null)
			return e.player + " is offline.";
		start(admin.level().getServer(), g, trigger, e.playerId, e.fields, e.amount, e.targets, dryRun, "retrigger");
		return null;
	}

	/**
	 * Fire a graph on demand, from a chosen trigger or from all its Test
	 * triggers.
	 *
	 * @param nodeId a specific trigger to start from, or null for the test triggers
	 * @return null on success, or the error to show the author
	 */
	@Nullable
	public static String test(ServerPlayer admin, Graph g, @Nullable String nodeId,
			Map<String, String> fields, double amount, boolean dryRun) {
		if (g.hasErrors()) return "Fix the graph's errors first.";
		List<GraphNode> starts = new ArrayList<>();
		if (nodeId != null && g.node(nodeId) != null) {
			GraphNode n = g.node(nodeId);
			NodeType t = n.nodeType();
			if (t == null || t.category != NodeCategory.TRIGGER) return "Pick a trigger node to start from.";
			starts.add(n);
		} else {
			starts.addAll(g.triggers("test"));
		}
		if (starts.isEmpty()) return "Select a trigger, or add a Test trigger.";
		for (GraphNode n : starts) {
			NodeType t = n.nodeType();
			// A global trigger runs without a player; goal_reached is aimed at the author.
			List<UUID> targets = null;
			if (t != null && t.scope == NodeType.Scope.GLOBAL)
				targets = n.type.equals("goal_reached") ? List.of(admin.getUUID()) : List.of();
			UUID player = t != null && t.scope == NodeType.Scope.GLOBAL ? null : admin.getUUID();
			Map<String, String> f = new HashMap<>(fields);
			f.putIfAbsent("player", admin.getGameProfile().getName());
			start(admin.level().getServer(), g, n, player, f, amount, targets, dryRun, "test");
		}
		return null;
	}

	private static void start(MinecraftServer server, Graph g, GraphNode trigger,
			@Nullable UUID player, Map<String, String> fields, double amount, @Nullable List<UUID> targets,
			boolean dryRun, String source) {
		// Copied so putIfAbsent below never writes into the caller's map, which may be immutable
		// such as Map.of().
		Map<String, String> f = new HashMap<>(fields);
		String name = "";
		if (player != null) {
			ServerPlayer online = server.getPlayerList().getPlayer(player);
			// An offline player keeps any name the fields already carry; with neither, the log
			// shows "-".
			name = online != null ? online.getGameProfile().getName() : f.getOrDefault("player", "");
			if (!name.isEmpty()) f.putIfAbsent("player", name);
		}
		// Timer firings from real events are quiet so they don't bury the log.
		boolean quiet = !dryRun && source.equals("event")
			&& (trigger.type.equals("timer") || trigger.type.equals("global_timer"));
		RunLog.Entry entry = LOG.start(g.id, trigger.type, trigger.id, player, name.isEmpty() ? "-" : name,
			amount, f, targets, dryRun, source, quiet);
		// The one-element array is shared by every copy of the context, so all branches of a walk,
		// delayed ones too, spend one MAX_STEPS budget.
		RunContext ctx = new RunContext(server, g, trigger.type, player, amount, f, dryRun, entry, new int[1]);
		if (targets != null) ctx.targets = new ArrayList<>(targets);
		run(g, List.of(new Step(trigger, ctx)));
	}

	/** Continue a walk from a node's output port. */
	static void resume(Graph g, GraphNode node, String port, RunContext ctx) {
		if (!mayContinue(ctx)) return;
		run(g, follow(g, node, port, ctx));
	}

	/**
	 * Whether a parked walk may carry on. Event runs stop once graphs are
	 * disabled; dry runs, tests and retriggers carry on.
	 */
	private static boolean mayContinue(RunContext ctx) {
		// A disabled toggle thus ends parked event walks when they wake, while tests and dry runs
		// an author started finish.
		return enabled() || ctx.dryRun || !ctx.log.source.equals("event");
	}

	// --------------------------------------------------------------------

	private static void run(Graph g, List<Step> first) {
		Deque<Step> stack = new ArrayDeque<>();
		// Pushed in reverse so the first start step is popped first.
		for (int i = first.size() - 1; i >= 0; i--) stack.push(first.get(i));
		depth++;
		try {
			while (!stack.isEmpty()) {
				Step step = stack.pop();
				RunContext ctx = step.ctx;
				// The counter is shared across branches and resumes, so the 257th step anywhere in
				// the walk ends the whole stack, not just this branch.
				if (++ctx.steps[0] > MAX_STEPS) {
					LOG.keep(ctx.log);
					ctx.log.fail("stopped after " + MAX_STEPS + " steps");
					return;
				}
				GraphNode node = step.node;
				ctx.log.visit(node.id);
				NodeType type = node.nodeType();
				// A node whose type is not installed is skipped silently and its wires are not
				// followed.
				if (type == null) continue;

				if (type.category == NodeCategory.ACTION || type.category == NodeCategory.FLOW) {
					LOG.keep(ctx.log);
				}

				Outcome out;
				try {
					out = type.exec.run(node, ctx);
				} catch (RuntimeException e) {
					Alvovik.LOGGER.error("[Alvovik] Graph {} node {} ({}) crashed",
						g.id, node.id, node.type, e);
					out = Outcome.failed("crashed: "
						+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
				}
				record(g, node, out, ctx);
				if (out.port() == null) continue; // the walk ends here

				// "*" fans out to every output the type declares for this node.
				List<String> ports = out.port().equals("*") ? type.outputs(node) : List.of(out.port());
				List<Step> next = new ArrayList<>();
				for (String port : ports) {
					if (out.delays() != null) {
						// Each delay schedules its own copy, so delays [0, 5] run the port now and
						// again after five seconds.
						for (int d : out.delays()) {
							if (d <= 0) next.addAll(follow(g, node, port, ctx));
							else later(g, node, port, ctx, d);
						}
					} else {
						next.addAll(follow(g, node, port, ctx));
					}
				}
				// Depth-first: push in reverse so the first branch runs first.
				for (int i = next.size() - 1; i >= 0; i--) stack.push(next.get(i));
			}
		} finally {
			depth--;
		}
	}

	/** Copy the context for every wire out of this port: they run independently. */
	private static List<Step> follow(Graph g, GraphNode node, String port, RunContext ctx) {
		List<Wire> wires = g.wiresFrom(node.id, port);
		List<Step> out = new ArrayList<>(wires.size());
		for (Wire w : wires) {
			GraphNode to = g.node(w.to());
			// Every wire gets its own context copy so one branch's changes never leak into its
			// siblings; wires to deleted nodes are dropped.
			if (to != null) out.add(new Step(to, ctx.copy()));
		}
		return out;
	}

	private static void later(Graph g, GraphNode node, String port, RunContext ctx, int seconds) {
		// Skipping unwired ports keeps them from using up the pending caps.
		if (g.wiresFrom(node.id, port).isEmpty()) return; // no wires, nothing to delay
		// Global walks count as zero here, so only MAX_PENDING limits them.
		long mine = ctx.player == null ? 0
			: PENDING.stream().filter(p -> ctx.player.equals(p.ctx.player)).count();
		if (PENDING.size() >= MAX_PENDING || mine >= MAX_PENDING_PER_PLAYER) {
			LOG.keep(ctx.log);
			ctx.log.fail("too many delayed steps waiting; this one was dropped");
			return;
		}
		// Stored as a copy so the current walk can keep changing its context without touching the
		// delayed one.
		PENDING.add(new Pending(System.currentTimeMillis() + seconds * 1000L, g, node, port, ctx.copy()));
		ctx.note("waiting " + seconds + "s");
	}

	private static void record(Graph g, GraphNode node, Outcome out, RunContext ctx) {
		if (out.error() != null) LOG.keep(ctx.log);
		// A failure is still written to the log in a dry run; only the stats are left alone.
		if (ctx.dryRun) {
			// A dry run tallies through the log only; it must leave no stats.
			if (out.error() != null) ctx.log.fail(node.id + ": " + out.error());
			return;
		}
		NodeStats s = STATS.computeIfAbsent(g.id, k -> new HashMap<>())
			.computeIfAbsent(node.id, k -> new NodeStats());
		s.runs++;
		if (out.error() != null) {
			s.fails++;
			s.lastError = out.error();
			s.lastFail = System.currentTimeMillis();
			ctx.log.fail(node.id + ": " + out.error());
		}
	}

	// --------------------------------------------------------------------
	// The beat.

	public static void tick(MinecraftServer server, long second) {
		// Delayed steps and waits are drained before the enabled check, so tests still finish
		// while graphs are off; mayContinue filters event walks.
		runDue();
		GraphWaits.tick();
		if (!enabled()) return;

		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			for (Graph g : GraphStore.graphsFor(p.getUUID())) {
				for (GraphNode n : g.triggers("timer")) {
					if (due(p.getUUID() + "|" + g.id + "|" + n.id, second, n.intProp("seconds", 60)))
						start(server, g, n, p.getUUID(), Map.of(), 1.0, null, false, "event");
				}
			}
		}
		for (Graph g : GraphStore.defaultGraphs()) {
			for (GraphNode n : g.triggers("global_timer")) {
				if (due("|" + g.id + "|" + n.id, second, n.intProp("seconds", 300)))
					start(server, g, n, null, Map.of(), 1.0, List.of(), false, "event");
			}
		}

		// 24000 ticks make one Minecraft day; getDayTime 50000 is day 2.
		long day = server.overworld().getDayTime() / 24000L;
		// Only forward jumps fire; setting the time back never fires new_day but resets lastDay.
		if (lastDay != Long.MIN_VALUE && day > lastDay)
			fire(server, "new_day", null, Map.of("day", String.valueOf(day)), 1.0, List.of());
		lastDay = day;
	}

	/** @return whether this node's interval has elapsed. The first call only arms it. */
	private static boolean due(String key, long second, int every) {
		Long next = TIMERS.get(key);
		if (next == null) {
			// The interval is floored at 5 seconds, so a 0 or negative setting fires at most every
			// 5. Next due is measured from the firing second, not the old due time, so a late tick
			// shifts the schedule.
			TIMERS.put(key, second + Math.max(5, every));
			return false;
		}
		if (second < next) return false;
		TIMERS.put(key, second + Math.max(5, every));
		return true;
	}

	private static void runDue() {
		if (PENDING.isEmpty()) return;
		long now = System.currentTimeMillis();
		List<Pending> due = new ArrayList<>();
		// Due entries are pulled out first so a step run now that schedules another delay cannot
		// change PENDING while it is being read.
		Iterator<Pending> it = PENDING.iterator();
		while (it.hasNext()) {
			Pending p = it.next();
			if (p.dueMillis <= now) {
				due.add(p);
				it.remove();
			}
		}
		for (Pending p : due) {
			if (!mayContinue(p.ctx)) continue;
			run(p.graph, follow(p.graph, p.node, p.port, p.ctx));
		}
	}

	// --------------------------------------------------------------------
	// In-memory limiters.

	public static long cooldownLeft(String key) {
		Long until = COOLDOWNS.get(key);
		long left = until == null ? 0 : until - System.currentTimeMillis();
		// An expired entry is removed when read, so the map only shrinks when keys are checked.
		if (left <= 0 && until != null) COOLDOWNS.remove(key);
		return Math.max(0, left);
	}

	public static void startCooldown(String key, int seconds) {
		COOLDOWNS.put(key, System.currentTimeMillis() + seconds * 1000L);
	}

	public static int limitUsed(String key, long sinceMillis) {
		Deque<Long> uses = LIMITS.get(key);
		if (uses == null) return 0;
		int n = 0;
		// Entries are newest first, so only those at or after sinceMillis count toward the window.
		for (long t : uses) if (t >= sinceMillis) n++;
		return n;
	}

	public static void useLimit(String key, int max) {
		Deque<Long> uses = LIMITS.computeIfAbsent(key, k -> new ArrayDeque<>());
		uses.addFirst(System.currentTimeMillis());
		while (uses.size() > Math.max(1, max)) uses.removeLast();
	}

	public static long questDayStartMillis() {
		// Shifting back by the reset hour before taking the date gives the latest reset time at or
		// before now: with hour 4, at 02:00 the day began at 04:00 yesterday.
		LocalDateTime start = LocalDateTime.now()
			.minusHours(AlvovikConfig.DAILY_RESET_HOUR.get())
			.toLocalDate().atStartOfDay()
			.plusHours(AlvovikConfig.DAILY_RESET_HOUR.get());
		return start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Reserve entities under the per-minute cap. Returns how many may spawn.
	 */
	public static int takeEntities(UUID player, int want) {
		long now = System.currentTimeMillis();
		Deque<long[]> spawned = SPAWNED.computeIfAbsent(player, k -> new ArrayDeque<>());
		while (!spawned.isEmpty() && spawned.peekLast()[0] < now - 60_000L) spawned.removeLast();
		long used = 0;
		for (long[] s : spawned) used += s[1];
		// A cap already exceeded, or a negative want, gives 0; nothing is reserved then.
		int allowed = (int) Math.max(0, Math.min(want, caps().entitiesPerMinute() - used));
		if (allowed > 0) spawned.addFirst(new long[]{ now, allowed });
		return allowed;
	}
}
