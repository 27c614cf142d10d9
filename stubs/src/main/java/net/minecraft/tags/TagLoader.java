// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.*;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in: reads tag JSON (data/<ns>/tags/<dir>/<path>.json) and lists data files on the classpath. */
public final class TagLoader {
    private TagLoader() {}

    public static <T> Map<TagKey<T>, List<T>> load(Registry<T> registry) {
        @SuppressWarnings("unchecked") ResourceKey<? extends Registry<T>> key = (ResourceKey<? extends Registry<T>>) registry.key();
        Identifier rk = key.identifier();
        String dir = "tags/" + (rk.getNamespace().equals("minecraft") ? rk.getPath() : rk.getNamespace() + "/" + rk.getPath());
        Map<Identifier, List<JsonElement>> entries = new LinkedHashMap<>();
        listResources(dir).forEach((id, urls) -> {
            List<JsonElement> list = new ArrayList<>();
            for (URL url : urls) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) list.clear();
                    if (json.has("values")) json.getAsJsonArray("values").forEach(list::add);
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Bad tag file " + url, e);
                }
            }
            entries.put(id, list);
        });
        Map<Identifier, List<T>> resolved = new HashMap<>();
        Map<TagKey<T>, List<T>> out = new LinkedHashMap<>();
        for (Identifier id : entries.keySet()) out.put(TagKey.create(key, id), resolve(id, entries, resolved, registry, new HashSet<>()));
        return out;
    }

    private static <T> List<T> resolve(Identifier id, Map<Identifier, List<JsonElement>> entries, Map<Identifier, List<T>> done,
                                       Registry<T> registry, Set<Identifier> visiting) {
        List<T> cached = done.get(id);
        if (cached != null) return cached;
        List<T> values = new ArrayList<>();
        if (!visiting.add(id)) return values;
        for (JsonElement e : entries.getOrDefault(id, List.of())) {
            // Entries that name an unknown element are dropped silently in this stub, even if they
            // are required; the game's tag loader reports a missing required entry as an error.
            String ref = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
            if (ref.startsWith("#")) values.addAll(resolve(Identifier.parse(ref.substring(1)), entries, done, registry, visiting));
            else registry.getOptional(Identifier.parse(ref)).ifPresent(values::add);
        }
        visiting.remove(id);
        done.put(id, values);
        return values;
    }

    /** Every data/<ns>/<folder>/<path>.json on the classpath, as ns:path -> files (classpath order). */
    public static Map<Identifier, List<URL>> listResources(String folder) {
        Map<Identifier, List<URL>> out = new TreeMap<>(Comparator.comparing(Identifier::toString));
        for (Path root : roots()) {
            try {
                if (Files.isDirectory(root)) {
                    Path data = root.resolve("data");
                    if (!Files.isDirectory(data)) continue;
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            String rel = data.relativize(f).toString().replace(File.separatorChar, '/');
                            add(out, rel, folder, f.toUri().toURL());
                        }
                    }
                } else if (Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (var en = jar.entries(); en.hasMoreElements(); ) {
                            String name = en.nextElement().getName();
                            if (name.startsWith("data/"))
                                add(out, name.substring(5), folder, URI.create("jar:" + root.toUri() + "!/" + name).toURL());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    private static void add(Map<Identifier, List<URL>> out, String rel, String folder, URL url) {
        int slash = rel.indexOf('/');
        if (slash < 0 || !rel.endsWith(".json")) return;
        String rest = rel.substring(slash + 1);
        if (!rest.startsWith(folder + "/")) return;
        String path = rest.substring(folder.length() + 1, rest.length() - 5);
        out.computeIfAbsent(Identifier.fromNamespaceAndPath(rel.substring(0, slash), path), k -> new ArrayList<>()).add(url);
    }

    private static Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String s : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!s.isEmpty()) roots.add(Paths.get(s).toAbsolutePath().normalize());
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = TagLoader.class.getClassLoader();
            for (URL u : Collections.list(cl.getResources("data"))) {
                String s = u.toString();
                if (s.startsWith("file:")) roots.add(Paths.get(u.toURI()).getParent().toAbsolutePath().normalize());
                else if (s.startsWith("jar:file:")) roots.add(Paths.get(URI.create(s.substring(4, s.indexOf("!/")))).toAbsolutePath().normalize());
            }
        } catch (Exception ignored) {
        }
        return roots;
    }
}
