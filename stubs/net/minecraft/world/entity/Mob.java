// Stand-in for Minecraft 1.21.1: Mob, a living entity with equipment slots, goals (kept, never run) and persistence.
package net.minecraft.world.entity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Unlike Minecraft, aiStep does no item pickup either, so canPickUpLoot only round-trips through
 * saves.
 */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    private final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    private ItemStack bodyArmorItem = ItemStack.EMPTY;
    protected final float[] handDropChances = new float[] {0.085F, 0.085F};
    protected final float[] armorDropChances = new float[] {0.085F, 0.085F, 0.085F, 0.085F};
    private float bodyArmorDropChance = 0.085F;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    // --- spawning and persistence ---

    /** The mob's spawn setup; vanilla rolls equipment and variants, here it only returns the group data. */
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        @Nullable SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean canBeLeashed() {
        return true;
    }

    /** Targeting is AI, which never runs here. */
    public void setTarget(@Nullable LivingEntity target) {
    }

    // --- interaction ---

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // Minecraft handles leads and name tags before calling mobInteract. This stub goes
        // straight to mobInteract.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // --- sounds (no-op) ---

    public int getAmbientSoundInterval() {
        return 80;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    // --- ticking: goals are not run, only the mob's own server step ---

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && !noAi && isAlive()) customServerAiStep();
    }

    protected void customServerAiStep() {
    }

    // --- equipment ---

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        switch (slot.getType()) {
            case HAND -> handDropChances[slot.getIndex()] = chance;
            case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()] = chance;
            case ANIMAL_ARMOR -> bodyArmorDropChance = chance;
        }
    }

    public float getEquipmentDropChance(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handDropChances[slot.getIndex()];
            case HUMANOID_ARMOR -> armorDropChances[slot.getIndex()];
            case ANIMAL_ARMOR -> bodyArmorDropChance;
        };
    }

    /** Equipment with a drop chance above 1 always drops (vanilla "guaranteed" items); others roll. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            // Minecraft also requires recentlyHit for a drop that is not guaranteed, lets
            // enchantments change the chance, and damages such items before dropping them. Here
            // any nonempty item with chance 0.5 drops on half the rolls, whether or not a player
            // hit the mob.
            if (!stack.isEmpty() && chance > 0.0F && (chance > 1.0F || getRandom().nextFloat() < chance)) {
                drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // --- saving ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The body armour slot and its drop chance are neither saved nor loaded in this stub,
        // unlike Minecraft, so after a reload they are empty and 0.085 again.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.putBoolean("NoAI", true);
        var registries = level().registryAccess();
        ListTag hands = new ListTag();
        for (ItemStack s : handItems) hands.add(s.isEmpty() ? new CompoundTag() : s.save(registries));
        tag.put("HandItems", hands);
        ListTag armor = new ListTag();
        for (ItemStack s : armorItems) armor.add(s.isEmpty() ? new CompoundTag() : s.save(registries));
        tag.put("ArmorItems", armor);
        ListTag handChances = new ListTag();
        for (float f : handDropChances) handChances.add(net.minecraft.nbt.FloatTag.valueOf(f));
        tag.put("HandDropChances", handChances);
        ListTag armorChances = new ListTag();
        for (float f : armorDropChances) armorChances.add(net.minecraft.nbt.FloatTag.valueOf(f));
        tag.put("ArmorDropChances", armorChances);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        noAi = tag.getBoolean("NoAI");
        var registries = level().registryAccess();
        ListTag hands = tag.getList("HandItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(hands.size(), handItems.size()); i++) {
            handItems.set(i, ItemStack.parseOptional(registries, hands.getCompound(i)));
        }
        ListTag armor = tag.getList("ArmorItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(armor.size(), armorItems.size()); i++) {
            armorItems.set(i, ItemStack.parseOptional(registries, armor.getCompound(i)));
        }
        ListTag handChances = tag.getList("HandDropChances", Tag.TAG_FLOAT);
        for (int i = 0; i < Math.min(handChances.size(), 2); i++) handDropChances[i] = handChances.getFloat(i);
        ListTag armorChances = tag.getList("ArmorDropChances", Tag.TAG_FLOAT);
        for (int i = 0; i < Math.min(armorChances.size(), 4); i++) armorDropChances[i] = armorChances.getFloat(i);
    }
}
