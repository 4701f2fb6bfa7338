// Stand-in for Minecraft 1.21.1: DamageSources, factory of common damage sources over a registry access.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<RegistryAccess, DamageSources> CACHE = new WeakHashMap<>();

    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        // Registers damage types itself; vanilla reads them from loaded data.
        DamageTypes.bootstrap(registryAccess);
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    /** One shared instance per registry access (what Entity/Level.damageSources() hand out). */
    public static synchronized DamageSources get(RegistryAccess access) {
        return CACHE.computeIfAbsent(access, DamageSources::new);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(damageTypes.getHolderOrThrow(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), entity);
    }

    /**
     * A new source each call; vanilla returns one instance built in its constructor.
     */
    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
