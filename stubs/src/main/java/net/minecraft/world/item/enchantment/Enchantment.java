// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** An enchantment: a registry entry with a maximum level. */
public final class Enchantment {
    /** A registered enchantment by id, e.g. "minecraft:silk_touch". */
    public static final Codec<Holder<Enchantment>> CODEC = Identifier.CODEC.flatXmap(id -> {
        Enchantments.bootstrap();
        return BuiltInRegistries.ENCHANTMENT.get(id).<DataResult<Holder<Enchantment>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown enchantment " + id));
    }, holder -> holder.unwrapKey().<DataResult<Identifier>>map(k -> DataResult.success(k.identifier()))
            .orElseGet(() -> DataResult.error(() -> "Unregistered enchantment")));

    private final int maxLevel;

    public Enchantment(int maxLevel) { this.maxLevel = maxLevel; }

    @Override public String toString() { return "Enchantment" + BuiltInRegistries.ENCHANTMENT.getKey(this); }
}
