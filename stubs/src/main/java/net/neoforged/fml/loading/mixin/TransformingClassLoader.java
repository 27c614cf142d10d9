// Stand-in for NeoForge 21.11 (the loader), written from the mod's mixin config: the class loader the game runs in.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Loads the classes of the classpath it starts from itself, passing each through the mixin
 * transformer, so the mixin configs added to Mixins land in their targets. The JDK's classes (jrt:),
 * the Mixin runtime, ASM and this package come from the parent. One per JVM: Mixin has one transformer.
 */
public final class TransformingClassLoader extends ClassLoader {
    private static final List<String> PARENT_FIRST = List.of("org.spongepowered.", "org.objectweb.asm.",
        TransformingClassLoader.class.getPackageName() + ".");
    private static TransformingClassLoader instance;

    private final IMixinTransformer transformer;

    private TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("standin-mixin", parent);
        this.transformer = transformer;
    }

    /** The transforming class loader, booting Mixin with StandInMixinService on first use. */
    public static synchronized TransformingClassLoader get() {
        if (instance == null) {
            MixinBootstrap.init();
            StandInMixinService service = (StandInMixinService) MixinService.getService();
            instance = new TransformingClassLoader(TransformingClassLoader.class.getClassLoader(), service.createTransformer());
        }
        return instance;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL file = getParent().getResource(name.replace('.', '/') + ".class");
        if (file == null || file.getProtocol().equals("jrt") || PARENT_FIRST.stream().anyMatch(name::startsWith))
            return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try (InputStream in = file.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
