// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/** A top-level field to pick: its expected type and name. */
public record FieldSelector(TagType<?> type, String name) {}
