// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;

/** Components as data: a plain string for unstyled literal text, else a map (text|translate, with, color, formats, extra). */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Component c) { return DataResult.success(write(ops, c)); }
    }, new Codec.Dec<>() {
        public <T> DataResult<Component> decode(DynamicOps<T> ops, T t) { return read(ops, t); }
    });

    private static <T> T write(DynamicOps<T> ops, Component c) {
        if (!(c instanceof MutableComponent m)) return ops.createString(c.getString());
        if (m.text != null && m.formats.isEmpty() && m.color == null && m.siblings.isEmpty()) return ops.createString(m.text);
        Map<String, T> map = new LinkedHashMap<>();
        if (m.text != null) map.put("text", ops.createString(m.text));
        else {
            map.put("translate", ops.createString(m.key));
            if (m.args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object a : m.args) with.add(a instanceof Component ac ? write(ops, ac) : ops.createString(String.valueOf(a)));
                map.put("with", ops.createList(with.stream()));
            }
        }
        // Color is an int and formats a list of names here, whereas the game writes color as a
        // string and each format as its own boolean key.
        if (m.color != null) map.put("color", ops.createInt(m.color));
        if (!m.formats.isEmpty()) map.put("formats", ops.createList(m.formats.stream().map(f -> ops.createString(f.getName()))));
        if (!m.siblings.isEmpty()) map.put("extra", ops.createList(m.siblings.stream().map(s -> write(ops, s))));
        return ops.createMap(map);
    }

    /**
     * A list, which the game reads as a component with siblings, is an error here.
     */
    private static <T> DataResult<Component> read(DynamicOps<T> ops, T t) {
        DataResult<String> s = ops.getStringValue(t);
        if (s.isSuccess()) return DataResult.success(Component.literal(s.getOrThrow()));
        return ops.getMapValues(t).flatMap(map -> {
            MutableComponent c;
            if (map.containsKey("text")) c = Component.literal(ops.getStringValue(map.get("text")).result().orElse(""));
            else if (map.containsKey("translate")) {
                List<Object> args = new ArrayList<>();
                if (map.containsKey("with")) ops.getStream(map.get("with")).result().ifPresent(st -> st.forEach(a -> read(ops, a).result().ifPresent(args::add)));
                c = Component.translatable(ops.getStringValue(map.get("translate")).result().orElse(""), args.toArray());
            } else return DataResult.<Component>error(() -> "Not a component: " + t);
            MutableComponent out = c;
            if (map.containsKey("formats")) ops.getStream(map.get("formats")).result().ifPresent(st -> st.forEach(f ->
                    ops.getStringValue(f).result().map(ChatFormatting::getByName).ifPresent(out::withStyle)));
            if (map.containsKey("color")) ops.getNumberValue(map.get("color")).result().ifPresent(n -> out.color = n.intValue());
            if (map.containsKey("extra")) ops.getStream(map.get("extra")).result().ifPresent(st -> st.forEach(e -> read(ops, e).result().ifPresent(out::append)));
            return DataResult.success(out);
        });
    }
}
