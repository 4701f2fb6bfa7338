// Stand-in for Minecraft 1.21.1: SpawnEggItem, an item that spawns an entity type where it is used.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<? extends Mob>, SpawnEggItem> BY_ID = new HashMap<>();

    private final EntityType<? extends Mob> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        BY_ID.put(type, this);
    }

    /**
     * Ignores the stack, unlike Minecraft, which reads a stored entity type first.
     */
    public EntityType<?> getType(ItemStack stack) {
        return defaultType;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Spawners get no special case here, unlike Minecraft, which retypes them.
        BlockPos clicked = context.getClickedPos();
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(context.getClickedFace());
        ItemStack stack = context.getItemInHand();
        if (getType(stack).spawn(level, pos, MobSpawnType.SPAWN_EGG) != null) {
            stack.consume(1, context.getPlayer());
        }
        return InteractionResult.CONSUME;
    }
}
