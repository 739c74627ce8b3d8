// Stand-in for the transforming class loader of NeoForge's launcher: loads host and mod classes from the
// class path itself (child first) and hands each class's bytes to the Mixin transformer before defining it;
// the JDK, the launcher, Mixin, ASM, gson and the logging libraries come from the parent loader.
package net.neoforged.fml.loading.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends URLClassLoader {
    /** Packages the parent loader keeps: one copy of each is shared by the launcher and the game. */
    private static final List<String> PARENT_PACKAGES = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
            "net.neoforged.fml.loading.launch.", "net.neoforged.api.distmarker.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.",
            "com.google.gson.", "com.google.common.", "org.slf4j.", "org.apache.logging.");

    static {
        registerAsParallelCapable();
    }

    private final Map<URL, ProtectionDomain> domains = new ConcurrentHashMap<>();
    private final Set<String> invalidClasses = ConcurrentHashMap.newKeySet();
    private volatile IMixinTransformer transformer;

    TransformingClassLoader(URL[] classPath, ClassLoader parent) {
        super("transforming", classPath, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** True when this loader has defined the class (Mixin warns about targets that were loaded too early). */
    boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** Mixin marks classes that must never load (its own mixin classes, for one). */
    void registerInvalidClass(String name) {
        invalidClasses.add(name);
    }

    /** The untransformed bytes of a class as the class path (or the JDK) holds them, or null. */
    byte[] getClassBytes(String name) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                if (fromParent(name)) {
                    type = getParent().loadClass(name);
                } else {
                    try {
                        type = findClass(name);
                    } catch (ClassNotFoundException notHere) {
                        type = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (invalidClasses.contains(name)) {
            throw new ClassNotFoundException(name + " is a mixin class and cannot be loaded");
        }
        String path = name.replace('.', '/') + ".class";
        URL resource = findResource(path);
        byte[] bytes;
        if (resource != null) {
            try (InputStream in = resource.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
        } else {
            bytes = null;
        }
        IMixinTransformer current = transformer;
        if (current != null) {
            if (bytes != null) {
                bytes = current.transformClassBytes(name, name, bytes);
            } else {
                bytes = current.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            }
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length, resource == null ? null : domain(resource, path));
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    /** Class path entries answer first; only a name none of them holds is asked of the parent (the JDK). */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> own = findResources(name);
        if (own.hasMoreElements()) {
            return own;
        }
        Enumeration<URL> parent = getParent().getResources(name);
        return parent != null ? parent : Collections.emptyEnumeration();
    }

    private static boolean fromParent(String name) {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** One protection domain per class path entry, whose code source is the jar or class folder. */
    private ProtectionDomain domain(URL resource, String path) {
        URL root;
        try {
            String text = resource.toString();
            if (text.startsWith("jar:")) {
                root = URI.create(text.substring(4, text.indexOf("!/"))).toURL();
            } else {
                root = URI.create(text.substring(0, text.length() - path.length())).toURL();
            }
        } catch (MalformedURLException | IllegalArgumentException exception) {
            throw new UncheckedIOException(new IOException("Bad class location " + resource, exception));
        }
        return domains.computeIfAbsent(root, url -> new ProtectionDomain(new CodeSource(url, (Certificate[]) null), null, this, null));
    }
}
