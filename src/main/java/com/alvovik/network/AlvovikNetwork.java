package com.alvovik.network;

import com.alvovik.admin.AdminActions;
import com.alvovik.admin.GraphActions;
import com.alvovik.client.ClientHooks;
import com.alvovik.quest.IntroQuest;
import com.alvovik.quest.QuestManager;
import com.alvovik.shop.PlayerShops;
import com.alvovik.shop.ShopRegisterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AlvovikNetwork {

    private AlvovikNetwork() {}

    // Screen ids shared by client & server.
    public static final int SCREEN_JOURNAL = 0;
    public static final int SCREEN_BOARD = 1;
    public static final int SCREEN_BANK = 3;
    public static final int SCREEN_ADMIN = 4;
    /** Uses the same data as the bank. */
    public static final int SCREEN_ATM = 5;
    /** Checkout screen for a shop register. */
    public static final int SCREEN_CHECKOUT = 6;
    /** Community goals screen. */
    public static final int SCREEN_COMMUNITY = 7;
    /** Graphs screen (admin-only data). */
    public static final int SCREEN_GRAPHS = 8;
    /** Quest board screen; opening it counts for the intro quest. */
    public static final int SCREEN_QUEST_BOARD = 9;
    /** NPC dialog screen. */
    public static final int SCREEN_NPC = 10;

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, or the channel is treated as absent.
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToClient(Payloads.SyncProfile.TYPE, Payloads.SyncProfile.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientHooks.onProfile(payload.data())));
        registrar.playToClient(Payloads.ScreenData.TYPE, Payloads.ScreenData.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientHooks.onScreenData(payload)));

        // Handlers run on the main thread through enqueueWork, so game state is not touched from
        // the network thread.
        registrar.playToServer(Payloads.Action.TYPE, Payloads.Action.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ServerActions.handle(player, payload);
            }
        }));
    }

    // ---- senders ---------------------------------------------------------

    /** Send a packet, but only when the player's client has the channel. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A client without the channel, such as one without this mod, is skipped silently instead
        // of being sent an unknown packet.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    public static void sendProfile(ServerPlayer player) {
        send(player, new Payloads.SyncProfile(ScreenDataBuilder.profile(player)));
    }

    public static void sendScreen(ServerPlayer player, int screen, BlockPos pos, boolean open, CompoundTag data) {
        // The profile goes first so the screen opens against current balance, rank and quests.
        sendProfile(player);
        send(player, new Payloads.ScreenData(screen, pos, open, data));
    }

    /** Build the current data for a screen id and send it; nothing is sent when access is refused. */
    public static void openScreen(ServerPlayer player, int screen, BlockPos pos, boolean open) {
        // A null result means access was refused: not an admin, or no shop register at pos. Screen
        // ids without a case get an empty tag.
        CompoundTag data = switch (screen) {
            case SCREEN_BOARD -> ScreenDataBuilder.board(player);
            case SCREEN_BANK, SCREEN_ATM -> ScreenDataBuilder.bank(player);
            case SCREEN_ADMIN -> AdminActions.isAdmin(player) ? ScreenDataBuilder.admin(player) : null;
            case SCREEN_GRAPHS -> AdminActions.isAdmin(player) ? GraphActions.screenData(player) : null;
            case SCREEN_CHECKOUT -> player.level().getBlockEntity(pos) instanceof ShopRegisterBlockEntity register
                    ? PlayerShops.checkoutData(player, register) : null;
            case SCREEN_QUEST_BOARD -> {
                // A fresh open counts for the intro quest; gather progress is
                // refreshed before the board data is built.
                if (open) {
                    // Only a fresh open counts; refreshes with open false do not repeat the intro
                    // step.
                    IntroQuest.onBoardOpened(player);
                }
                // Gather progress is refreshed before building, so the board shows current
                // inventory counts.
                QuestManager.updateGather(player);
                yield ScreenDataBuilder.board(player);
            }
            default -> new CompoundTag();
        };
        if (data != null) {
            sendScreen(player, screen, pos, open, data);
        }
    }
}
