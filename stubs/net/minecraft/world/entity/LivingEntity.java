// Stand-in for Minecraft 1.21.1: LivingEntity, an entity with health, attributes, effects, equipment and a death flow.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Health and absorption are plain fields here, not synched data, and only the effects handled
 * below do anything. Unlike Minecraft, hurt applies no armour, enchantment or invulnerability-tick
 * reduction, and die removes a non-player at once instead of after the 20-tick death animation.
 */
public abstract class LivingEntity extends Entity {
    /** Host hook for deaths (posts LivingDeathEvent / LivingDropsEvent); null means no listener. */
    public interface DeathListener {
        /** False cancels the death. */
        boolean onDeath(LivingEntity entity, DamageSource source);

        /** May add to or remove from drops; false cancels dropping them. */
        default boolean onDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
            return true;
        }
    }

    public static volatile DeathListener deathListener;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot;
    public float yHeadRot;
    protected int lastHurtByPlayerTime;
    private Optional<BlockPos> sleepingPos = Optional.empty();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // --- attributes ---

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // --- health ---

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public void setAbsorptionAmount(float amount) {
        // Only the floor at 0 is kept in this stub. Minecraft also caps absorption at the
        // MAX_ABSORPTION attribute.
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    // --- damage and death ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof Player) lastHurtByPlayerTime = 100;
        actuallyHurt(source, amount);
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        setHealth(getHealth() - (amount - absorbed));
    }

    /** Death: asks the host listener, drops loot (through the listener) and removes non-players. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (deathListener != null && !deathListener.onDeath(this, source)) return;
        dead = true;
        if (health > 0.0F) health = 0.0F;
        if (level() instanceof ServerLevel serverLevel) {
            List<ItemEntity> drops = new ArrayList<>();
            boolean recentlyHit = lastHurtByPlayerTime > 0;
            dropAllDeathLoot(serverLevel, source, drops);
            if (deathListener == null || deathListener.onDrops(this, source, drops, recentlyHit)) {
                for (ItemEntity drop : drops) serverLevel.addFreshEntity(drop);
            }
        }
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source, List<ItemEntity> drops) {
        dropCustomDeathLoot(level, source, drops);
        dropEquipment(drops);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, List<ItemEntity> drops) {
    }

    protected void dropEquipment(List<ItemEntity> drops) {
    }

    /** Brings a dead entity (a player) back with the given health. */
    public void revive(float health) {
        dead = false;
        deathTime = 0;
        setHealth(health);
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        // This stub returns null for both the hurt and the death sound, where Minecraft returns
        // the generic hurt and death sounds.
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    // --- effects ---

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Adds or merges an effect; instant health/damage apply at once. */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) return false;
        Holder<MobEffect> effect = instance.getEffect();
        if (effect.value() == MobEffects.INSTANT_HEALTH.value()) {
            // Undead are not special-cased in this stub. In Minecraft, entities with inverted heal
            // and harm take damage from instant health and are healed by instant damage.
            heal((float) Math.max(4 << instance.getAmplifier(), 0));
            return true;
        }
        if (effect.value() == MobEffects.INSTANT_DAMAGE.value()) {
            hurt(damageSources().magic(), (float) (6 << instance.getAmplifier()));
            return true;
        }
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, new MobEffectInstance(instance));
            onEffectAdded(instance);
            return true;
        }
        return old.update(instance);
    }

    protected void onEffectAdded(MobEffectInstance instance) {
        // Only health boost gets attribute handling in this stub. Minecraft applies every effect's
        // attribute modifiers, such as speed or slowness, when the effect is added and removes
        // them when it ends.
        if (instance.getEffect().value() == MobEffects.HEALTH_BOOST.value()) {
            AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
            if (max != null) {
                max.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace("effect.health_boost"),
                        4.0 * (instance.getAmplifier() + 1), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (instance.getEffect().value() == MobEffects.HEALTH_BOOST.value()) {
            AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
            if (max != null) max.removeModifier(net.minecraft.resources.ResourceLocation.withDefaultNamespace("effect.health_boost"));
            setHealth(getHealth());
        }
    }

    /** What the game's invisibility flag follows for a living entity: the invisibility effect. */
    public boolean isInvisible() {
        return activeEffects.keySet().stream().anyMatch(e -> e.value() == MobEffects.INVISIBILITY.value());
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        // Always true in this stub. Minecraft refuses some effects by entity type, such as
        // regeneration and poison for the undead.
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) onEffectRemoved(removed);
        return removed != null;
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (instance.getEffect().value() == MobEffects.REGENERATION.value()) {
                // Minecraft times regeneration on the effect's remaining duration, not tickCount.
                // At amplifier 0 both heal every 50 ticks. Poison, wither and other ticking
                // effects do nothing in this stub.
                int interval = 50 >> instance.getAmplifier();
                if (interval <= 0 || tickCount % interval == 0) heal(1.0F);
            }
            if (!instance.tick()) removeEffect(instance.getEffect());
        }
    }

    // --- equipment ---

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // --- rotation ---

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // --- sleeping ---

    public boolean isSleeping() {
        // Nothing in this stub sets sleepingPos, so this is always false. Minecraft sets it when
        // an entity starts sleeping.
        return sleepingPos.isPresent();
    }

    // --- ticking ---

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            tickEffects();
            if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        }
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
        aiStep();
    }

    public void aiStep() {
    }

    // --- saving ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) list.add(instance.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        activeEffects.clear();
        ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance instance = MobEffectInstance.load(list.getCompound(i));
            if (instance != null) activeEffects.put(instance.getEffect(), instance);
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
    }
}
