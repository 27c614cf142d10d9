// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A list of tags (any mix of types). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    public static final TagType<ListTag> TYPE = new TagType<>(TAG_LIST, "LIST");
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    public TagType<ListTag> getType() { return TYPE; }
    public ListTag copy() { ListTag c = new ListTag(); for (Tag t : list) c.list.add(t.copy()); return c; }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }


    @Override public String toString() { return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")); }
}
