package com.alvovik.client.screen;

import com.alvovik.client.ClientData;
import com.alvovik.economy.Coins;
import com.alvovik.quest.Quest;
import com.alvovik.quest.QuestReward;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.quest.QuestType;
import com.alvovik.util.ItemSpecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shared drawing primitives and text helpers for the Alvovik screens: layered dark panels,
 * list rows, progress bars, durations, reward and status lines.
 */
public final class Ui {

    // ---- Palette -----------------------------------------------------------------------------
    public static final int BG = 0xF0161210;
    public static final int BORDER = 0xFF9A7A45;
    public static final int BORDER_INNER = 0xFF3D3122;
    public static final int ROW = 0xFF261F18;
    public static final int ROW_HOVER = 0xFF352B20;
    public static final int TEXT = 0xFFF2EBDD;       // warm white
    public static final int SUB = 0xFFBDB2A0;
    public static final int DIM = 0xFF857B6B;
    public static final int GOLD = 0xFFFFC94A;
    public static final int GREEN = 0xFF7BE07B;
    public static final int RED = 0xFFFF7070;
    public static final int PURPLE = 0xFFE08CFF;
    public static final int BAR_BG = 0xFF0E0B09;

    private Ui() {
    }

    /** Layered panel: solid fill, outer rim, darker inner rim. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BG);
        g.renderOutline(x, y, w, h, BORDER);
        g.renderOutline(x + 1, y + 1, w - 2, h - 2, BORDER_INNER);
    }

    /** A horizontal selectable row with hover feedback. */
    public static void row(GuiGraphics g, int x, int y, int w, int h, boolean hover) {
        g.fill(x, y, x + w, y + h, hover ? ROW_HOVER : ROW);
    }

    /** A progress bar ({@code fraction} clamped to 0..1). */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int fillColor) {
        g.fill(x, y, x + w, y + h, BAR_BG);
        // Rounding the filled width means 0.5 of a 7 px bar fills 4 px; out-of-range fractions
        // never draw outside the track.
        int fw = Math.round(w * Mth.clamp(fraction, 0f, 1f));
        g.fill(x, y, x + fw, y + h, fillColor);
    }

    /** Shadowed text. */
    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, true);
    }

    /** Shadowed text trimmed (with {@code ...}) to {@code maxWidth} px. */
    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int color) {
        g.drawString(font, ellipsize(font, text, maxWidth), x, y, color, true);
    }

    /** Right-aligned shadowed text. */
    public static void rightText(GuiGraphics g, Font font, Component text, int right, int y, int color) {
        g.drawString(font, text, right - font.width(text), y, color, true);
    }

    /** The text fitted to {@code maxWidth}: unchanged when it fits, otherwise trimmed with {@code ...}. */
    public static FormattedCharSequence ellipsize(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text.getVisualOrderText();
        }
        // The width of the ellipsis is reserved first so the trimmed text plus "..." stays within
        // maxWidth; Math.max keeps the limit at zero when maxWidth is narrower than "..." alone.
        FormattedText cut = font.substrByWidth(text, Math.max(0, maxWidth - font.width("...")));
        return Language.getInstance().getVisualOrder(
                FormattedText.composite(cut, FormattedText.of("...")));
    }

    /**
     * The right and bottom edges are exclusive, in the same way fill treats them.
     */
    public static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Opaque ARGB for a tier style (the default text colour for no-colour styles). */
    public static int color(QuestTier tier) {
        Integer c = tier.color.getColor();
        // Style colours are plain RGB, so full alpha is OR-ed in, otherwise the fill would be
        // transparent.
        return c == null ? TEXT : 0xFF000000 | c;
    }

    // ---- Formatting --------------------------------------------------------------------------

    /** {@code m:ss} under an hour, {@code 1h 05m} from an hour on. */
    public static String duration(long seconds) {
        // Negative inputs show as 0:00 rather than a minus sign.
        seconds = Math.max(0, seconds);
        if (seconds >= 3600) {
            // For example, 3725 seconds becomes "1h 02m"; leftover seconds are dropped, not
            // rounded.
            return String.format("%dh %02dm", seconds / 3600, (seconds % 3600) / 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** {@code 2d 03h} from a day on, {@link #duration} under a day. */
    public static String longDuration(long seconds) {
        if (seconds >= 86400) {
            // For example, 183600 seconds becomes "2d 03h"; the minutes under a day are dropped.
            return String.format("%dd %02dh", seconds / 86400, (seconds % 86400) / 3600);
        }
        return duration(seconds);
    }

    /** Whole minutes only (at least one): {@code 17h 43m}, {@code 9m}. */
    public static String shortDuration(long seconds) {
        // Minutes are rounded, not truncated, and at least one is shown, so 29 seconds reads "1m"
        // and 3599 seconds reads "1h 00m".
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes >= 60) {
            return String.format("%dh %02dm", minutes / 60, minutes % 60);
        }
        return minutes + "m";
    }

    /** Colored {@code [Epic]} tag. */
    public static MutableComponent tierLabel(QuestTier tier) {
        return Component.literal("[").append(Component.translatable(tier.langKey()))
                .append("]").withStyle(tier.color);
    }

    /** Single-line reward preview: coins, renown, the first item and a count of further items. */
    public static MutableComponent rewardLine(Quest q) {
        return rewardLine(q.reward);
    }

    public static MutableComponent rewardLine(QuestReward reward) {
        // Coins are always shown, even at zero, so the line never starts with a separator.
        MutableComponent out = Component.empty().append(Coins.text(reward.coins));
        if (reward.renown > 0) {
            out.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("alvovik.reward.renown", reward.renown)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (!reward.items.isEmpty()) {
            out.append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY));
            ItemStack first = reward.items.get(0);
            out.append(Component.translatable("alvovik.reward.item", first.getCount(),
                    ItemSpecs.displayName(first)).withStyle(ChatFormatting.AQUA));
            if (reward.items.size() > 1) {
                out.append(Component.literal(" +" + (reward.items.size() - 1))
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        return out;
    }

    /** Multi-line reward breakdown. */
    public static List<Component> rewardLines(QuestReward reward) {
        List<Component> lines = new ArrayList<>();
        // Unlike the single-line preview, zero amounts are left out, so an empty reward gives an
        // empty list.
        if (reward.coins > 0) {
            lines.add(Coins.text(reward.coins));
        }
        if (reward.renown > 0) {
            lines.add(Component.translatable("alvovik.reward.renown", reward.renown)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (reward.xp > 0) {
            lines.add(Component.translatable("alvovik.reward.xp", reward.xp)
                    .withStyle(ChatFormatting.GREEN));
        }
        for (ItemStack stack : reward.items) {
            lines.add(Component.translatable("alvovik.reward.item", stack.getCount(),
                    ItemSpecs.displayName(stack)).withStyle(ChatFormatting.AQUA));
        }
        return lines;
    }

    // ---- Quest status strings -----------------------------------------------------------------

    /** The status sentence for a quest: done, a fixed objective for intro quests, or a progress
     * readout per {@link QuestType}. */
    public static MutableComponent status(Quest q, Player player) {
        if (q.completed) {
            return Component.translatable("alvovik.status.done").withStyle(ChatFormatting.GREEN);
        }
        if (q.source == QuestSource.INTRO) {
            return Component.translatable("alvovik.intro.board.objective");
        }
        return switch (q.type) {
            case TRAVEL -> {
                if (q.relative) {
                    yield Component.translatable("alvovik.status.relative");
                }
                // Waypoints in another dimension get no distance or arrow, only their coordinates.
                boolean otherDimension = !q.dimension.isEmpty() && player != null
                        && !q.dimension.equals(player.level().dimension().location().toString());
                if (otherDimension) {
                    yield Component.translatable("alvovik.status.other_dimension", q.x, q.z);
                }
                // Without a player there is nothing to measure from, so only the coordinates are
                // shown.
                yield player == null
                        ? Component.translatable("alvovik.status.coords", q.x, q.z)
                        : Component.translatable("alvovik.status.travel", q.x, q.z,
                                distance(q, player), arrow(q, player));
            }
            // Names are matched case-insensitively against the client's tab list; with no
            // connection the target counts as offline.
            case KILL_PLAYER -> isOnline(q.targetName.getString())
                    ? Component.translatable("alvovik.status.target_online", q.targetName)
                    : Component.translatable("alvovik.status.target_offline", q.targetName);
            case EXPLORE_BIOME, VISIT_STRUCTURE ->
                    Component.translatable("alvovik.status.searching");
            case GATHER -> Component.translatable(q.isReady()
                    ? "alvovik.status.gather_ready" : "alvovik.status.gather", q.progressText());
            case HELP_TRAVELER -> Component.translatable("alvovik.status.traveler",
                    q.amount, q.targetName);
            default -> Component.literal(q.progressText());
        };
    }

    /** Whether a progress bar earns its space: countable quests with more than one step. */
    public static boolean showsBar(Quest q) {
        // Travel and player-kill quests are single goals with no countable steps, so they never
        // get a bar.
        return q.amount > 1 && q.type != QuestType.TRAVEL && q.type != QuestType.KILL_PLAYER;
    }

    /** Horizontal distance to a quest's waypoint, ignoring height. */
    public static int distance(Quest q, Player player) {
        // The 0.5 offsets aim at the centre of the waypoint block rather than its corner.
        double dx = q.x + 0.5 - player.getX();
        double dz = q.z + 0.5 - player.getZ();
        return (int) Math.sqrt(dx * dx + dz * dz);
    }

    /** Direction of {@code q}'s waypoint relative to where the player looks — a compass arrow. */
    public static String arrow(Quest q, Player player) {
        double dx = q.x + 0.5 - player.getX();
        double dz = q.z + 0.5 - player.getZ();
        // radians to degrees
        float targetYaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        // The arrow index is the relative angle in 45-degree steps; floorMod keeps -1 (just left
        // of straight ahead) at index 7 instead of going negative.
        float rel = Mth.wrapDegrees(targetYaw - player.getYRot());
        // A relative angle of 100 degrees rounds to 2 and points right; -100 rounds to -2, which
        // floorMod turns into 6 and points left.
        return ARROWS[Math.floorMod(Math.round(rel / 45F), 8)];
    }

    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    private static boolean isOnline(String name) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.getOnlinePlayers().stream()
                .anyMatch(p -> p.getProfile().getName().equalsIgnoreCase(name));
    }

    /** {@code ⌛ 38:12} fragment for timed quests, or empty when not timed. */
    public static String timeLeft(Quest q) {
        long ticks = ClientData.ticksLeft(q);
        // A negative tick count marks an untimed quest; 20 ticks make one second.
        return ticks < 0 ? "" : "⌛ " + duration(ticks / 20);
    }

    /** Tooltip lines for a quest. */
    public static List<Component> tooltip(Quest q) {
        List<Component> lines = new ArrayList<>();
        lines.add(q.title().withStyle(q.tier.color));
        lines.add(q.objective().withStyle(ChatFormatting.WHITE));
        lines.add(Component.translatable("alvovik.msg.reward", rewardLine(q))
                .withStyle(ChatFormatting.GRAY));
        // Index 0 is already named in the reward line above, so only the further items are listed
        // here.
        for (int i = 1; i < q.reward.items.size(); i++) {
            ItemStack stack = q.reward.items.get(i);
            lines.add(Component.literal("  + ")
                    .append(Component.translatable("alvovik.reward.item", stack.getCount(),
                            ItemSpecs.displayName(stack)))
                    .withStyle(ChatFormatting.AQUA));
        }
        if (q.reward.xp > 0) {
            lines.add(Component.translatable("alvovik.reward.xp", q.reward.xp)
                    .withStyle(ChatFormatting.GREEN));
        }
        lines.add(Component.translatable(q.source.langKey()).withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }
}
