// Stand-in for the Mixin service bootstrap of NeoForge's launcher: names HostMixinService to Mixin.
package net.neoforged.fml.loading.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.ServiceInitialisationException;

public final class HostMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "ModLauncher/stand-in";
    }

    @Override
    public String getServiceClassName() {
        return HostMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        if (ModLauncher.getClassLoader() == null) {
            throw new ServiceInitialisationException("No stand-in launch is running");
        }
    }
}
