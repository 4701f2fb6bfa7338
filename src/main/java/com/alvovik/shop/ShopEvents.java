/*
 * Handles right-clicks and breaking for display case and register blocks, and clears the
 * PlayerShops state once the server stops. A right-click on either block is cancelled on both
 * sides, so vanilla block and item use never runs. Only the server's main-hand pass then hands the
 * click to PlayerShops: admin stick on a case, normal use of a case, or use of a register.
 * Breaking is checked against the owner stored in the block entity, and the owner or an operator
 * may still break it.
 */
package com.alvovik.shop;

import com.alvovik.AlvovikConfig;
import com.alvovik.registry.ModItems;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Right-click a display case or register: open it, unless sneaking with a block item. */
@EventBusSubscriber(modid = "alvovik")
public final class ShopEvents {
    private ShopEvents() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        boolean caseClick = block instanceof DisplayCaseBlock;
        if (!caseClick && !(block instanceof ShopRegisterBlock)) {
            return;
        }
        // The admin stick only counts on a display case; on a register it is an ordinary held item
        // and goes on to the sneak check.
        boolean adminStickUse = caseClick
                && event.getEntity().getMainHandItem().is(ModItems.ADMIN_STICK.get());
        // Sneaking with a block item: let it be placed instead of opening the shop UI.
        if (!adminStickUse && event.getEntity().isShiftKeyDown()
                && event.getEntity().getMainHandItem().getItem() instanceof BlockItem) {
            return;
        }
        // Cancelling here, before the side and hand checks, stops normal use on the client and for
        // the off hand too, so the held item is never used on a shop block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event fires once per hand and on each side; only the server's main-hand pass acts,
        // so one click opens the shop once.
        if (event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // If the block entity is missing or not one of the two shop types, the click is still
        // consumed but nothing opens.
        BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
        if (be instanceof DisplayCaseBlockEntity displayCase) {
            if (adminStickUse) {
                PlayerShops.adminStick(player, displayCase);
            } else {
                PlayerShops.useCase(player, displayCase);
            }
        } else if (be instanceof ShopRegisterBlockEntity register) {
            PlayerShops.useRegister(player, register);
        }
    }

    /** Shops can only be broken by their owner or an operator (unless the config opts out). */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // With protection turned off in the config, every player may break shops.
        if (!AlvovikConfig.PROTECT_SHOPS.get()) {
            return;
        }
        BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
        // A null owner marks an unowned shop, which any player may break.
        UUID owner;
        String ownerName;
        if (be instanceof DisplayCaseBlockEntity c) {
            owner = c.owner();
            ownerName = c.ownerName();
        } else if (be instanceof ShopRegisterBlockEntity r) {
            owner = r.owner();
            ownerName = r.ownerName();
        } else {
            return;
        }
        Player player = event.getPlayer();
        // Permission level 2 is the operator level. For example, if owner A's case is hit by B,
        // who is not an operator, the break is cancelled and B sees the red message on the action
        // bar.
        if (owner != null && !owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
            event.setCanceled(true);
            player.displayClientMessage(
                    Component.translatable("alvovik.pshop.protected", ownerName).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Calls PlayerShops.reset after the server stops, so a later server in the same process starts
     * from the reset state.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PlayerShops.reset();
    }
}
