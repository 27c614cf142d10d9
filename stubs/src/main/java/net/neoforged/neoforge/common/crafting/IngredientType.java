// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.MapCodec;

/** A custom ingredient kind: the codec that reads the rest of its JSON object. */
public record IngredientType<T extends ICustomIngredient>(MapCodec<T> codec) {
}
