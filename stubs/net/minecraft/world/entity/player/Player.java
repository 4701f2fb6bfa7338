// Stand-in for Minecraft 1.21.1: Player, a player entity: profile, inventory, experience, abilities, menus and the messages it receives.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** One message a player received (chat/system, or the action bar when overlay). */
    public record ReceivedMessage(Component message, boolean overlay) {
    }

    /** Host hook: sees every message any player receives (so it can print them). */
    public interface MessageListener {
        void received(Player player, Component message, boolean overlay);
    }

    public static volatile MessageListener messageListener;

    private final GameProfile gameProfile;
    private Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int score;
    private final List<ReceivedMessage> receivedMessages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Makes this player use another player's inventory object (the local client shares its server player's). */
    public void shareInventory(Inventory shared) {
        boolean idle = containerMenu == inventoryMenu;
        this.inventory = shared;
        this.inventoryMenu = new InventoryMenu(shared, !level().isClientSide(), this);
        if (idle) containerMenu = inventoryMenu;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        // Fixed at false in this stub; in the game, server and client players report spectator
        // mode from their game mode.
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        // Returns the bare name here; the game formats it with the player's team and adds hover
        // and click events.
        return getName();
    }

    // --- messages ---

    protected void receive(Component message, boolean overlay) {
        synchronized (receivedMessages) {
            receivedMessages.add(new ReceivedMessage(message, overlay));
        }
        MessageListener listener = messageListener;
        if (listener != null) listener.received(this, message, overlay);
    }

    @Override
    public void sendSystemMessage(Component message) {
        receive(message, false);
    }

    /** Action bar (overlay) or chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        receive(message, overlay);
    }

    // --- experience ---

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int xp) {
        increaseScore(xp);
        experienceProgress += (float) xp / getXpNeededForNextLevel();
        totalExperience = (int) Math.max(0, Math.min((long) totalExperience + xp, Integer.MAX_VALUE));
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // No level-up sound plays here; the game plays one when a gain lands on a multiple of five
        // levels.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public void increaseScore(int amount) {
        score += amount;
    }

    // --- menus ---

    /** Server players open real menus; others open nothing. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** NeoForge: opens a menu and sends extra data for the client's menu factory. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    protected void doCloseContainer() {
        containerMenu.removed(this);
        inventoryMenu.transferState(containerMenu);
        containerMenu = inventoryMenu;
    }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp,
                                   boolean showProgress, boolean canRestock) {
    }

    // --- items ---

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Stores the stack without the equip handling (onEquipItem sounds and events) the game's
        // player runs.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {
            }
        }
    }

    /** Throws stack into the world in front of the player. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // dropAround is ignored and the item gets no throw velocity here; the game throws it
        // forward or, with dropAround, scatters it randomly.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        entity.setPickUpDelay(40);
        if (includeThrowerName) entity.setThrower(this);
        stack.setCount(0);
        if (!level().isClientSide()) level().addFreshEntity(entity);
        return entity;
    }

    // --- damage ---

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (super.isInvulnerableTo(source)) return true;
        // The game's player instead makes drowning, fall, fire and freeze damage depend on game
        // rules here, and tests abilities.invulnerable when hurt.
        return abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) inventory.tick();
        // Items lying within reach of the player's box are picked up, as the game's player does each tick.
        if (!level().isClientSide() && isAlive() && !isSpectator()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) item.playerTouch(this);
        }
    }

    // --- saving ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these fields are written; the game's player also saves food data, ender-chest
        // items, XpSeed and more.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("Score", score);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        score = tag.getInt("Score");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
    }
}
