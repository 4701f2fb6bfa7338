/*
 * Declares the mod's six blocks in a deferred register, each built lazily by its supplier when the
 * register fires. All but the ATM share wood(); the ATM is a plain ServiceBlock with strength 3.5.
 */
package com.alvovik.registry;

import com.alvovik.block.BankCounterBlock;
import com.alvovik.block.BountyBoardBlock;
import com.alvovik.block.QuestBoardBlock;
import com.alvovik.block.ServiceBlock;
import com.alvovik.shop.DisplayCaseBlock;
import com.alvovik.shop.ShopRegisterBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocks for this mod; ModItems gives each its block item and ModBlockEntities ties the entity
 * blocks to their block entity types.
 */
public final class ModBlocks {
    private ModBlocks() {}

    /**
     * The register uses the alvovik namespace, so "bank_counter" becomes the id
     * alvovik:bank_counter that the tests give and place.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("alvovik");

    public static final DeferredBlock<QuestBoardBlock> QUEST_BOARD =
            BLOCKS.register("quest_board", () -> new QuestBoardBlock(wood()));

    /**
     * One block type serves all six parts of the bounty board; each part is told apart by its
     * state.
     */
    public static final DeferredBlock<BountyBoardBlock> BOUNTY_BOARD =
            BLOCKS.register("bounty_board", () -> new BountyBoardBlock(wood()));

    public static final DeferredBlock<BankCounterBlock> BANK_COUNTER =
            BLOCKS.register("bank_counter", () -> new BankCounterBlock(wood()));

    /** The plain service block is the ATM: it opens screen 5. */
    public static final DeferredBlock<ServiceBlock> ATM =
            BLOCKS.register("atm", () -> new ServiceBlock(BlockBehaviour.Properties.of().strength(3.5F)));

    public static final DeferredBlock<DisplayCaseBlock> DISPLAY_CASE =
            BLOCKS.register("display_case", () -> new DisplayCaseBlock(wood()));

    public static final DeferredBlock<ShopRegisterBlock> SHOP_REGISTER =
            BLOCKS.register("shop_register", () -> new ShopRegisterBlock(wood()));

    /**
     * Each call builds a new Properties, so no two blocks share one object; strength 2.0 sets both
     * hardness and blast resistance.
     */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.of().strength(2.0F);
    }
}
