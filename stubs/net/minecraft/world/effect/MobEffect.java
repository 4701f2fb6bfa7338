// Stand-in for Minecraft 1.21.1: MobEffect, a status effect kind.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private String descriptionId;

    /**
     * Category and color are ignored; vanilla stores both.
     */
    public MobEffect(MobEffectCategory category, int color) {
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getResourceKey(this).map(k -> k.location()).orElse(null);
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
        }
        return descriptionId;
    }
}
