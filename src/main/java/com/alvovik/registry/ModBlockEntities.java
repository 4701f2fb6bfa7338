/*
 * Declares the block entity types for the display case, shop register and quest board in the
 * alvovik namespace, each bound to exactly one block. The holders stay empty until this register
 * fires on the mod event bus, so get() may only be called after registration.
 */
package com.alvovik.registry;

import com.alvovik.block.QuestBoardBlockEntity;
import com.alvovik.shop.DisplayCaseBlockEntity;
import com.alvovik.shop.ShopRegisterBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "alvovik");

    /**
     * The block is looked up inside the lambda, so ModBlocks.DISPLAY_CASE must already be
     * registered when this type is built; the null passed to build means no data-fixer type is
     * attached.
     */
    public static final Supplier<BlockEntityType<DisplayCaseBlockEntity>> DISPLAY_CASE =
            BLOCK_ENTITIES.register("display_case",
                    () -> BlockEntityType.Builder.of(DisplayCaseBlockEntity::new, new Block[]{ModBlocks.DISPLAY_CASE.get()})
                            .build(null));

    public static final Supplier<BlockEntityType<ShopRegisterBlockEntity>> SHOP_REGISTER =
            BLOCK_ENTITIES.register("shop_register",
                    () -> BlockEntityType.Builder.of(ShopRegisterBlockEntity::new, new Block[]{ModBlocks.SHOP_REGISTER.get()})
                            .build(null));

    public static final Supplier<BlockEntityType<QuestBoardBlockEntity>> QUEST_BOARD =
            BLOCK_ENTITIES.register("quest_board",
                    () -> BlockEntityType.Builder.of(QuestBoardBlockEntity::new, new Block[]{ModBlocks.QUEST_BOARD.get()})
                            .build(null));
}
