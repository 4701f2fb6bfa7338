/*
 * Keeps a player shop's register state: owner, cached owner name, chosen shop name, the positions
 * of linked cases and a 27-slot till. Changes go through markUpdated, which marks the block for
 * saving and sends a block update. Clients get only what writeShared writes (owner, names, link
 * count), while the full save adds the link positions and till contents. setShopName also pushes
 * the resulting display name to every loaded linked case. When the block becomes an item,
 * collectImplicitComponents carries the links and name along with it.
 */
package com.alvovik.shop;

import com.alvovik.registry.ModBlockEntities;
import com.alvovik.registry.ModDataComponents;
import com.alvovik.util.Stacks;
import com.alvovik.util.Tags;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The player shop's register: who owns it, the name it trades under, the display cases
 * linked to it, and the till holding the shop's earnings.
 */
public class ShopRegisterBlockEntity extends BlockEntity {
    /**
     * 27 slots make three rows of nine, matching the menu's till grid.
     */
    public static final int TILL_SLOTS = 27;

	/**
	 * Stays null until setOwner runs, and while it is null isOwner is false for every player.
	 */
	private @Nullable UUID owner;
	private String ownerName = "";
	private String shopName = "";
	/**
	 * Insertion order is kept and duplicate positions are dropped; that order is saved and copied
	 * onto the item. linked() returns this set directly, and it has no change hook, so a caller
	 * that edits it must call markUpdated itself for the change to be saved.
	 */
	private final Set<BlockPos> linked = new LinkedHashSet<>();
	private final ItemStackHandler till = new ItemStackHandler(TILL_SLOTS) {
		@Override
		protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public ShopRegisterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHOP_REGISTER.get(), pos, state);
    }

	public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.getUUID());
    }

	public @Nullable UUID owner() {
        return owner;
    }

	public String ownerName() {
        return ownerName;
    }

    /**
     * The profile name is cached here so that displayName and the break-protection message can use
     * it without a lookup.
     */
    public void setOwner(Player player) {
        this.owner = player.getUUID();
        this.ownerName = player.getGameProfile().getName();
        markUpdated();
    }

	/** The name buyers see: the chosen shop name, or a default derived from the owner. */
	public String displayName() {
		// isBlank treats a whitespace-only name as unset, which also covers loaded names that were
		// never trimmed.
		if (!shopName.isBlank()) {
			return shopName;
		}
		// The translation is resolved to plain text wherever this runs, filled in with the cached
		// owner name.
		return Component.translatable("alvovik.shop.default_name", ownerName).getString();
	}

	/** The chosen shop name as-is (empty means "use the default"). */
	public String shopName() {
		return shopName;
	}

    public void setShopName(String name) {
		// The name is trimmed, then cut to at most 32 characters; for example, "  Fish  " becomes
		// "Fish". Null becomes empty, which means use the default name.
		this.shopName = name == null
				? ""
				: name.trim().substring(0, Math.min(32, name.trim().length()));
		markUpdated();
		// Keep the shop name on loaded linked cases up to date.
		if (level != null && !level.isClientSide()) {
			// Linked cases in unloaded chunks are skipped. Cases get displayName(), so clearing
			// the name sends them the default name.
			for (BlockPos pos : linked) {
				var be = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
				if (be instanceof DisplayCaseBlockEntity displayCase) {
					displayCase.setShopName(displayName());
                }
            }
        }
    }

	public Set<BlockPos> linked() {
		return linked;
    }

	public ItemStackHandler till() {
        return till;
    }

    /** Save and push to clients. */
    public void markUpdated() {
        // setChanged queues the save, and sendBlockUpdated makes the server send getUpdatePacket
        // to clients tracking the block.
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                    Block.UPDATE_ALL);
        }
    }

    // ---- links and shop name carried as item components ----

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // The component is set only when there is something to carry; level is needed for the
        // dimension stored with the positions.
        if (level != null && (!linked.isEmpty() || !shopName.isBlank())) {
            components.set(ModDataComponents.REGISTER_LINKS.get(),
                    new RegisterLinks(level.dimension(), List.copyOf(linked), shopName));
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The shared fields come first, then the link positions and till, which only the full save
        // holds.
        writeShared(tag);
		ListTag list = new ListTag();
		for (BlockPos pos : linked) {
			CompoundTag entry = new CompoundTag();
			Tags.store(entry, "p", BlockPos.CODEC, pos);
			list.add(entry);
		}
		tag.put("linked", list);
		tag.put("till", Stacks.saveHandler(till, registries));
	}

	/**
	 * Written to both the save and the update tag. linkedCount lets clients show how many cases
	 * are linked without the positions, and loadAdditional never reads it back.
	 */
	private void writeShared(CompoundTag tag) {
		if (owner != null) {
			Tags.store(tag, "owner", UUIDUtil.CODEC, owner);
		}
		tag.putString("ownerName", ownerName);
		tag.putString("shopName", shopName);
		tag.putInt("linkedCount", linked.size());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
		// A missing or unreadable owner loads as null, which leaves the shop unowned.
		owner = Tags.read(tag, "owner", UUIDUtil.CODEC).isPresent()
				? Tags.read(tag, "owner", UUIDUtil.CODEC).orElseThrow() : null;
		ownerName = Tags.str(tag, "ownerName", "");
		shopName = Tags.str(tag, "shopName", "");
		// The set is replaced only when "linked" is present; update tags from writeShared lack it,
		// so loading them keeps the existing set.
		if (tag.contains("linked")) {
			linked.clear();
			for (Tag t : Tags.list(tag, "linked")) {
				if (t instanceof CompoundTag c) {
					// Entries that fail to read are skipped; a real link at 0,0,0 is kept.
					Tags.read(c, "p", BlockPos.CODEC).ifPresent(linked::add);
				}
			}
		}
		// Like the links, the till is left untouched when loading an update tag that has no till.
		if (tag.contains("till")) {
			Stacks.loadHandler(till, registries, Tags.compound(tag, "till"));
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Built from writeShared alone instead of saveAdditional, so till contents and link
		// positions stay on the server.
		CompoundTag tag = new CompoundTag();
		writeShared(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries the tag from getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
