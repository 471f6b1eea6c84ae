/*
 * Parses item data written as SNBT and either checks it or applies it to an ItemStack. A top-level
 * components compound is decoded as a component patch, which needs server registries; any other
 * compound is stored whole as custom data. Parse and decode failures are thrown as
 * IllegalArgumentException.
 */
package de.selrivik.gateway_of_doom.config;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class GatewayItemNbt {
    private GatewayItemNbt() {
    }

    /**
     * Null or blank text is valid and skipped. Text over 8192 characters is rejected before
     * parsing, and parseCompoundFully rejects text that is not exactly one compound.
     */
    public static void validate(String text) {
        if (text == null || text.isBlank()) return;
        if (text.length() > 8192) {
            throw new IllegalArgumentException("Item NBT exceeds 8192 characters.");
        }
        try {
            TagParser.parseCompoundFully(text);
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("Invalid item NBT: " + error.getMessage(), error);
        }
    }

    /**
     * Validates custom data plus item components; components need server registries.
     */
    public static void validateWithRegistry(String text, Object registryAccess) {
        // Running validate first enforces the length limit and reports syntax errors, so the
        // second parse below only sees well-formed text.
        validate(text);
        if (text == null || text.isBlank()) return;
        try {
            CompoundTag data = TagParser.parseCompoundFully(text);
            if (data.contains("components")) {
                // This IllegalArgumentException is a RuntimeException, so the catch below rewraps
                // it under the Invalid item components message.
                if (!(registryAccess instanceof HolderLookup.Provider registries)) {
                    throw new IllegalArgumentException("Item components require server registries.");
                }
                DataComponentPatch.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries),
                        data.get("components")).getOrThrow();
            }
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("Invalid item NBT.", error);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid item components: " + error.getMessage(), error);
        }
    }

    public static void validateForItem(Item item, String text, Object registryAccess) {
        if (text == null || text.isBlank()) return;
        validateWithRegistry(text, registryAccess);
        // Applies the text to a throwaway stack so that apply's whole-stack validation also runs;
        // air is skipped because its stack is empty.
        if (item != Items.AIR) apply(new ItemStack(item), text, registryAccess);
    }

    /**
     * Mutates and returns the given stack, and an empty stack or blank text returns it untouched.
     * When a components key is present, only that patch is used and other top-level keys are
     * ignored; without it, the whole compound replaces the custom data.
     */
    public static ItemStack apply(ItemStack stack, String text, Object registryAccess) {
        if (stack.isEmpty() || text == null || text.isBlank()) return stack;
        validate(text);
        try {
            CompoundTag data = TagParser.parseCompoundFully(text);
            if (data.contains("components")) {
                if (!(registryAccess instanceof HolderLookup.Provider registries)) {
                    throw new IllegalArgumentException("Item components require server registries.");
                }
                DataComponentPatch patch = DataComponentPatch.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries),
                        data.get("components")).getOrThrow();
                // Validate the complete final stack, not only the submitted patch.
                ItemStack candidate = stack.copy();
                candidate.applyComponents(patch);
                ItemStack.validateStrict(candidate).getOrThrow();
                // The real stack changes only after the copy has validated, so a failing patch
                // leaves it unchanged.
                stack.applyComponentsAndValidate(patch);
            } else {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
            }
            return stack;
        } catch (CommandSyntaxException error) {
            throw new IllegalArgumentException("Invalid item NBT.", error);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid item components: " + error.getMessage(), error);
        }
    }
}
