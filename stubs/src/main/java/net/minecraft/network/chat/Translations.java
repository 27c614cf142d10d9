// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** English texts from assets/<namespace>/lang/en_us.json on the classpath; each dotted part of a key is tried as the namespace. */
final class Translations {
    private static final Map<String, Map<String, String>> BY_NAMESPACE = new ConcurrentHashMap<>();

    private Translations() {}

    static String get(String key) {
        // Here a key is looked up only in namespaces named by its own dotted parts; the game reads
        // all lang files into one table.
        for (String part : key.split("\\.")) {
            if (part.isEmpty() || !part.matches("[a-z0-9_.-]+")) continue;
            String v = BY_NAMESPACE.computeIfAbsent(part, Translations::load).get(key);
            if (v != null) return v;
        }
        return null;
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> out = new HashMap<>();
        String path = "assets/" + namespace + "/lang/en_us.json";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try (InputStream in = context != null && context.getResource(path) != null ? context.getResourceAsStream(path)
                : Translations.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                o.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString()); });
            }
        } catch (Exception e) {
            // unreadable file: keys stay untranslated
        }
        return out;
    }
}
