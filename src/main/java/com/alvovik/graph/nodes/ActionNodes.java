/*
 * Defines the graph's action nodes and the executors behind them. register hands sixteen NodeTypes
 * to the supplied consumer, and each one pairs its props with a static executor that takes a
 * GraphNode and a RunContext and returns an Outcome. Executors read their props, turn amounts into
 * numbers through rawAmount and capped, and fetch online targets from the context. On a dry run
 * they write a note; otherwise they act on the server. The RunContext is the shared state:
 * spawnEntity adds UUIDs to ctx.spawned and sets the spawned field, and despawn later reads and
 * clears both, so it only removes what earlier nodes in the same context put there.
 */
package com.alvovik.graph.nodes;

import com.alvovik.Alvovik;
import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.data.AlvovikJsonConfigs;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.encounter.EncounterManager;
import com.alvovik.encounter.EncounterType;
import com.alvovik.graph.Caps;
import com.alvovik.graph.GraphEngine;
import com.alvovik.graph.GraphNode;
import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.Outcome;
import com.alvovik.graph.Prop;
import com.alvovik.graph.PropKind;
import com.alvovik.graph.RunContext;
import com.alvovik.quest.CommunityGoal;
import com.alvovik.quest.CommunityGoals;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestGenerator;
import com.alvovik.quest.QuestManager;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.quest.Ranks;
import com.alvovik.quest.Targets;
import com.alvovik.util.Carried;
import com.alvovik.util.ItemSpecs;
import com.alvovik.util.WeightedPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Action nodes — the things a graph can DO. Each one:
 *  - acts per online target
 *  - bounds replayable amounts by the caps ({@code Caps})
 *  - tags spawned creatures so they can be found again
 *  - on dry run logs what it WOULD do instead of acting
 */
public final class ActionNodes {
    /**
     * Holds only static members, so it is never instantiated; register is the entry point.
     */
    private ActionNodes() {
    }

    /**
     * Tag that spawnEntity adds to every entity it places, along with the encounter tags when one
     * is attached.
     */
    public static final String TAG = "alvovik_graph";

    /**
     * Shorthand so every node type built here starts with the ACTION category and its executor;
     * callers then chain usesTargets, props and build.
     */
    private static NodeType.Builder action(String id, NodeType.Exec exec) {
        return NodeType.builder(id, NodeCategory.ACTION, exec);
    }

    /**
     * Values for the message node's where dropdown; message treats any value other than actionbar,
     * title and broadcast as chat through its default branch.
     */
    public static final List<String> MESSAGE_PLACES = List.of("chat", "actionbar", "title", "broadcast");
    /**
     * Color names for the message node; message looks each one up with ChatFormatting.getByName
     * and falls back to gold when the name is unknown or names a format rather than a color.
     */
    public static final List<String> COLORS = List.of("white", "gold", "yellow", "aqua", "green", "red", "light_purple", "gray");

    /** Every goal type the dropdown offers. */
    public static List<String> goalTypes() {
        // Built in GoalType.values() order, so the dropdown follows enum declaration order;
        // start_goal and goal_progress both use it and turn the pick back into a type with
        // GoalType.byId.
        List<String> out = new ArrayList<>();
        for (GoalType t : GoalType.values()) out.add(t.id);
        return out;
    }

    private static List<String> givableQuestTypes() {
        // Choices for the type dropdown of give_quest and post_bounty: "any" first, then every
        // quest type id except HELP_TRAVELER and KILL_PLAYER. typeAllowed itself only rules out
        // KILL_PLAYER, so with "any" its filter lets HELP_TRAVELER through.
        List<String> out = new ArrayList<>();
        out.add("any");
        for (QuestType t : QuestType.values())
            if (t != QuestType.HELP_TRAVELER && t != QuestType.KILL_PLAYER) out.add(t.id);
        return out;
    }

    private static List<String> tiersOrRandom() {
        // Tier dropdown with "random" first; tier() checks for that word before passing any other
        // value to QuestTier.byId.
        List<String> out = new ArrayList<>();
        out.add("random");
        out.addAll(TriggerNodes.tiers());
        return out;
    }

    /**
     * Hands each node type to add in a fixed order. Every type except despawn, post_bounty and
     * start_goal calls usesTargets; those three work on ctx.spawned, the board or the server
     * rather than on target players. Prop defaults here are what a fresh node starts with, and
     * several executors repeat them as fallbacks in intProp and numberProp calls, such as 6 and 12
     * for the spawn distances.
     */
    public static void register(Consumer<NodeType> add) {
        // Entities
        add.accept(action("spawn_entity", ActionNodes::spawnEntity).usesTargets().props(
                Prop.of("entity", PropKind.ENTITY, "minecraft:zombie", true),
                Prop.amount("count", "1", 1000),
                Prop.integer("min_distance", 6, 1, 64), Prop.integer("max_distance", 12, 1, 64),
                Prop.text("name", ""), Prop.bool("glowing", false),
                Prop.bool("attack", true), Prop.number("health", 1.0, 0.1, 20.0),
                Prop.number("damage", 1.0, 0.1, 20.0), Prop.bool("with_encounter", false)).build());
        // No props: despawn only reads ctx.spawned, which earlier spawn_entity nodes fill.
        add.accept(action("despawn", ActionNodes::despawn).build());
        // Items. take_item is give_item run in reverse.
        add.accept(action("give_item", ActionNodes::giveItem).usesTargets().props(
                Prop.of("item", PropKind.ITEM, "minecraft:diamond", true),
                Prop.amount("count", "1", 6400)).build());
        // Same props as give_item, but takeItem rounds count through rawAmount directly and does
        // not pass it through capped.
        add.accept(action("take_item", ActionNodes::takeItem).usesTargets().props(
                Prop.of("item", PropKind.ITEM, "minecraft:diamond", true),
                Prop.amount("count", "1", 6400)).build());
        // Economy
        add.accept(action("coins", ActionNodes::coins).usesTargets().props(
                Prop.amount("count", "10", 10_000_000),
                Prop.choice("to", "pocket", List.of("pocket", "bank"))).build());
        // renown lets negative counts through (it only skips zero), so a negative amount lowers
        // renown, floored at 0.
        add.accept(action("renown", ActionNodes::renown).usesTargets()
                .props(Prop.amount("count", "5", 100_000)).build());
        add.accept(action("xp", ActionNodes::xp).usesTargets()
                .props(Prop.amount("count", "50", 100_000)).build());
        add.accept(action("potion_effect", ActionNodes::potion).usesTargets().props(
                Prop.of("effect", PropKind.EFFECT, "minecraft:speed", true),
                Prop.integer("seconds", 30, 1, 3600), Prop.integer("level", 1, 1, 10)).build());
        // Feedback
        add.accept(action("message", ActionNodes::message).usesTargets().props(
                Prop.requiredText("text", "{user} says hi!"),
                Prop.choice("where", "chat", MESSAGE_PLACES),
                Prop.choice("color", "gold", COLORS)).build());
        // The sound id is parsed as written after trimming, without the Targets.normalize step
        // that entity and effect ids get.
        add.accept(action("sound", ActionNodes::sound).usesTargets().props(
                Prop.of("sound", PropKind.SOUND, "minecraft:entity.player.levelup", true),
                Prop.number("volume", 1.0, 0.0, 4.0), Prop.number("pitch", 1.0, 0.5, 2.0)).build());
        // Gameplay handles
        List<String> encounters = new ArrayList<>();
        // random leads the list; when startEncounter sees it, it makes a weighted pick for each
        // target.
        encounters.add("random");
        encounters.addAll(TriggerNodes.encounters());
        add.accept(action("start_encounter", ActionNodes::startEncounter).usesTargets()
                .props(Prop.choice("encounter", "random", encounters)).build());
        // Quests go to each online target, and with tier random the tier is drawn from that
        // player's own rank.
        add.accept(action("give_quest", ActionNodes::giveQuest).usesTargets().props(
                Prop.choice("type", "any", givableQuestTypes()),
                Prop.choice("tier", "random", tiersOrRandom())).build());
        // No targets: the bounty is generated for the board, and with tier random it is drawn
        // using the top rank from Ranks.maxRank.
        add.accept(action("post_bounty", ActionNodes::postBounty).props(
                Prop.choice("type", "any", givableQuestTypes()),
                Prop.choice("tier", "random", tiersOrRandom()),
                Prop.text("title", "")).build());
        // Server-wide: start_goal creates one community goal and clamps its reward to the coin and
        // renown caps.
        add.accept(action("start_goal", ActionNodes::startGoal).props(
                Prop.choice("goal", "kill_mob", goalTypes()),
                Prop.text("target", "any"),
                Prop.text("title", ""), Prop.amount("count", "100", 1_000_000),
                Prop.integer("days", 3, 1, 365),
                Prop.integer("coins", 250, 0, 10_000_000),
                Prop.integer("renown", 20, 0, 100_000)).build());
        // Unlike start_goal, this only adds progress to goals already running, credited through
        // each online target.
        add.accept(action("goal_progress", ActionNodes::goalProgress).usesTargets().props(
                Prop.choice("goal", "kill_mob", goalTypes()), Prop.text("target", "any"),
                Prop.amount("count", "1", 100_000)).build());
        // The escape hatch.
        add.accept(action("run_command", ActionNodes::runCommand).usesTargets().props(
                Prop.requiredText("command", "say {user} helped {player}"),
                Prop.choice("as", "server", List.of("server", "each_target"))).build());
    }

    // ----- amounts -------------------------------------------------------------

    /**
     * A numeric prop that might be a fixed number ("5") or a field reference
     * ("{amount}", "{coins}"). Empty or "amount" uses the trigger amount.
     */
    public static double rawAmount(GraphNode n, String key, RunContext ctx) {
        // Trimmed first, so " 5 " parses as 5 and a blank prop counts as empty.
        String v = n.prop(key).trim();
        // Both the empty string and the word amount, in any case, mean the run's trigger amount: a
        // prop left blank on a node fired with amount 12 yields 12.0.
        if (v.isEmpty() || v.equalsIgnoreCase("amount")) return ctx.amount;
        try {
            // Decimal text such as "2.5" comes back unrounded; rounding is left to callers like
            // capped.
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // A field reference — resolve it, falling back to 0.
            return ctx.number(v, 0.0);
        }
    }

    /** A safe integer amount, clamped to a hard ceiling. */
    private static long capped(GraphNode n, String key, RunContext ctx, long cap) {
        // Math.round rounds half up, so 7.5 becomes 8 and -0.5 becomes 0.
        long want = Math.round(rawAmount(n, key, ctx));
        // A negative cap turns the ceiling off. Only the top is limited: a negative want falls
        // through unchanged and each caller decides what to do with it. For example, want 8 with
        // cap 5 writes a note and returns 5.
        if (cap >= 0 && want > cap) {
            ctx.note(n.type + ": " + want + " is over the cap, using " + cap);
            return cap;
        }
        return want;
    }

    private static Outcome noTargets(RunContext ctx) {
        // The message separates a graph with no targets at all from one whose targets are all
        // offline, based on whether ctx.targets is empty.
        return Outcome.failed(ctx.targets.isEmpty() ? "no targets" : "no target is online");
    }

    // ----- Entities ------------------------------------------------------------

    /**
     * Spawn an entity near the target. Caps on count and per-minute rate are
     * enforced, and spots without room are skipped. The spawned UUIDs go into
     * ctx.spawned so a later despawn node can find them.
     */
    private static Outcome spawnEntity(GraphNode n, RunContext ctx) {
        // Ids go through Targets.normalize before parsing; tryParse gives null for text that isn't
        // a valid resource location, which ends in the unknown-entity failure below.
        ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(n.prop("entity")));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return Outcome.failed("unknown entity " + n.prop("entity"));
        // Players are refused outright, before any caps are read or anything is spawned.
        if (type == EntityType.PLAYER) return Outcome.failed("players can't be spawned");
        Caps caps = GraphEngine.caps();
        // Two limits apply: this per-node ceiling from caps.entities(), then the per-minute budget
        // taken for each player below.
        long count = capped(n, "count", ctx, caps.entities());
        // Zero or negative counts end the node as done without looking at targets.
        if (count <= 0) return Outcome.done();
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        int minD = n.intProp("min_distance", 6);
        // Keeps the ring valid when the props are swapped: min 10 with max 5 becomes 10 to 10.
        int maxD = Math.max(minD, n.intProp("max_distance", 12));
        int total = 0;
        for (ServerPlayer p : targets) {
            // A dry run notes the full count and never touches the per-minute budget, so it
            // neither uses up nor reports the rate cap.
            if (ctx.dryRun) {
                ctx.note("would spawn " + count + " " + id + " near " + p.getGameProfile().getName());
                continue;
            }
            // takeEntities returns how many of the wanted spawns this player's budget grants, and
            // the loop below runs at most that many times: count 8 with 3 allowed spawns up to 3.
            int allowed = GraphEngine.takeEntities(p.getUUID(), (int) count);
            if (allowed < count)
                ctx.note("per-minute entity cap: " + allowed + " of " + count + " for " + p.getGameProfile().getName());
            ServerLevel level = p.serverLevel();
            // The name is filled with ctx.fill for this target, so each player's spawns can carry
            // a different name; a blank prop skips filling.
            String name = n.prop("name").isBlank() ? "" : ctx.fill(n.prop("name"), p);
            // Attach the spawns to the player's active encounter quest, if asked and there is one.
            Quest encounter = n.boolProp("with_encounter")
                    ? QuestManager.profile(p).active.stream().filter(q -> !q.encounterTag.isEmpty()).findFirst().orElse(null)
                    : null;
            // Each pass looks for its own spot with findSpawnPos; a null spot skips only that one
            // spawn, so fewer than allowed may appear.
            for (int i = 0; i < allowed; i++) {
                BlockPos pos = EncounterManager.findSpawnPos(level, p.blockPosition(), minD, maxD, level.getRandom());
                if (pos == null) continue; // no room here; don't force it
                Entity e = type.create(level);
                // A null from create ends this player's whole loop rather than skipping a single
                // spawn.
                if (e == null) break;
                // Centred on the block (x + 0.5, z + 0.5), with a random yaw from 0 to 360 degrees
                // and level pitch.
                e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
                // Every summoned thing carries this tag so it can always be found again.
                e.addTag(TAG);
                // Encounter spawns also get the shared alvovik_encounter tag and the quest's own
                // tag, and their UUIDs go into the quest's encounterEntities as well as
                // ctx.spawned.
                if (encounter != null) {
                    e.addTag("alvovik_encounter");
                    e.addTag(encounter.encounterTag);
                    encounter.encounterEntities.add(e.getUUID());
                }
                // Names longer than 40 characters are cut to their first 40.
                if (!name.isEmpty()) {
                    e.setCustomName(Component.literal(name.length() > 40 ? name.substring(0, 40) : name));
                    e.setCustomNameVisible(true);
                }
                if (n.boolProp("glowing")) e.setGlowingTag(true);
                if (e instanceof Mob mob) {
                    // Mob setup runs before the boosts, so the health and damage modifiers stack
                    // on top of whatever finalizeMobSpawn sets.
                    EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
                    // A multiplier of 1.0 passes 0 to boost, which adds nothing; 2.0 passes 1.0,
                    // which doubles the base value.
                    boost(mob, Attributes.MAX_HEALTH, "graph_health", n.numberProp("health", 1.0) - 1.0);
                    boost(mob, Attributes.ATTACK_DAMAGE, "graph_damage", n.numberProp("damage", 1.0) - 1.0);
                    // Refills health after the MAX_HEALTH modifier; raising max health does not
                    // raise current health, so without this a boosted mob would start at its old
                    // health.
                    mob.setHealth(mob.getMaxHealth());
                    // With attack on, the mob targets the player it was spawned for, not the other
                    // targets.
                    if (n.boolProp("attack")) mob.setTarget(p);
                }
                // The entity joins the level only after its tags, name and attributes are set.
                level.addFreshEntityWithPassengers(e);
                level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 6, 0.3, 0.4, 0.3, 0.01);
                // ctx.spawned lives on the context, so later despawn nodes can remove these.
                ctx.spawned.add(e.getUUID());
                total++;
            }
        }
        if (!ctx.dryRun) {
            // The field holds the size of ctx.spawned, which includes earlier spawn nodes in this
            // context, not just this node's total.
            ctx.fields.put("spawned", String.valueOf(ctx.spawned.size()));
            ctx.note("spawned " + total + " " + id);
            // Fails only when no spawn landed for any target; a partial run still counts as done.
            if (total == 0) return Outcome.failed("no room to spawn " + id);
        }
        return Outcome.done();
    }

    /** Remove whatever this graph spawned. */
    private static Outcome despawn(GraphNode n, RunContext ctx) {
        // Nothing spawned means done, not failure.
        if (ctx.spawned.isEmpty()) return Outcome.done();
        if (ctx.dryRun) {
            ctx.note("would remove " + ctx.spawned.size() + " spawned");
            return Outcome.done();
        }
        int removed = 0;
        // Each UUID is looked up level by level; the break stops at the first level that returns
        // an entity, whether it is alive or not.
        for (UUID id : ctx.spawned) {
            for (ServerLevel level : ctx.server.getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e == null) continue;
                // Only living entities are discarded and counted, so spawns that were already
                // killed leave the list without adding to removed.
                if (e.isAlive()) {
                    level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
                    e.discard();
                    removed++;
                }
                break;
            }
        }
        // The list and the spawned field are reset even for UUIDs that no level knew, so a second
        // despawn does nothing.
        ctx.spawned.clear();
        ctx.fields.put("spawned", "0");
        ctx.note("removed " + removed + " spawned");
        return Outcome.done();
    }

    /** How many of an item the player carries. */
    public static int countItem(ServerPlayer p, ItemStack one) {
        // Sums stack counts over Carried.stacks. A stack counts only when both item and components
        // match one, so a renamed or enchanted copy of the item is left out.
        int n = 0;
        for (ItemStack s : Carried.stacks(p))
            if (ItemStack.isSameItemSameComponents(s, one)) n += s.getCount();
        return n;
    }

    // ----- Items ----------------------------------------------------------------

    /**
     * Take items OFF the target — the inverse of give_item. Players who are
     * short are skipped rather than half-taken from; fails if nobody had enough.
     */
    private static Outcome takeItem(GraphNode n, RunContext ctx) {
        // Not passed through capped; only the rounding from rawAmount applies.
        long count = Math.round(rawAmount(n, "count", ctx));
        if (count <= 0) return Outcome.done();
        // ItemSpecs.parse gets a base count of 1, since the stack only serves as a template for
        // matching.
        var parsed = ItemSpecs.parse(n.prop("item"), 1, ctx.server.registryAccess());
        if (parsed.isEmpty()) return Outcome.failed("bad item " + n.prop("item"));
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        ItemStack one = parsed.get();
        int took = 0;
        for (ServerPlayer p : targets) {
            String name = p.getGameProfile().getName();
            // Checked before anything is taken, so a player either gives the full count or is left
            // untouched.
            if (countItem(p, one) < count) {
                ctx.note(name + " doesn't have " + count + " " + n.prop("item"));
                continue;
            }
            // In a dry run, a player who has enough still counts toward took, so the dry-run
            // outcome matches what a real run would report.
            if (ctx.dryRun) {
                ctx.note("would take " + count + " " + n.prop("item") + " from " + name);
                took++;
                continue;
            }
            long left = count;
            // Drains matching stacks in the order Carried.stacks yields them: count 10 over stacks
            // of 6 and 8 takes 6, then 4, leaving 4.
            for (ItemStack s : Carried.stacks(p)) {
                if (left <= 0) break;
                if (!ItemStack.isSameItemSameComponents(s, one)) continue;
                int take = (int) Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
            ctx.note("took " + count + " " + n.prop("item") + " from " + name);
            took++;
        }
        // Done if at least one target paid, even when others were short.
        return took > 0 ? Outcome.done() : Outcome.failed("nobody had " + count + " " + n.prop("item"));
    }

    /**
     * Adds a permanent modifier named by Alvovik.id(path) with ADD_MULTIPLIED_BASE, so add is a
     * fraction of the base value. Attributes the mob lacks and an add of 0 are skipped. The floor
     * of -0.9 keeps at least 10% of the base: health 0.1 gives add -0.9 and 10% max health.
     */
    private static void boost(Mob mob, Holder<Attribute> attribute, String path, double add) {
        AttributeInstance inst = mob.getAttribute(attribute);
        if (inst == null || add == 0) return;
        inst.addPermanentModifier(new AttributeModifier(Alvovik.id(path), Math.max(-0.9, add), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static Outcome giveItem(GraphNode n, RunContext ctx) {
        // Capped by caps.items() per node, and each online target then receives the full capped
        // count.
        long count = capped(n, "count", ctx, GraphEngine.caps().items());
        if (count <= 0) return Outcome.done();
        var parsed = ItemSpecs.parse(n.prop("item"), 1, ctx.server.registryAccess());
        if (parsed.isEmpty()) return Outcome.failed("bad item " + n.prop("item"));
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        ItemStack one = parsed.get();
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would give " + count + " " + n.prop("item") + " to " + p.getGameProfile().getName());
                continue;
            }
            long left = count;
            while (left > 0) {
                // Splits the count into stacks no larger than the item's max stack size: 150
                // diamonds go in as 64, 64 and 22.
                int stack = (int) Math.min(left, one.getMaxStackSize());
                // copyWithCount leaves the template one unchanged for the next pass and the next
                // player.
                p.getInventory().placeItemBackInInventory(one.copyWithCount(stack));
                left -= stack;
            }
            ctx.note("gave " + count + " " + n.prop("item") + " to " + p.getGameProfile().getName());
        }
        return Outcome.done();
    }

    // ----- Economy -------------------------------------------------------------

    private static Outcome coins(GraphNode n, RunContext ctx) {
        // Capped by caps.coins(); the same capped count is paid to every online target.
        long count = capped(n, "count", ctx, GraphEngine.caps().coins());
        if (count <= 0) return Outcome.done();
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        // Any to value other than bank pays into the pocket.
        boolean bank = n.prop("to").equals("bank");
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would pay " + Coins.format(count) + " to " + p.getGameProfile().getName());
                continue;
            }
            PlayerProfile profile = QuestManager.profile(p);
            // Bank deposits carry the transaction key and the graph's name; pocket payments go
            // through Coins.give instead.
            if (bank) Bank.add(profile, count, "alvovik.tx.graph", ctx.graph.name);
            else Coins.give(p, count);
            // totalEarned grows either way, so bank and pocket payouts count the same.
            profile.totalEarned += count;
            // The true argument shows this on the action bar rather than in chat.
            p.displayClientMessage(Component.translatable("alvovik.graph.coins_received", Coins.text(count)).withStyle(ChatFormatting.GOLD), true);
        }
        return Outcome.done();
    }

    private static Outcome renown(GraphNode n, RunContext ctx) {
        long count = capped(n, "count", ctx, GraphEngine.caps().renown());
        // Only zero is skipped; negative counts pass through and subtract.
        if (count == 0) return Outcome.done();
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would give " + count + " renown to " + p.getGameProfile().getName());
                continue;
            }
            PlayerProfile profile = QuestManager.profile(p);
            // Rank is read before and after the change so announceRankUp can compare the two.
            int before = QuestManager.rank(profile);
            // The sum is floored at 0 and then cast to int: renown 3 with count -10 gives 0.
            profile.renown = (int) Math.max(0, profile.renown + count);
            QuestManager.announceRankUp(p, before, QuestManager.rank(profile));
            // Synced after the change so the player's client gets the new renown.
            QuestManager.sync(p);
        }
        return Outcome.done();
    }

    private static Outcome xp(GraphNode n, RunContext ctx) {
        // Capped by caps.xp() and cast to int when given.
        long count = capped(n, "count", ctx, GraphEngine.caps().xp());
        if (count <= 0) return Outcome.done();
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would give " + count + " XP to " + p.getGameProfile().getName());
                continue;
            }
            // Gives raw experience points, not levels.
            p.giveExperiencePoints((int) count);
        }
        return Outcome.done();
    }

    private static Outcome potion(GraphNode n, RunContext ctx) {
        // Effect ids are normalized like entity ids; a null from tryParse and an unregistered id
        // both end in the unknown-effect failure.
        ResourceLocation id = ResourceLocation.tryParse(Targets.normalize(n.prop("effect")));
        Optional<Holder.Reference<MobEffect>> effect = id == null ? Optional.empty()
                : BuiltInRegistries.MOB_EFFECT.getHolder(id);
        if (effect.isEmpty()) return Outcome.failed("unknown effect " + n.prop("effect"));
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        // Seconds become ticks at 20 per second: 30 seconds is 600 ticks.
        int ticks = n.intProp("seconds", 30) * 20;
        // Level 1 is amplifier 0; values below 1 also give 0.
        int amp = Math.max(0, n.intProp("level", 1) - 1);
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would give " + id + " to " + p.getGameProfile().getName());
                continue;
            }
            // Each target gets a fresh instance built from the same effect holder, duration and
            // amplifier.
            p.addEffect(new MobEffectInstance(effect.get(), ticks, amp));
        }
        return Outcome.done();
    }

    // ----- Feedback ------------------------------------------------------------

    private static Outcome message(GraphNode n, RunContext ctx) {
        // getByName can also return non-color formats such as bold, which isColor rejects.
        ChatFormatting color = ChatFormatting.getByName(n.prop("color"));
        if (color == null || !color.isColor()) color = ChatFormatting.GOLD;
        String where = n.prop("where");
        // A broadcast goes out once to everyone, filled with no player, and does not need any
        // online targets.
        if (where.equals("broadcast")) {
            MutableComponent text = Component.literal(ctx.fill(n.prop("text"), null)).withStyle(color);
            if (ctx.dryRun) ctx.note("would announce: " + text.getString());
            else ctx.server.getPlayerList().broadcastSystemMessage(text, false);
            return Outcome.done();
        }
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        for (ServerPlayer p : targets) {
            // Placeholders are filled for the player this line is going to.
            MutableComponent text = Component.literal(ctx.fill(n.prop("text"), p)).withStyle(color);
            if (ctx.dryRun) {
                ctx.note("would tell " + p.getGameProfile().getName() + ": " + text.getString());
                continue;
            }
            // Any where value besides actionbar and title, including chat, lands in the default
            // branch.
            switch (where) {
                case "actionbar" -> p.displayClientMessage(text, true);
                case "title" -> {
                    // Timings are in ticks: 10 to fade in, 50 to stay, 20 to fade out.
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
                    // The text goes in as the subtitle; the empty title sent after it is what puts
                    // the pair on screen, so this order matters.
                    p.connection.send(new ClientboundSetSubtitleTextPacket(text));
                    p.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
                }
                default -> p.sendSystemMessage(text);
            }
        }
        return Outcome.done();
    }

    private static Outcome sound(GraphNode n, RunContext ctx) {
        // Trimmed but not normalized, unlike the entity and effect ids.
        ResourceLocation id = ResourceLocation.tryParse(n.prop("sound").trim());
        SoundEvent sound = id == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(id).orElse(null);
        if (sound == null) return Outcome.failed("unknown sound " + n.prop("sound"));
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        // Volume and pitch fall back to 1.0 when the prop gives no number.
        float volume = (float) n.numberProp("volume", 1.0);
        float pitch = (float) n.numberProp("pitch", 1.0);
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would play " + id + " at " + p.getGameProfile().getName());
                continue;
            }
            // Everyone near the player hears it, the way a world sound should.
            p.level().playSound(null, p.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
        }
        return Outcome.done();
    }

    // ----- Gameplay handles ----------------------------------------------------

    private static Outcome startEncounter(GraphNode n, RunContext ctx) {
        // The config switch is checked before targets, so a disabled server fails even with no one
        // online.
        if (!AlvovikConfig.ENCOUNTERS_ENABLED.get()) return Outcome.failed("encounters are switched off");
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        int started = 0;
        for (ServerPlayer p : targets) {
            // With random, each target gets its own weighted pick from the encounters config using
            // that player's random, and types missing from the weights map count as 0.
            EncounterType type = n.prop("encounter").equals("random")
                    ? WeightedPicker.pick(List.of(EncounterType.values()),
                    t -> AlvovikJsonConfigs.encounters().weights.getOrDefault(t, 0), p.getRandom())
                    : EncounterType.byId(n.prop("encounter"));
            // A null type fails the whole node at once, even if earlier targets already had an
            // encounter started.
            if (type == null) return Outcome.failed("no encounter type has a weight above 0");
            if (ctx.dryRun) {
                ctx.note("would start a " + type.id + " encounter for " + p.getGameProfile().getName());
                // A dry run counts every target as started, because EncounterManager.start is
                // never called.
                started++;
                continue;
            }
            // Players for whom start returns false are not counted.
            if (EncounterManager.start(p, type)) {
                ctx.note("started " + type.id + " for " + p.getGameProfile().getName());
                started++;
            }
        }
        // Done if an encounter started for any target.
        return started > 0 ? Outcome.done() : Outcome.failed("the encounter couldn't start here");
    }

    private static QuestTier tier(GraphNode n, int rank, RunContext ctx) {
        // With random, the tier is drawn for the given rank using the overworld's random; any
        // other value goes to QuestTier.byId.
        String t = n.prop("tier");
        if (t.equals("random")) return QuestGenerator.randomTier(rank, ctx.server.overworld().getRandom(), false);
        return QuestTier.byId(t);
    }

    private static boolean typeAllowed(GraphNode n, QuestType t) {
        String want = n.prop("type");
        // KILL_PLAYER is refused even under any; otherwise any accepts every type and a specific
        // id accepts only itself.
        return t != QuestType.KILL_PLAYER && (want.equals("any") || want.equals(t.id));
    }

    private static Outcome giveQuest(GraphNode n, RunContext ctx) {
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        int given = 0;
        for (ServerPlayer p : targets) {
            // The tier is chosen per target from that player's rank, so two targets can get
            // different tiers.
            QuestTier tier = tier(n, QuestManager.rank(QuestManager.profile(p)), ctx);
            // typeAllowed is applied inside generation as the type filter; a null quest means none
            // could be made for this player, who is then skipped.
            Quest q = QuestGenerator.generate(QuestGenerator.Context.forPlayer(p, QuestSource.ADMIN), tier,
                    t -> typeAllowed(n, t), p.getRandom());
            if (q == null) continue;
            // Real runs hand the quest over through QuestManager.accept.
            if (ctx.dryRun) ctx.note("would give " + p.getGameProfile().getName() + " a " + tier.id + " " + q.type.id + " quest");
            else QuestManager.accept(p, q, false);
            // Counted in a dry run as well.
            given++;
        }
        return given > 0 ? Outcome.done() : Outcome.failed("no quest of that type can be made right now");
    }

    private static Outcome postBounty(GraphNode n, RunContext ctx) {
        // Board bounties use the highest rank from Ranks.maxRank when picking a random tier.
        QuestTier tier = tier(n, Ranks.maxRank(), ctx);
        Quest q = QuestGenerator.generate(QuestGenerator.Context.forBoard(ctx.server), tier,
                t -> typeAllowed(n, t), ctx.server.overworld().getRandom());
        if (q == null) return Outcome.failed("no bounty of that type can be made right now");
        if (ctx.dryRun) {
            ctx.note("would post a " + tier.id + " " + q.type.id + " bounty");
            return Outcome.done();
        }
        // Pinned, with a custom title cut to 40 characters; a blank title prop leaves an empty
        // customTitle.
        q.pinned = true;
        String title = ctx.fill(n.prop("title"), null).trim();
        q.customTitle = title.substring(0, Math.min(40, title.length()));
        // Inserted at index 0, the head of the board list.
        AlvovikData.get(ctx.server).board.add(0, q);
        // Every player is told, with the title in the tier's color and the reward's description.
        ctx.server.getPlayerList().broadcastSystemMessage(
                Component.translatable("alvovik.admin.special_posted", q.title().withStyle(tier.color), q.reward.describe())
                        .withStyle(ChatFormatting.GOLD), false);
        return Outcome.done();
    }

    private static Outcome startGoal(GraphNode n, RunContext ctx) {
        GoalType type = GoalType.byId(n.prop("goal"));
        if (type == null) return Outcome.failed("unknown goal type " + n.prop("goal"));
        // The goal type normalizes the target and then checks it against the registries, so a bad
        // id fails before anything starts.
        String target = type.normalize(n.prop("target"));
        if (!type.validTarget(target, ctx.server.registryAccess()))
            return Outcome.failed("'" + n.prop("target") + "' isn't a valid target for " + type.id);
        // Rounded, then clamped to 1..1,000,000: count 0 becomes 1 and 2.4 becomes 2.
        long amount = Math.max(1, Math.min(1_000_000L, Math.round(rawAmount(n, "count", ctx))));
        if (ctx.dryRun) {
            ctx.note("would start a " + type.id + " goal for " + amount);
            return Outcome.done();
        }
        String title = ctx.fill(n.prop("title"), null).trim();
        // The title is filled with no player and cut to 40 characters; days come from the days
        // prop, with 3 as the fallback.
        CommunityGoal g = CommunityGoals.create(type, target, title.substring(0, Math.min(40, title.length())),
                (int) amount, n.intProp("days", 3));
        Caps caps = GraphEngine.caps();
        // Rewards are clamped between 0 and the coin and renown caps before start: coins 5,000
        // under a coin cap of 1,000 becomes 1,000.
        g.reward.coins = Math.max(0, Math.min(caps.coins(), n.intProp("coins", 250)));
        g.reward.renown = Math.max(0, Math.min(caps.renown(), n.intProp("renown", 20)));
        // start runs last, after the reward is set.
        CommunityGoals.start(ctx.server, g);
        return Outcome.done();
    }

    private static Outcome goalProgress(GraphNode n, RunContext ctx) {
        GoalType type = GoalType.byId(n.prop("goal"));
        if (type == null) return Outcome.failed("unknown goal type " + n.prop("goal"));
        String want = type.normalize(n.prop("target"));
        // Rounded, clamped to 0..100,000, then cast to int: 250,000 becomes 100,000 and negatives
        // become 0.
        int amount = (int) Math.max(0, Math.min(100_000, Math.round(rawAmount(n, "count", ctx))));
        // So zero and negative amounts end as done without adding any progress.
        if (amount <= 0) return Outcome.done();
        List<ServerPlayer> targets = ctx.onlineTargets();
        if (targets.isEmpty()) return noTargets(ctx);
        // Progress is credited once per online target, so two targets add twice the amount.
        for (ServerPlayer p : targets) {
            if (ctx.dryRun) {
                ctx.note("would add " + amount + " to " + type.id + " goals for " + p.getGameProfile().getName());
                continue;
            }
            // An "any" target matches every goal target.
            CommunityGoals.progress(p, type, t -> want.equals("any") || t.equals(want), amount);
        }
        return Outcome.done();
    }

    // ----- run_command ---------------------------------------------------------

    private static Outcome runCommand(GraphNode n, RunContext ctx) {
        String template = n.prop("command").trim();
        // One leading slash is dropped, so "/say hi" and "say hi" run the same.
        if (template.startsWith("/")) template = template.substring(1);
        // Checked after trimming and stripping, so a lone "/" fails.
        if (template.isEmpty()) return Outcome.failed("no command");
        // each_target runs the command once per online player, filled for that player and sent
        // from them; any other value runs it once as the server, filled with no player.
        if (n.prop("as").equals("each_target")) {
            List<ServerPlayer> targets = ctx.onlineTargets();
            if (targets.isEmpty()) return noTargets(ctx);
            for (ServerPlayer p : targets) run(ctx, ctx.fillCommand(template, p), p);
        } else {
            run(ctx, ctx.fillCommand(template, null), null);
        }
        // Returns done whatever the commands did; the result of performPrefixedCommand is not
        // read.
        return Outcome.done();
    }

    private static void run(RunContext ctx, String command, ServerPlayer at) {
        // A dry run notes the filled command and runs nothing.
        if (ctx.dryRun) {
            ctx.note("would run /" + command);
            return;
        }
        // Either as the server (the default) or from a player's own position
        // at permission level 2.
        CommandSourceStack source = at == null
                ? ctx.server.createCommandSourceStack()
                : at.createCommandSourceStack().withPermission(2);
        // The command's own feedback is suppressed, so only the note records that it ran.
        ctx.server.getCommands().performPrefixedCommand(source.withSuppressedOutput(), command);
        ctx.note("ran /" + command);
    }
}
