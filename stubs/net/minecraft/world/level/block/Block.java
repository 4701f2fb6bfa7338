// Stand-in for Minecraft 1.21.1: Block, a block kind with its states, default state and the player-facing hooks.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** After the block is gone: drops for a player who may harvest it (survival rule kept simple). */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // In the game this also awards the player's mined-block stat and adds food exhaustion
        // before dropping. Here it only drops the resources, and the tool and player are not
        // checked.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            descriptionId = Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this));
        }
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The state after asking it to fit each of its six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState out = state;
        // The game visits the neighbours in a fixed order: west, east, north, south, down, up.
        // Direction.values() gives down, up, north, south, west, east instead, so a block whose
        // shape update depends on earlier results can end in another state.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos np = pos.relative(d);
            out = out.updateShape(d, level.getBlockState(np), level, pos, np);
        }
        return out;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * What breaking the block yields: what its loot table on the classpath
     * ({@code data/<ns>/loot_table/blocks/<id>.json}) says. A block of a mod without a table drops
     * nothing, as in the game; vanilla blocks have no tables here and drop their clone stack with
     * the block entity's components, nothing for air or blocks without loot.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (state.isAir() || !state.getBlock().hasLootTable()) return List.of();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        URL table = Block.class.getClassLoader().getResource("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (table != null) return lootDrops(table, state, blockEntity);
        if (!id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) return List.of();
        // Like the loot tables of doors and other two-high blocks: only the lower half drops.
        if (state.getOptionalValue(BlockStateProperties.DOUBLE_BLOCK_HALF).orElse(null) == DoubleBlockHalf.UPPER) return List.of();
        ItemStack stack = state.getBlock().getCloneItemStack(level, pos, state);
        if (stack.isEmpty()) return List.of();
        if (blockEntity != null) stack.applyComponents(blockEntity.collectComponents());
        return List.of(stack);
    }

    /**
     * A block loot table's pools, each roll giving its item entry with its functions applied; only
     * what the mod's tables use is read: item entries, copy_state and copy_components from the
     * block entity.
     */
    private static List<ItemStack> lootDrops(URL table, BlockState state, @Nullable BlockEntity blockEntity) {
        JsonObject root;
        try (Reader in = new InputStreamReader(table.openStream(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<ItemStack> drops = new ArrayList<>();
        for (JsonElement pool : root.getAsJsonArray("pools")) {
            JsonArray entries = pool.getAsJsonObject().getAsJsonArray("entries");
            if (entries.size() != 1) throw new IllegalStateException(table + ": the stand-in reads one entry a pool");
            // The game evaluates conditions on pools and entries, such as survives_explosion, but
            // none are read here. Every roll of every pool drops its item.
            JsonObject entry = entries.get(0).getAsJsonObject();
            // Only a plain integer is accepted for rolls. The game also takes number providers
            // such as a uniform range, but for a JSON object getAsInt throws here.
            for (int roll = pool.getAsJsonObject().get("rolls").getAsInt(); roll > 0; roll--) {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                JsonArray functions = entry.has("functions") ? entry.getAsJsonArray("functions") : new JsonArray();
                for (JsonElement element : functions) {
                    JsonObject function = element.getAsJsonObject();
                    switch (function.get("function").getAsString()) {
                        case "minecraft:copy_state" -> {
                            BlockItemStateProperties properties = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
                            for (JsonElement name : function.getAsJsonArray("properties")) {
                                Property<?> property = state.getBlock().getStateDefinition().getProperty(name.getAsString());
                                if (property != null) properties = copyValue(properties, state, property);
                            }
                            stack.set(DataComponents.BLOCK_STATE, properties);
                        }
                        case "minecraft:copy_components" -> {
                            if (blockEntity == null) continue;
                            List<String> include = new ArrayList<>();
                            function.getAsJsonArray("include").forEach(type -> include.add(type.getAsString()));
                            for (TypedDataComponent<?> component : blockEntity.collectComponents()) {
                                if (include.contains(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type())))) copyComponent(stack, component);
                            }
                        }
                        default -> throw new IllegalStateException(table + ": the stand-in has no loot function " + function.get("function"));
                    }
                }
                drops.add(stack);
            }
        }
        return drops;
    }

    private static <T extends Comparable<T>> BlockItemStateProperties copyValue(BlockItemStateProperties properties, BlockState state, Property<T> property) {
        return properties.with(property, state.getValue(property));
    }

    private static <T> void copyComponent(ItemStack stack, TypedDataComponent<T> component) {
        stack.set(component.type(), component.value());
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            // After the drops the game also calls the state's spawnAfterBreak, for example to
            // release experience. That step is not done here.
            for (ItemStack stack : getDrops(state, server, pos, blockEntity)) popResource(level, pos, stack);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // The game also skips drops when the doTileDrops game rule is off and scatters the item up
        // to a quarter block from the centre. Here every stack spawns exactly at the block centre.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
