/*
 * Registers the guild NPC entity type and supplies its attribute set when the game asks for entity
 * attributes.
 */
package com.alvovik.registry;

import com.alvovik.guild.GuildNpc;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "alvovik");

    public static final DeferredHolder<EntityType<?>, EntityType<GuildNpc>> GUILD_NPC =
            ENTITY_TYPES.register("guild_npc",
                    () -> EntityType.Builder.of(GuildNpc::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(10)
                            .build("guild_npc"));

    /**
     * Hooking this to EntityAttributeCreationEvent is what gives the guild NPC type its
     * attributes, built from GuildNpc.createAttributes.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(GUILD_NPC.get(), GuildNpc.createAttributes().build());
    }
}
