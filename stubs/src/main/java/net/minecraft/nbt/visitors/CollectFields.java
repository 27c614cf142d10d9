// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

/** Keeps only the selected fields (of the selected types) of a visited root compound. */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) { this.selectors = List.of(selectors); }

    @Override public void visitRoot(Tag root) {
        CompoundTag out = new CompoundTag();
        for (FieldSelector s : selectors) {
            Tag value = root instanceof CompoundTag c ? c.get(s.name()) : null;
            if (value != null && value.getType() == s.type()) out.put(s.name(), value.copy());
        }
        result = out;
    }

    public Tag getResult() { return result; }
}
