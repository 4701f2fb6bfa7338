/*
 * A guild staff entity that stands still, looks at nearby players and opens GuildDialogue when a
 * player uses it on the server with the main hand. Its role is kept in synced entity data so both
 * sides can read it, while its rolled person name is a plain field written to and restored from
 * save data. Together they build the custom nameplate. It takes no damage except from sources that
 * bypass invulnerability, cannot be pushed or leashed, and is never despawned. It is also a
 * Merchant: openTrades fills the offers and opens the trade screen, the server AI step drops a
 * trading player who died or moved away, and each trade counts a use and notifies QuestEvents.
 */
package com.alvovik.guild;

import com.alvovik.event.QuestEvents;
import com.alvovik.registry.ModEntities;
import com.alvovik.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * A guild staff member: a non-hostile mob with a role, a name and a merchant mode.
 *
 * <p>The role lives in a synced field. Each instance gets a display name generated at spawn and a
 * role-specific item in hand.
 */
public class GuildNpc extends PathfinderMob implements Merchant {

    /**
     * Holds the role's string id, defaulting to the guild master's id. role() maps it back through
     * GuildRole.byId.
     */
    private static final EntityDataAccessor<String> ROLE =
            SynchedEntityData.defineId(GuildNpc.class, EntityDataSerializers.STRING);

    /** Generated at spawn. */
    private String personName = "";

    @Nullable
    private Player tradingPlayer;

    @Nullable
    private MerchantOffers offers;

    public GuildNpc(EntityType<? extends GuildNpc> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the NPC from despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D);
    }

    /**
     * Builds one staff member for {@code level}, in role, standing at {@code feet} and facing {@code facing}
     * -- with a name generated for them and the item that labels who they are.
     *
     * @throws IllegalStateException if the {@code guild_npc} entity type is disabled
     */
    public static GuildNpc create(ServerLevel level, GuildRole role, BlockPos feet, Direction facing) {
        // ModEntities' factory may return null; that case throws instead of spawning nothing.
        GuildNpc npc = ModEntities.GUILD_NPC.get().create(level);
        if (npc == null) {
            throw new IllegalStateException("guild_npc entity type is disabled");
        }
        // The role must be set before updateName, because the nameplate reads the title from
        // role().
        npc.setRole(role);
        npc.personName = role.randomName(level.getRandom());
        npc.updateName();

        float yaw = facing.toYRot();
        // +0.5 centres the NPC on the block. The yaw is copied to head and body so it faces the
        // given way at once rather than turning into it.
        npc.moveTo(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D, yaw, 0.0F);
        npc.setYHeadRot(yaw);
        npc.yBodyRot = yaw;

        ItemStack held = switch (role) {
            case GUILD_MASTER -> new ItemStack(Items.WRITABLE_BOOK);
            case BANKER -> new ItemStack(ModItems.GOLD_COIN.get());
            case CARTOGRAPHER -> new ItemStack(Items.MAP);
            case QUARTERMASTER -> ItemStack.EMPTY;
        };
        npc.setItemSlot(EquipmentSlot.MAINHAND, held);
        // A drop chance of zero means the role item is never dropped.
        npc.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        return npc;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROLE, GuildRole.GUILD_MASTER.id);
    }

    public GuildRole role() {
        return GuildRole.byId(this.entityData.get(ROLE));
    }

    public void setRole(GuildRole role) {
        this.entityData.set(ROLE, role.id);
    }

    /** The name rolled at spawn. */
    public String personName() {
        return this.personName;
    }

    /**
     * The nameplate shown in world: the person's name and their title, together.
     */
    private void updateName() {
        this.setCustomName(Component.translatable("alvovik.guild.npc_name", this.personName, this.role().title()));
    }

    @Override
    protected void registerGoals() {
        // The NPC has only these two look goals, so it turns its head but never walks.
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6.0F, 1.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.isAlive()) {
            return super.mobInteract(player, hand);
        }
        // Two hands would otherwise run the conversation twice.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            GuildDialogue.open(serverPlayer, this);
        }
        // Returns success on both sides even for the off hand, so the client plays the arm swing
        // and the off-hand use goes no further.
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Release a trader who has wandered off rather than hold their session open forever.
        if (this.tradingPlayer != null
                && (!this.tradingPlayer.isAlive() || this.tradingPlayer.distanceToSqr(this) > 64.0D)) {
            this.setTradingPlayer(null);
        }
    }

    // --- staff are not harmable, cattle, or bowling pins ---

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every damage source not in the bypasses-invulnerability tag is ignored.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 400;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    // --- persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The role is saved by its id, and the name so that a reload keeps the same person.
        tag.putString("Role", this.role().id);
        tag.putString("PersonName", this.personName);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag with no role leaves the synced default, the guild master.
        if (tag.contains("Role")) {
            this.setRole(GuildRole.byId(tag.getString("Role")));
        }
        this.personName = tag.getString("PersonName");
        // An NPC saved without a name gets one now.
        if (this.personName.isEmpty()) {
            this.personName = this.role().randomName(this.getRandom());
        }
        // Rebuilds the nameplate only when there is no custom name, so a saved or renamed
        // nameplate is kept.
        if (!this.hasCustomName()) {
            this.updateName();
        }
    }

    // --- Merchant ---

    public void openTrades(ServerPlayer player) {
        // Stock is rebuilt for this player every time trading opens, replacing any earlier list.
        // The 1 passed on is the level shown on the trade screen.
        this.offers = GuildDialogue.quartermasterStock(player.serverLevel(), player);
        this.setTradingPlayer(player);
        this.openTradingScreen(player, this.getDisplayName(), 1);
    }

    @Override
    public boolean isTrading() {
        return this.tradingPlayer != null;
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
        this.tradingPlayer = player;
    }

    @Nullable
    @Override
    public Player getTradingPlayer() {
        return this.tradingPlayer;
    }

    @Override
    public MerchantOffers getOffers() {
        if (this.offers == null) {
            // A server-side call without openTrades builds stock for no particular player. On the
            // client an empty list stands until overrideOffers replaces it.
            this.offers = this.level() instanceof ServerLevel level
                    ? GuildDialogue.quartermasterStock(level, null)
                    : new MerchantOffers();
        }
        return this.offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Counting the use lets an offer run out at its maximum uses, as with villagers.
        offer.increaseUses();
        this.playSound(SoundEvents.VILLAGER_YES);
        if (this.tradingPlayer instanceof ServerPlayer player) {
            QuestEvents.tradedWithNonVillager(player);
        }
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        // No merchant experience exists, and showProgressBar returning false hides the bar that
        // would show it.
        return 0;
    }

    @Override
    public void overrideXp(int xp) {
        // Villager XP is not applicable to a non-villager merchant.
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    public boolean isClientSide() {
        return this.level().isClientSide();
    }
}
