// Stand-in for Minecraft 1.21.1: Villager, a villager with profession data, xp and profession trades.
package net.minecraft.world.entity.npc;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    /** Level-1 trades per profession: what the villager buys (for an emerald) and what it sells (for emeralds). */
    private static final Map<VillagerProfession, Object[]> TRADES = Map.ofEntries(
            Map.entry(VillagerProfession.FARMER, new Object[] {Items.WHEAT, 20, 1, Items.BREAD, 6}),
            Map.entry(VillagerProfession.LIBRARIAN, new Object[] {Items.PAPER, 24, 9, Items.BOOKSHELF, 1}),
            Map.entry(VillagerProfession.FISHERMAN, new Object[] {Items.STRING, 20, 1, Items.COOKED_COD, 6}),
            Map.entry(VillagerProfession.SHEPHERD, new Object[] {Items.WHITE_WOOL, 18, 2, Items.SHEARS, 1}),
            Map.entry(VillagerProfession.FLETCHER, new Object[] {Items.STICK, 32, 1, Items.ARROW, 16}),
            Map.entry(VillagerProfession.CARTOGRAPHER, new Object[] {Items.PAPER, 24, 7, Items.MAP, 1}),
            Map.entry(VillagerProfession.CLERIC, new Object[] {Items.ROTTEN_FLESH, 32, 1, Items.REDSTONE, 2}),
            Map.entry(VillagerProfession.ARMORER, new Object[] {Items.COAL, 15, 5, Items.IRON_HELMET, 1}),
            Map.entry(VillagerProfession.WEAPONSMITH, new Object[] {Items.COAL, 15, 3, Items.IRON_AXE, 1}),
            Map.entry(VillagerProfession.TOOLSMITH, new Object[] {Items.COAL, 15, 1, Items.STONE_AXE, 1}),
            Map.entry(VillagerProfession.BUTCHER, new Object[] {Items.CHICKEN, 14, 1, Items.COOKED_PORKCHOP, 5}),
            Map.entry(VillagerProfession.LEATHERWORKER, new Object[] {Items.LEATHER, 6, 3, Items.LEATHER_LEGGINGS, 1}),
            Map.entry(VillagerProfession.MASON, new Object[] {Items.CLAY_BALL, 10, 1, Items.BRICKS, 10}));

    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    @Override
    protected void updateTrades() {
        // Minecraft picks two random trades from the profession's level-1 pool, whereas this stub
        // always gives the same two fixed offers, with 16 and 12 max uses.
        Object[] t = TRADES.get(villagerData.getProfession());
        if (t == null) return;
        offers.add(new MerchantOffer(new ItemCost((Item) t[0], (Integer) t[1]), new ItemStack(Items.EMERALD), 16, 2, 0.05F));
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, (Integer) t[2]), new ItemStack((Item) t[3], (Integer) t[4]), 12, 1, 0.05F));
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // Xp only accumulates here, whereas Minecraft also spawns experience orbs and raises the
        // villager's level once enough xp is reached.
        villagerXp += offer.getXp();
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    @Override
    public void overrideXp(int xp) {
        this.villagerXp = xp;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Minecraft also sends spawn eggs, sleeping villagers and sneaking players to super and
        // shakes the head at babies, whereas this stub sends babies straight to super.
        if (!isAlive() || isTrading() || isBaby()) return super.mobInteract(player, hand);
        if (getOffers().isEmpty()) return InteractionResult.sidedSuccess(level().isClientSide());
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), villagerData.getLevel());
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("type", BuiltInRegistries.VILLAGER_TYPE.getKey(villagerData.getType()).toString());
        data.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.getProfession()).toString());
        data.putInt("level", villagerData.getLevel());
        tag.put("VillagerData", data);
        tag.putInt("Xp", villagerXp);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData", Tag.TAG_COMPOUND)) {
            CompoundTag data = tag.getCompound("VillagerData");
            VillagerType type = BuiltInRegistries.VILLAGER_TYPE.get(ResourceLocation.tryParse(data.getString("type")));
            VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.tryParse(data.getString("profession")));
            villagerData = new VillagerData(type != null ? type : VillagerType.PLAINS,
                    profession != null ? profession : VillagerProfession.NONE, data.getInt("level"));
        }
        villagerXp = tag.getInt("Xp");
    }
}
