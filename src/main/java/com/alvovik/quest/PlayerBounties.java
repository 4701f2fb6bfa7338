/*
 * Lets a player post a coin bounty on another player; the amount is charged at posting and held in
 * AlvovikData.wanted, a map from target UUID to a list of bounties. Killing the target pays the
 * killer the sum of every bounty not posted by that killer and removes those entries; expireOld
 * refunds bounties past the configured age to their posters. Both paths drop a target's entry once
 * its list is empty.
 */
package com.alvovik.quest;

import com.alvovik.AlvovikConfig;
import com.alvovik.data.PlayerProfile;
import com.alvovik.data.AlvovikData;
import com.alvovik.economy.Bank;
import com.alvovik.economy.Coins;
import com.alvovik.graph.GraphTriggers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;

/** Player-posted wanted notices with escrowed rewards and automatic refund/expiry. */
public final class PlayerBounties {
    private PlayerBounties() {}

    /**
     * Checks run in order (feature on, minimum amount, known target, not self, fee charged); any
     * failure messages the poster and returns false before wanted is touched.
     */
    public static boolean place(ServerPlayer poster, String targetName, long amount) {
        if (!AlvovikConfig.PLAYER_POSTED_BOUNTIES.get()) {
            poster.sendSystemMessage(Component.translatable("alvovik.wanted.disabled").withStyle(ChatFormatting.RED));
            return false;
        }
        long min = AlvovikConfig.MIN_PLAYER_BOUNTY.get();
        if (amount < min) {
            poster.sendSystemMessage(Component.translatable("alvovik.wanted.too_small", Coins.text(min)).withStyle(ChatFormatting.RED));
            return false;
        }
        Optional<PlayerProfile> found = Bank.findPlayer(poster.level().getServer(), targetName);
        if (found.isEmpty()) {
            poster.sendSystemMessage(Component.translatable("alvovik.unknown_player", targetName).withStyle(ChatFormatting.RED));
            return false;
        }
        PlayerProfile target = found.get();
        if (target.uuid.equals(poster.getUUID())) {
            poster.sendSystemMessage(Component.translatable("alvovik.wanted.self").withStyle(ChatFormatting.RED));
            return false;
        }
        if (!Bank.charge(poster, amount, true, "alvovik.tx.bounty_posted", target.name)) {
            poster.sendSystemMessage(Component.translatable("alvovik.pshop.cant_afford", Coins.text(amount)).withStyle(ChatFormatting.RED));
            return false;
        }

        AlvovikData data = AlvovikData.get(poster.level().getServer());
        // The first bounty on a target creates its list; further bounties, even from the same
        // poster, are kept as separate entries.
        data.wanted.computeIfAbsent(target.uuid, id -> new ArrayList<>())
                .add(new AlvovikData.PlayerBounty(poster.getUUID(), poster.getGameProfile().getName(), amount, System.currentTimeMillis()));
        // The broadcast total covers every outstanding bounty on the target, including the one
        // just added.
        long total = data.wantedTotal(target.uuid);
        poster.level().getServer().getPlayerList().broadcastSystemMessage(Component.translatable("alvovik.wanted.posted",
                poster.getGameProfile().getName(), Coins.text(amount), target.name, Coins.text(total)).withStyle(ChatFormatting.RED), false);
        ServerPlayer online = poster.level().getServer().getPlayerList().getPlayer(target.uuid);
        if (online != null) online.playSound(SoundEvents.BELL_BLOCK, 0.8F, 0.5F);
        QuestManager.sync(poster);
        return true;
    }

    public static void onPlayerKilled(ServerPlayer victim, ServerPlayer killer) {
        AlvovikData data = AlvovikData.get(victim.level().getServer());
        List<AlvovikData.PlayerBounty> bounties = data.wanted.get(victim.getUUID());
        if (bounties == null || bounties.isEmpty()) return;
        long total = 0;
        Iterator<AlvovikData.PlayerBounty> it = bounties.iterator();
        while (it.hasNext()) {
            AlvovikData.PlayerBounty bounty = it.next();
            // The killer's own bounties are neither paid nor removed; they stay until they expire
            // and are refunded.
            if (bounty.poster().equals(killer.getUUID())) continue; // can't farm your own notice
            total += bounty.amount();
            it.remove();
        }
        // Drop the target's entry once its list is empty, so the map holds no empty lists.
        if (bounties.isEmpty()) data.wanted.remove(victim.getUUID());
        // When only the killer's own bounties existed, nothing is paid or announced.
        if (total <= 0) return;
        Coins.give(killer, total);
        QuestManager.profile(killer).totalEarned += total;
        victim.level().getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
                "alvovik.wanted.claimed", killer.getGameProfile().getName(), Coins.text(total), victim.getGameProfile().getName())
                .withStyle(ChatFormatting.GOLD), false);
        killer.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7F, 1.0F);
        GraphTriggers.bountyClaimed(killer, victim, total);
    }

    public static void expireOld(MinecraftServer server) {
        AlvovikData data = AlvovikData.get(server);
        // Hours are converted to milliseconds; e.g. 72 hours puts the cutoff 259,200,000 ms before
        // now.
        long cutoff = System.currentTimeMillis() - AlvovikConfig.PLAYER_BOUNTY_EXPIRY_HOURS.get() * 3_600_000L;
        Iterator<Map.Entry<UUID, List<AlvovikData.PlayerBounty>>> it = data.wanted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<AlvovikData.PlayerBounty>> e = it.next();
            // The target's name is looked up once per entry and used as the refund's transaction
            // label.
            String targetName = data.profile(e.getKey()).name;
            e.getValue().removeIf(b -> {
                // A bounty created exactly at the cutoff counts as expired, since only strictly
                // newer ones are kept.
                if (b.createdAt() > cutoff) return false;
                // The refund credits the poster's stored profile rather than an online player.
                Bank.add(data.profile(b.poster()), b.amount(), "alvovik.tx.bounty_refund", targetName);
                return true;
            });
            if (e.getValue().isEmpty()) it.remove();
        }
    }
}
