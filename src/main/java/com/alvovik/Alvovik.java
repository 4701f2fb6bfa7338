/*
 * Entry point of the mod, built by the loader with the mod event bus and the mod's container. Its
 * constructor attaches every deferred register to that bus, adds two setup listeners and registers
 * the common config, all before any of those events fire. The id helper builds resource locations
 * in the mod's namespace.
 */
package com.alvovik;

import com.mojang.logging.LogUtils;
import com.alvovik.network.AlvovikNetwork;
import com.alvovik.registry.ModBlockEntities;
import com.alvovik.registry.ModBlocks;
import com.alvovik.registry.ModCreativeTabs;
import com.alvovik.registry.ModDataComponents;
import com.alvovik.registry.ModEntities;
import com.alvovik.registry.ModItems;
import com.alvovik.registry.ModMenus;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(Alvovik.MODID)
public class Alvovik {
    public static final String MODID = "alvovik";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Alvovik(IEventBus modBus, ModContainer container) {
        // Deferred registers must be attached here in the constructor, before the bus fires its
        // registry events; a register that is never attached would leave its entries uncreated.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModDataComponents.COMPONENTS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);

        // For each listener, the event type it receives is taken from the parameter of the
        // referenced method.
        modBus.addListener(AlvovikNetwork::register);
        modBus.addListener(ModEntities::registerAttributes);

        container.registerConfig(ModConfig.Type.COMMON, AlvovikConfig.SPEC);
    }

    /**
     * Every registry name and data path of the mod lives in the "alvovik" namespace; id("x") gives
     * alvovik:x.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
