/*
 * Shows a conversation with an NPC: its name, its wrapped line, one button per reply, and the NPC
 * entity drawn inside a framed portrait on the left. read fills the npc id, name, line and reply
 * keys from a CompoundTag, first in the constructor and again on each onScreenData, after which
 * rebuildWidgets recreates the reply buttons from the new list. Choosing a reply sends the npc id
 * and the reply key to the server, except "bye", which closes the screen.
 */
package com.alvovik.client.screen;

import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.ServerActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

/**
 * A conversation with an NPC: its live model, the line it speaks, and the
 * reply buttons below.
 *
 * The server supplies the text; {@link #onScreenData} replaces it with each reply.
 */
public class NpcScreen extends AlvovikScreen {
    private static final int PORTRAIT_W = 70;
    private static final int REPLY_H = 18;

    private int npcId;
    private Component name = Component.empty();
    private Component line = Component.empty();
    /**
     * Reply keys; each one becomes the suffix of a translation key for its button label and is
     * sent back as the chosen option.
     */
    private final List<String> replies = new ArrayList<>();

    public NpcScreen(BlockPos pos, CompoundTag data) {
        super(Component.translatable("entity.alvovik.guild_npc"), pos, 300, 140);
        read(data);
    }

    @Override
    public int screenId() {
        return AlvovikNetwork.SCREEN_NPC;
    }

    @Override
    public void onScreenData(CompoundTag data) {
        read(data);
        rebuildWidgets(); // the replies may have changed: rebuild the buttons
    }

    private void read(CompoundTag data) {
        npcId = data.getInt("npc");
        name = parse(data.getString("name"));
        line = parse(data.getString("line"));
        // Cleared first so a new reply list replaces the old one rather than adding to it.
        replies.clear();
        for (Tag t : data.getList("replies", Tag.TAG_STRING)) replies.add(t.getAsString());
    }

    /**
     * Decodes a JSON text component using the connection's registry access; gives an empty
     * component when there is no connection, the string is empty, or decoding returns null.
     */
    private static Component parse(String json) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null || json.isEmpty()) return Component.empty();
        Component c = Component.Serializer.fromJson(json, connection.registryAccess());
        return c == null ? Component.empty() : c;
    }

    private int textX() {
        return left + PORTRAIT_W + 16;
    }

    private int textW() {
        return panelW - PORTRAIT_W - 24;
    }

    @Override
    protected void init() {
        super.init();
        // Stacks the buttons upward from the bottom: with 3 replies and panelH 140 the first sits
        // at top + 140 - 8 - 54 + 2 = top + 80, then top + 98 and top + 116, each 16 tall, so the
        // last ends at top + 132.
        int y = top + panelH - 8 - replies.size() * REPLY_H + 2;
        for (String reply : replies) {
            button(Component.translatable("alvovik.guild.reply." + reply),
                    textX(), y, textW(), REPLY_H - 2,
                    b -> answer(reply));
            y += REPLY_H;
        }
    }

    private void answer(String reply) {
        // A goodbye answers itself: no round trip.
        if (reply.equals("bye")) {
            onClose();
            return;
        }
        CompoundTag args = new CompoundTag();
        args.putInt("npc", npcId);
        args.putString("option", reply);
        send(ServerActions.NPC_TALK, args);
    }

    /** Dark frame behind the portrait. */
    @Override
    protected void drawBackdrop(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(left + 8, top + 8, left + 8 + PORTRAIT_W, top + panelH - 8, 0xFF0E0B09);
        g.renderOutline(left + 8, top + 8, PORTRAIT_W, panelH - 16, Ui.BORDER_INNER);
    }

    @Override
    protected void drawForeground(GuiGraphics g, int mouseX, int mouseY) {
        // Live model of the NPC, following the mouse.
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getEntity(npcId) instanceof LivingEntity npc) {
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, left + 9, top + 9, left + 7 + PORTRAIT_W, top + panelH - 9,
                    46, 0.0625F, mouseX, mouseY, npc);
        }

        Ui.text(g, font, name, textX(), top + 10, textW(), Ui.GOLD);

        // The NPC's line, wrapped to the text width.
        int y = top + 26;
        // The line is split to the text width and drawn 11 pixels apart, starting below the name
        // at top + 26.
        for (FormattedCharSequence part : font.split(line, textW())) {
            g.drawString(font, part, textX(), y, Ui.TEXT, true);
            y += 11;
        }
    }
}
