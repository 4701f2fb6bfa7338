// Stand-in for Minecraft 1.21.1: Animal, a breedable passive mob (used for the vanilla farm animals here).
package net.minecraft.world.entity.animal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    private int inLove;
    @Nullable
    private UUID loveCause;

    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(@Nullable Player player) {
        inLove = 600;
        loveCause = player == null ? null : player.getUUID();
    }

    public void setInLoveTime(int ticks) {
        inLove = ticks;
    }

    public int getInLoveTime() {
        return inLove;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    @Nullable
    public ServerPlayer getLoveCause() {
        if (loveCause == null || level().getServer() == null) return null;
        Player player = level().getPlayerByUUID(loveCause);
        return player instanceof ServerPlayer sp ? sp : null;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && other.getType() == getType() && isInLove() && other.isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
        if (loveCause != null) tag.putUUID("LoveCause", loveCause);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
        loveCause = tag.hasUUID("LoveCause") ? tag.getUUID("LoveCause") : null;
    }
}
