package com.alvovik.util;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Thin helpers around ItemStack's registry-aware serialization. */
public final class Stacks {

    private Stacks() {
    }

    /** Serialize any stack. */
    public static Tag save(HolderLookup.Provider registries, ItemStack stack) {
        // saveOptional accepts empty stacks, so the caller needs no empty check before saving.
        return stack.saveOptional(registries);
    }

    /** Rebuild a saved stack from a tag (null / not a compound ⇒ {@link ItemStack#EMPTY}). */
    public static ItemStack load(HolderLookup.Provider registries, Tag tag) {
        // Null fails the instanceof test, so a missing tag also gives EMPTY.
        return tag instanceof CompoundTag ct ? ItemStack.parseOptional(registries, ct) : ItemStack.EMPTY;
    }

    /**
     * Rebuild a Component from its JSON string. Null on a blank or malformed string.
     */
    @Nullable
    public static Component text(HolderLookup.Provider registries, String json) {
        // Null and "" both map to null here, which matches json writing "" for null.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Registry access is passed because component JSON can refer to registry entries.
            return Component.Serializer.fromJson(json, registries);
        } catch (RuntimeException ignored) {
            // A corrupt payload degrades to blank rather than crashing the caller.
            return null;
        }
    }

    /** A Component's JSON string; blank for null (the reverse of {@link #text}). */
    public static String json(HolderLookup.Provider registries, @Nullable Component text) {
        return text == null ? "" : Component.Serializer.toJson(text, registries);
    }

    /** Save an ItemStackHandler's contents. */
    public static CompoundTag saveHandler(ItemStackHandler handler, HolderLookup.Provider registries) {
        // The handler's serializeNBT writes its slots in its own tag format.
        return handler.serializeNBT(registries);
    }

    /** Load an ItemStackHandler's contents in place. */
    public static void loadHandler(ItemStackHandler handler, HolderLookup.Provider registries, CompoundTag tag) {
        // This overwrites the handler's current contents in place rather than returning a new
        // handler.
        handler.deserializeNBT(registries, tag);
    }
}
