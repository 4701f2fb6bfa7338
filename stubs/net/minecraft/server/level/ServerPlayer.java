// Stand-in for Minecraft 1.21.1: ServerPlayer, the server-side player: connection, game mode, permission level, menus it opens.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps a server player's game mode, op-level permissions and open menu, and hands menu opening,
 * closing and trade offers to the static host listener instead of sending packets to a client.
 */
public class ServerPlayer extends Player {
    /** Host hook for menus: builds the client menu and screen for the local client. */
    public interface MenuListener {
        /** extraData holds what the opener wrote (null for a plain openMenu), readable from index 0. */
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, @Nullable RegistryFriendlyByteBuf extraData);

        void closed(ServerPlayer player, AbstractContainerMenu menu);

        default void merchantOffers(ServerPlayer player, int containerId, MerchantOffers offers, int villagerLevel, int villagerXp) {
        }
    }

    public static volatile MenuListener menuListener;

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    @Nullable
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    // --- game mode and permissions ---

    public boolean setGameMode(GameType type) {
        // Unlike NeoForge, no change-game-mode event is posted and no game event packet goes to
        // the client.
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** The op level of this player's profile on its server (0 for non-ops). */
    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    // --- CommandSource ---

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        receive(message, overlay);
    }

    // --- tab list ---

    /** Asks the TabListNameFormat event for the name shown in the player list. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        NeoForge.EVENT_BUS.post(event);
        // The result is only stored; no player-info update is broadcast as it is in the game.
        this.tabListDisplayName = event.getDisplayName();
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    // --- menus ---

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** Closes the open menu, builds the provider's server menu as containerMenu and tells the host (with the extra data). */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf extra = null;
        if (extraDataWriter != null) {
            extra = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraDataWriter.accept(extra);
        }
        MenuListener listener = menuListener;
        // The game would send an open-screen packet here and post the container-open event; this
        // stub does neither and calls the listener instead.
        if (listener != null) listener.opened(this, menu, provider.getDisplayName(), extra);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu closing = containerMenu;
        doCloseContainer();
        MenuListener listener = menuListener;
        // No close packet is sent to the client.
        if (listener != null && closing != inventoryMenu) listener.closed(this, closing);
    }

    @Override
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp,
                                   boolean showProgress, boolean canRestock) {
        MenuListener listener = menuListener;
        // The showProgress and canRestock flags are dropped.
        if (listener != null) listener.merchantOffers(this, containerId, offers, villagerLevel, villagerXp);
    }

    /** Closes a menu that is no longer valid (too far, block gone ...) and syncs the open one. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    // --- moving between levels ---

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Changing level here is a direct remove and add, with none of the game's dimension-change
        // packets or events.
        if (level != level()) {
            serverLevel().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + getGameProfile().getName() + "'/" + getId() + "]";
    }
}
