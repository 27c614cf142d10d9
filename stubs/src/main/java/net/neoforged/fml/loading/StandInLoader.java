// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.spongepowered.asm.mixin.Mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The start: reads the mods' META-INF/neoforge.mods.toml, constructs their @Mod classes with the mod
 * bus and a ModContainer, loads the configs from gameDir/config, fires the registry and setup events,
 * creates the server (and, as a client, the client on it) and ticks it. Mods load once per JVM;
 * after stop() a new server can be started in the same JVM.
 */
public final class StandInLoader {
    private static final String USAGE = "usage: StandInLoader [server|client] [--gameDir <dir>] [--world <name>] [--gametest] [--maxTicks <n>]";
    private static final byte[] MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.ISO_8859_1);

    private static Dist dist;
    private static Path configDir;
    private static IEventBus modBus;
    private static final List<ModContainer> mods = new ArrayList<>();
    private static final Map<String, List<Class<?>>> modClasses = new LinkedHashMap<>();
    private static final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();
    private static MinecraftServer server;
    private static Minecraft minecraft;
    private static GameTestRunner runner;
    private static volatile boolean stopRequested;

    static {
        // The event bus logs through log4j's API; without the game's log4j-core its simple logger serves.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private StandInLoader() {}

    /** The start runs in the transforming class loader, so the mods' mixin configs apply (see launch). */
    public static void main(String[] args) throws Throwable {
        if (!(StandInLoader.class.getClassLoader() instanceof TransformingClassLoader)) {
            launch(StandInLoader.class.getName(), args);
            return;
        }
        Dist side = Dist.DEDICATED_SERVER;
        Path dir = Path.of("run");
        String world = "world";
        boolean gametest = Boolean.getBoolean("standin.gametest");
        long maxTicks = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "server" -> side = Dist.DEDICATED_SERVER;
                case "client" -> side = Dist.CLIENT;
                case "gametest", "--gametest" -> gametest = true;
                case "--gameDir" -> dir = Path.of(args[++i]);
                case "--world" -> world = args[++i];
                case "--maxTicks" -> maxTicks = Long.parseLong(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + "\n" + USAGE);
            }
        }
        if (side == Dist.CLIENT) startClient(dir, world);
        else startServer(dir, world);
        if (gametest) {
            boolean passed = runGameTests();
            stop();
            System.exit(passed ? 0 : 1);
        }
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; )
                    if (line.trim().equals("stop")) stopRequested = true;
            } catch (IOException ignored) {
                // no console: run until max ticks
            }
        }, "stand-in console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        for (long t = 0; !stopRequested && (maxTicks < 0 || t < maxTicks) && (minecraft == null || minecraft.isRunning()); t++) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        stop();
    }

    /**
     * Calls mainClass.main(args) as loaded by the transforming class loader, with that as the context
     * class loader: the mixin configs readMetadata adds are applied to the classes it loads.
     */
    public static void launch(String mainClass, String... args) throws Throwable {
        ClassLoader loader = TransformingClassLoader.get();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
            main.setAccessible(true);
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Loads the mods as a dedicated server (first call) and starts a server in gameDir's world folder "world". */
    public static synchronized MinecraftServer startServer(Path gameDir) { return startServer(gameDir, "world"); }

    /** As startServer(gameDir), with the world folder gameDir/world (the --world option). */
    public static synchronized MinecraftServer startServer(Path gameDir, String world) {
        loadMods(gameDir, Dist.DEDICATED_SERVER);
        return createServer(gameDir, world, false);
    }

    /** Loads the mods as a client (first call), starts the integrated server and the client on it, in the world folder "world". */
    public static synchronized Minecraft startClient(Path gameDir) { return startClient(gameDir, "world"); }

    /** As startClient(gameDir), with the world folder gameDir/world (the --world option). */
    public static synchronized Minecraft startClient(Path gameDir, String world) {
        loadMods(gameDir, Dist.CLIENT);
        MinecraftServer integrated = createServer(gameDir, world, true);
        minecraft = Minecraft.startStandIn(integrated, modBus);
        return minecraft;
    }

    /** One game tick: the server (as a client, the client's tick, which ticks its integrated server first), then any running game tests. */
    public static synchronized void tick() {
        if (server == null) throw new IllegalStateException("No server running");
        if (minecraft != null) minecraft.tick();
        else server.tickServer();
        if (runner != null) runner.tick();
    }

    /** Runs every registered game test in the Overworld, ticking until all have ended; true when all required ones passed. */
    public static synchronized boolean runGameTests() {
        if (tests.isEmpty()) {
            System.out.println("No game tests registered");
            return true;
        }
        runner = new GameTestRunner(server.overworld(), tests);
        try {
            while (!runner.isDone()) tick();
            long failed = runner.results().stream().filter(r -> !r.passed()).count();
            System.out.println("Game tests: " + runner.results().size() + " run, " + failed + " failed"
                + (runner.allRequiredPassed() ? "; all required tests passed" : "; a required test failed"));
            return runner.allRequiredPassed();
        } finally {
            runner = null;
        }
    }

    /** Disconnects the client if any, stops the running server (it posts ServerStoppingEvent and saves); the loaded mods stay loaded. */
    public static synchronized void stop() {
        if (server == null) return;
        if (minecraft != null) minecraft.disconnect();
        server.stopServer();
        server = null;
        minecraft = null;
    }

    public static synchronized MinecraftServer server() { return server; }

    public static synchronized Map<Identifier, GameTestInstance> gameTests() { return Collections.unmodifiableMap(tests); }

    private static MinecraftServer createServer(Path gameDir, String world, boolean integrated) {
        if (server != null) throw new IllegalStateException("A server is already running; stop() it first");
        // Server configs are read here from gameDir/config, whereas NeoForge reads them from the
        // world's serverconfig folder when a world starts.
        for (ModContainer mod : mods)
            for (ModConfig config : mod.getConfigs())
                if (config.getType() == ModConfig.Type.SERVER) config.load(configDir);
        server = integrated ? new IntegratedServer(gameDir.toAbsolutePath(), world) : new MinecraftServer(gameDir.toAbsolutePath(), world);
        if (tests.isEmpty()) tests.putAll(modBus.post(new RegisterGameTestsEvent()).getTests());
        printSummary();
        return server;
    }

    private static void loadMods(Path gameDir, Dist side) {
        if (modBus != null) {
            if (side != dist) throw new IllegalStateException("Mods were already loaded as " + dist);
            return;
        }
        dist = side;
        configDir = gameDir.toAbsolutePath().resolve("config");
        modBus = BusBuilder.builder().build();
        Bootstrap.bootStrap();
        readMetadata();
        // Common entry classes first, then the client-only ones.
        for (ModContainer mod : mods) {
            List<Class<?>> classes = new ArrayList<>(modClasses.getOrDefault(mod.getModId(), List.of()));
            classes.sort((a, b) -> Boolean.compare(!dists(a).contains(Dist.DEDICATED_SERVER), !dists(b).contains(Dist.DEDICATED_SERVER)));
            classes.removeIf(type -> !dists(type).contains(side));
            modClasses.put(mod.getModId(), classes);
            for (Class<?> type : classes) construct(type, mod);
        }
        for (ModContainer mod : mods)
            for (ModConfig config : mod.getConfigs())
                if (config.getType() == ModConfig.Type.COMMON || config.getType() == ModConfig.Type.CLIENT && side == Dist.CLIENT)
                    config.load(configDir);
        // Besides RegisterEvent.postAll, only these two events are posted here, whereas NeoForge's
        // loader also posts setup events such as FMLCommonSetupEvent and FMLClientSetupEvent while
        // loading.
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private static List<Dist> dists(Class<?> type) {
        return Arrays.asList(type.getAnnotation(Mod.class).dist());
    }

    /** Calls the constructor taking any of (IEventBus, ModContainer, Dist), or none. */
    private static void construct(Class<?> type, ModContainer mod) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length && args != null; i++) {
                if (params[i] == IEventBus.class) args[i] = modBus;
                else if (params[i] == ModContainer.class) args[i] = mod;
                else if (params[i] == Dist.class) args[i] = dist;
                else args = null;
            }
            if (args == null) continue;
            try {
                constructor.setAccessible(true);
                constructor.newInstance(args);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod class " + type.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor taking (IEventBus, ModContainer, Dist) parameters");
    }

    /**
     * Every META-INF/neoforge.mods.toml on the classpath names its mods; their @Mod classes are found
     * in the same classpath root. -Dstandin.extraMods=id[@version],... marks other mods present.
     */
    private static void readMetadata() {
        List<ModContainer> all = new ArrayList<>(ModList.get().getContainers());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            List<URL> files = Collections.list(loader.getResources("META-INF/neoforge.mods.toml"));
            if (files.isEmpty()) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath: no mod to load");
            for (URL url : files) {
                Config toml = TomlFormat.instance().createParser().parse(url);
                List<Config> entries = toml.getOrElse("mods", List.of());
                List<Class<?>> found = scan(url, loader);
                for (Config entry : entries) {
                    String modId = entry.get("modId");
                    ModContainer mod = new ModContainer(new ModContainer.Info(modId, String.valueOf(entry.getOrElse("version", "0"))), modBus, configDir);
                    mods.add(mod);
                    all.add(mod);
                    modClasses.put(modId, found.stream().filter(c -> c.getAnnotation(Mod.class).value().equals(modId)).toList());
                }
                for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
                    // Outside the transforming class loader (a start not through main or launch) no mixin applies.
                    if (!(StandInLoader.class.getClassLoader() instanceof TransformingClassLoader)) continue;
                    Mixins.addConfiguration(mixin.get("config"));
                    System.out.println("Mixin config " + mixin.get("config") + " applied");
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String extra : System.getProperty("standin.extraMods", "").split(",")) {
            if (extra.isBlank()) continue;
            String[] idVersion = extra.trim().split("@", 2);
            all.add(new ModContainer(new ModContainer.Info(idVersion[0], idVersion.length > 1 ? idVersion[1] : "0"), null, null));
        }
        ModList.set(new ModList(all));
    }

    /** The @Mod classes in the classpath root (directory or jar) holding the metadata file. */
    private static List<Class<?>> scan(URL metadata, ClassLoader loader) throws IOException {
        String spec = metadata.toString();
        String suffix = "META-INF/neoforge.mods.toml";
        List<Class<?>> found = new ArrayList<>();
        if (spec.startsWith("jar:")) {
            Path jar = Path.of(URI.create(spec.substring(4, spec.indexOf("!/"))));
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                scanTree(fs.getPath("/"), loader, found);
            }
        } else {
            scanTree(Path.of(URI.create(spec.substring(0, spec.length() - suffix.length()))), loader, found);
        }
        return found;
    }

    private static void scanTree(Path root, ClassLoader loader, List<Class<?>> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                if (!contains(Files.readAllBytes(file), MOD_DESCRIPTOR)) continue;
                String rel = root.relativize(file).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - 6).replace('/', '.');
                try {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(Mod.class)) found.add(type);
                } catch (ClassNotFoundException | LinkageError e) {
                    throw new IllegalStateException("Cannot load " + name, e);
                }
            }
        }
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    private static void printSummary() {
        for (ModContainer mod : mods) {
            StringBuilder line = new StringBuilder("Loaded mod " + mod.getModId() + " " + mod.getModInfo().getVersion() + " (");
            line.append(String.join(", ", modClasses.get(mod.getModId()).stream().map(Class::getSimpleName).toList())).append("):");
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                long count = registry.keySet().stream().filter(id -> id.getNamespace().equals(mod.getModId())).count();
                if (count > 0) line.append(' ').append(registry.key().identifier().getPath()).append('=').append(count);
            }
            line.append("; configs=").append(mod.getConfigs().size()).append(' ')
                .append(mod.getConfigs().stream().map(c -> c.getType().extension()).toList());
            line.append("; game tests=").append(tests.keySet().stream().filter(id -> id.getNamespace().equals(mod.getModId())).count());
            System.out.println(line);
        }
    }
}
