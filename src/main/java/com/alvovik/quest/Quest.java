package com.alvovik.quest;

import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * A single quest, with its display text and its NBT form.
 */
public class Quest {

    public UUID id = UUID.randomUUID();
    public QuestType type = QuestType.KILL_MOB;
    public QuestTier tier = QuestTier.NORMAL;
    public QuestSource source = QuestSource.BOARD;

    /**
     * Translation key for the title, empty for the type's default title.
     */
    public String titleKey = "";
    /**
     * A literal title, which takes precedence over {@link #titleKey}.
     */
    public String customTitle = "";

    public boolean pinned;

    /**
     * What the quest is about, such as a pool entry's target or a hunted player's
     * name. Empty for travel quests.
     */
    public String target = "";
    /**
     * What the target is called, for display.
     */
    public Component targetName = Component.empty();

    public int amount = 1;
    public int progress;

    // travel
    public String dimension = "";
    public int x;
    public int z;
    /**
     * {@link Integer#MIN_VALUE} when unset.
     */
    public int y = Integer.MIN_VALUE;
    /**
     * Board travel quests are phrased relative to where the player asks.
     */
    public boolean relative;
    public int radius = 8;
    /**
     * A translation key starting with "alvovik." or literal text shown as typed.
     */
    public String placeName = "";

    /**
     * The player being hunted, when the target is a player.
     */
    @Nullable
    public UUID targetPlayer;

    public String encounterTag = "";
    /**
     * UUIDs of the entities belonging to this quest's encounter.
     */
    public final List<UUID> encounterEntities = new ArrayList<>();

    public QuestReward reward = new QuestReward();

    /**
     * Ticks remaining, or -1 for no limit.
     */
    public int ticksLeft = -1;
    /**
     * The rank needed to take this quest at all.
     */
    public int minRank;

    public boolean completed;
    public boolean tracked;

    public boolean isReady() {
        // Progress may exceed the amount, so readiness uses >= rather than equality.
        return progress >= amount;
    }

    public boolean hasTimeLimit() {
        return ticksLeft >= 0;
    }

    public MutableComponent title() {
        if (!customTitle.isEmpty()) {
            return Component.literal(customTitle);
        }
        // With no title key the default key is built from the type id, e.g.
        // "alvovik.quest.kill_mob" style keys.
        return Component.translatable(titleKey.isEmpty() ? "alvovik.quest." + type.id : titleKey);
    }

    /**
     * A travel quest's destination: a translated name, or proper nouns as written.
     */
    public Component place() {
        // Only keys under the mod's own prefix are translated, so a typed place name that happens
        // to match some other key still shows literally.
        return placeName.startsWith("alvovik.") ? Component.translatable(placeName) : Component.literal(placeName);
    }

    /**
     * The one-line objective.
     */
    public MutableComponent objective() {
        // Intro quests share one fixed objective whatever their type.
        if (source == QuestSource.INTRO) {
            return Component.translatable("alvovik.intro.board.objective");
        }
        return switch (type) {
            case KILL_PLAYER -> Component.translatable("alvovik.objective.kill_player", targetName);
            // Relative offers show a rounded distance and a compass point instead of coordinates,
            // because the absolute spot depends on where the player stands.
            case TRAVEL -> relative
                    ? Component.translatable("alvovik.objective.travel_offer", place(),
                    roundedDistance(), Component.translatable(directionKey(x, z)))
                    : Component.translatable("alvovik.objective.travel", place(), x, z);
            case TRADE -> Component.translatable("alvovik.objective.trade", targetName, amount);
            case EXPLORE_BIOME -> Component.translatable("alvovik.objective.explore_biome", targetName);
            case VISIT_STRUCTURE -> Component.translatable("alvovik.objective.visit_structure", targetName);
            default -> Component.translatable("alvovik.objective." + type.id, amount, targetName);
        };
    }

    public String progressText() {
        // Progress past the amount is shown as the amount, so the text never reads like "5/3".
        return Math.min(progress, amount) + "/" + amount;
    }

    public float progressFraction() {
        // A non-positive amount counts as finished, which also keeps the division from running on
        // zero.
        return amount <= 0 ? 1F : Mth.clamp((float) progress / amount, 0F, 1F);
    }

    /**
     * Distance to the offset, rounded to 50 blocks and at least 50.
     */
    private int roundedDistance() {
        // Whole blocks, computed in doubles so a large offset cannot overflow int before the
        // square root.
        int d = (int) Math.sqrt((double) x * x + (double) z * z);
        // Rounds to the nearest 50 with a floor of 50, e.g. an offset of (120, 160) is 200 blocks
        // and stays 200, while 20 blocks reads as 50.
        return Math.max(50, Math.round(d / 50F) * 50);
    }

    /**
     * Compass direction key of an offset, e.g. "alvovik.dir.north".
     */
    public static String directionKey(double dx, double dz) {
        String[] points = {"north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"};
        // Minecraft north is -Z; compass degrees start north and go clockwise.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Each point covers 45 degrees centred on it; floorMod maps negative angles, and the
        // rounding of -180 or 180 to index 4, into 0 to 7. An offset of (0, -10) gives angle 0 and
        // "north", and (10, 0) gives 90 and "east".
        int index = Math.floorMod((int) Math.round(angle / 45D), 8);
        return "alvovik.dir." + points[index];
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        Tags.store(tag, "id", UUIDUtil.CODEC, id);
        tag.putString("type", type.id);
        tag.putString("tier", tier.id);
        tag.putString("source", source.name());
        if (!titleKey.isEmpty()) {
            tag.putString("title", titleKey);
        }
        if (!customTitle.isEmpty()) {
            tag.putString("customTitle", customTitle);
        }
        if (pinned) {
            tag.putBoolean("pinned", true);
        }
        tag.putString("target", target);
        tag.putString("targetName", Stacks.json(registries, targetName));
        tag.putInt("amount", amount);
        tag.putInt("progress", progress);
        if (!dimension.isEmpty()) {
            tag.putString("dim", dimension);
        }
        tag.putInt("x", x);
        tag.putInt("z", z);
        // The unset marker is left out of the tag, and load restores it from the key's absence.
        if (y != Integer.MIN_VALUE) {
            tag.putInt("y", y);
        }
        tag.putBoolean("relative", relative);
        tag.putInt("radius", radius);
        if (!placeName.isEmpty()) {
            tag.putString("place", placeName);
        }
        if (targetPlayer != null) {
            Tags.store(tag, "targetPlayer", UUIDUtil.CODEC, targetPlayer);
        }
        if (!encounterTag.isEmpty()) {
            tag.putString("encTag", encounterTag);
        }
        if (!encounterEntities.isEmpty()) {
            ListTag list = new ListTag();
            for (UUID uuid : encounterEntities) {
                list.add(new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)));
            }
            tag.put("encEntities", list);
        }
        tag.put("reward", reward.save(registries));
        tag.putInt("ticksLeft", ticksLeft);
        tag.putInt("minRank", minRank);
        tag.putBoolean("completed", completed);
        tag.putBoolean("tracked", tracked);
        return tag;
    }

    @Nullable
    public static Quest load(CompoundTag tag, HolderLookup.Provider registries) {
        QuestType type = QuestType.byId(Tags.str(tag, "type", ""));
        if (type == null) {
            return null;
        }
        Quest q = new Quest();
        q.id = Tags.read(tag, "id", UUIDUtil.CODEC).orElseGet(UUID::randomUUID);
        q.type = type;
        q.tier = QuestTier.byId(Tags.str(tag, "tier", ""));
        q.source = QuestSource.byName(Tags.str(tag, "source", ""));
        q.titleKey = Tags.str(tag, "title", "");
        q.customTitle = Tags.str(tag, "customTitle", "");
        q.pinned = Tags.bool(tag, "pinned", false);
        q.target = Tags.str(tag, "target", "");
        Component name = null;
        try {
            name = Stacks.text(registries, Tags.str(tag, "targetName", ""));
        } catch (Exception ignored) {
            // an unreadable name falls back to the raw target
        }
        q.targetName = name != null ? name : Component.literal(q.target);
        // Amount is forced to at least 1, so a missing or zero stored amount cannot make a quest
        // ready from the start.
        q.amount = Math.max(1, Tags.integer(tag, "amount", 0));
        q.progress = Tags.integer(tag, "progress", 0);
        q.dimension = Tags.str(tag, "dim", "");
        q.x = Tags.integer(tag, "x", 0);
        q.z = Tags.integer(tag, "z", 0);
        // Presence of the key decides, since every stored int is a valid height.
        q.y = tag.contains("y") ? Tags.integer(tag, "y", 0) : Integer.MIN_VALUE;
        q.relative = Tags.bool(tag, "relative", false);
        // A missing radius falls back to the field default of 8, while a stored 0 is kept.
        q.radius = tag.contains("radius") ? Tags.integer(tag, "radius", 0) : 8;
        q.placeName = Tags.str(tag, "place", "");
        // Only set when a valid UUID is read, otherwise targetPlayer stays null.
        if (Tags.read(tag, "targetPlayer", UUIDUtil.CODEC).isPresent()) {
            q.targetPlayer = Tags.read(tag, "targetPlayer", UUIDUtil.CODEC).orElseThrow();
        }
        q.encounterTag = Tags.str(tag, "encTag", "");
        for (Tag t : Tags.list(tag, "encEntities")) {
            // Entries of any other tag kind are skipped.
            if (t instanceof IntArrayTag ints) {
                q.encounterEntities.add(UUIDUtil.uuidFromIntArray(ints.getAsIntArray()));
            }
        }
        q.reward = QuestReward.load(Tags.compound(tag, "reward"), registries);
        // A missing key means no limit, matching the -1 default.
        q.ticksLeft = tag.contains("ticksLeft") ? Tags.integer(tag, "ticksLeft", 0) : -1;
        q.minRank = Tags.integer(tag, "minRank", 0);
        q.completed = Tags.bool(tag, "completed", false);
        q.tracked = Tags.bool(tag, "tracked", false);
        return q;
    }

    public Quest copy(HolderLookup.Provider registries) {
        // A round trip through NBT, so the copy keeps the same id and any field not written by
        // save is reset to its default.
        return load(save(registries), registries);
    }
}
