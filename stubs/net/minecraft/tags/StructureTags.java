// Stand-in for Minecraft 1.21.1: StructureTags, vanilla structure tag keys (members are bound by the host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = create("village");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String id) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id));
    }
}
