// Stand-in for JEI's NeoForge mod class: on the client it starts the JEI runtime at client setup.
package mezz.jei.neoforge;

import mezz.jei.library.load.PluginLoader;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@Mod(value = "jei", dist = Dist.CLIENT)
public final class JustEnoughItems {
    public JustEnoughItems(IEventBus modBus) {
        modBus.addListener(FMLClientSetupEvent.class, event -> PluginLoader.start());
    }
}
