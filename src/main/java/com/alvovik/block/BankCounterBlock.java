/*
 * Block that opens the bank screen: it reuses the service-block behaviour and only supplies its
 * own codec and the bank screen id.
 */
package com.alvovik.block;

import com.alvovik.network.AlvovikNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BankCounterBlock extends ServiceBlock {

    public static final MapCodec<BankCounterBlock> CODEC = simpleCodec(BankCounterBlock::new);

    public BankCounterBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected int screen() {
        // The returned id is the same constant that ClientHooks switches on to build a BankScreen
        // on the client.
        return AlvovikNetwork.SCREEN_BANK;
    }
}
