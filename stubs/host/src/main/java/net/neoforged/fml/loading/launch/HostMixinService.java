// Stand-in for the Mixin service of NeoForge's launcher: connects the Mixin library to the stand-in launch,
// reading class bytes from the TransformingClassLoader, loading plugin classes through it and creating the
// one Mixin transformer that loader runs every class through.
package net.neoforged.fml.loading.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {
    private IConsumer<MixinEnvironment.Phase> phaseConsumer;
    private IMixinTransformer transformer;

    @Override
    public String getName() {
        return "ModLauncher/stand-in";
    }

    /** Valid once a launch has created its class loader; before that there is nothing to serve. */
    @Override
    public boolean isValid() {
        return ModLauncher.getClassLoader() != null;
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    /** Moves Mixin from its start phase to DEFAULT, where the configs of the mods are selected. */
    void enterDefaultPhase() {
        if (phaseConsumer == null) {
            throw new IllegalStateException("Mixin was not initialised");
        }
        phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
    }

    /** The transformer of this start, created from the factory Mixin offered during its bootstrap. */
    synchronized IMixinTransformer createTransformer() {
        if (transformer == null) {
            IMixinTransformerFactory factory = getInternal(IMixinTransformerFactory.class);
            if (factory == null) {
                throw new IllegalStateException("Mixin offered no transformer factory");
            }
            transformer = factory.createTransformer();
        }
        return transformer;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return this;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        // This stub keeps no audit trail; Mixin is handed null instead of one.
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(HostPlatformAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Slf4jMixinLogger(name);
    }

    // IClassProvider

    @Override
    public URL[] getClassPath() {
        return loader().getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return loader().loadClass(name);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** Reads the class as stored; no other transformers run in this launcher. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] bytes = loader().getClassBytes(name.replace('/', '.'));
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // ITransformerProvider: Mixin is the only transformer

    @Override
    public Collection<ITransformer> getTransformers() {
        return List.of();
    }

    @Override
    public Collection<ITransformer> getDelegatedTransformers() {
        return List.of();
    }

    /**
     * This stub ignores exclusions because no transformer other than Mixin runs that could honour
     * them.
     */
    @Override
    public void addTransformerExclusion(String name) {
    }

    // IClassTracker

    @Override
    public void registerInvalidClass(String className) {
        loader().registerInvalidClass(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        return loader().isClassLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        // This stub returns a fixed value, so no class is ever reported as restricted.
        return "";
    }

    private static TransformingClassLoader loader() {
        TransformingClassLoader loader = ModLauncher.getClassLoader();
        if (loader == null) {
            throw new IllegalStateException("No launch is running");
        }
        return loader;
    }
}
