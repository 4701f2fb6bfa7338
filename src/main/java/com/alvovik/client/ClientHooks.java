/*
 * Client entry points for the mod's packets and the sender for player actions. Profile packets go
 * to ClientData first and then notify an open mod screen. Screen packets either refresh community
 * goals, push data into the already open screen of the same id, or construct and open a new screen
 * from the packet's position and data. Actions go back to the server as a single payload carrying
 * an action id, position and arguments.
 */
package com.alvovik.client;

import com.alvovik.client.screen.AdminScreen;
import com.alvovik.client.screen.AtmScreen;
import com.alvovik.client.screen.BankScreen;
import com.alvovik.client.screen.BountyBoardScreen;
import com.alvovik.client.screen.CheckoutScreen;
import com.alvovik.client.screen.GraphEditorScreen;
import com.alvovik.client.screen.JournalScreen;
import com.alvovik.client.screen.NpcScreen;
import com.alvovik.client.screen.QuestBoardScreen;
import com.alvovik.client.screen.AlvovikScreen;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.network.Payloads;
import com.alvovik.util.Tags;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientHooks {

    private ClientHooks() {
    }

    public static void onProfile(CompoundTag data) {
        // ClientData is updated before the screen is notified, so onProfileUpdated reads the new
        // values.
        ClientData.update(data);
        if (Minecraft.getInstance().screen instanceof AlvovikScreen screen) {
            screen.onProfileUpdated();
        }
    }

    public static void onScreenData(Payloads.ScreenData payload) {
        Minecraft mc = Minecraft.getInstance();
        CompoundTag data = payload.data();
        BlockPos pos = payload.pos();
        // Screen 7 carries community goals for the journal rather than opening a screen.
        if (payload.screen() == AlvovikNetwork.SCREEN_COMMUNITY) {
            ClientData.updateCommunity(data);
            if (mc.screen instanceof JournalScreen journal) {
                journal.onCommunityUpdated();
            }
            return;
        }
        // A non-opening packet only refreshes the current screen, and only when its screenId
        // matches; otherwise it is dropped.
        if (!payload.open()) {
            if (mc.screen instanceof AlvovikScreen screen && screen.screenId() == payload.screen()) {
                screen.onScreenData(data);
            }
            return;
        }
        switch (payload.screen()) {
            case AlvovikNetwork.SCREEN_JOURNAL -> mc.setScreen(new JournalScreen());
            case AlvovikNetwork.SCREEN_BOARD -> mc.setScreen(new BountyBoardScreen(pos, data));
            case AlvovikNetwork.SCREEN_BANK -> mc.setScreen(new BankScreen(pos, data));
            case AlvovikNetwork.SCREEN_ADMIN -> mc.setScreen(new AdminScreen(data));
            case AlvovikNetwork.SCREEN_ATM -> mc.setScreen(new AtmScreen(pos, data));
            case AlvovikNetwork.SCREEN_CHECKOUT -> {
                // A checkout packet flagged "done" opens nothing, and the current screen stays as
                // it is.
                if (!Tags.bool(data, "done", false)) {
                    mc.setScreen(new CheckoutScreen(pos, data));
                }
            }
            case AlvovikNetwork.SCREEN_GRAPHS -> mc.setScreen(new GraphEditorScreen(data));
            case AlvovikNetwork.SCREEN_QUEST_BOARD -> mc.setScreen(new QuestBoardScreen(pos, data));
            case AlvovikNetwork.SCREEN_NPC -> mc.setScreen(new NpcScreen(pos, data));
            // Unknown screen ids are ignored.
            default -> {
            }
        }
    }

    public static void send(int action, BlockPos pos, CompoundTag args) {
        PacketDistributor.sendToServer(new Payloads.Action(action, pos, args));
    }
}
