// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/** Enchantments and their levels, as an item component (immutable). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Enchantment.CODEC, Codec.intRange(1, 255))
            .xmap(ItemEnchantments::new, e -> e.levels);

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels)); }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (var e : levels.entrySet()) if (e.getKey().value() == enchantment.value()) return e.getValue();
        return 0;
    }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }

    /** A copy with the enchantment at least at this level (level 0 or less removes it). */
    public ItemEnchantments upgrade(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>();
        levels.forEach((h, l) -> { if (h.value() != enchantment.value()) m.put(h, l); });
        int next = Math.max(level, getLevel(enchantment));
        // A level of 0 or less drops the enchantment here, while the game's
        // ItemEnchantments.Mutable.upgrade leaves the entry unchanged for such a level.
        if (level > 0 && next > 0) m.put(enchantment, next);
        return new ItemEnchantments(m);
    }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && levels.equals(e.levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + levels; }
}
