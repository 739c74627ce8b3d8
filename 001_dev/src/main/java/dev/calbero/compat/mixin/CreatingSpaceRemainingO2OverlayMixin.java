/*
 * Replaces every static read of the client config field in the oxygen overlay's constructor and
 * reload method. The real client config is returned once it is set. Before that, a single default
 * client config instance is created on demand and shared, so the overlay can be built early
 * without a null config.
 */
package dev.calbero.compat.mixin;

import com.rae.creatingspace.configs.CSCfgClient;
import com.rae.creatingspace.configs.CSConfigs;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the overlay's reads of CSConfigs.CLIENT in its constructor and
 * reload to a lazily created default client config while the real one is
 * still unset.
 */
@Mixin(targets = "com.rae.creatingspace.content.life_support.spacesuit.RemainingO2Overlay",
        remap = false)
public abstract class CreatingSpaceRemainingO2OverlayMixin {

    /**
     * Created at most once, on the first read that sees no real config, and reused afterwards.
     */
    @Unique
    private static CSCfgClient calberoCompat$fallbackClient;

    /**
     * Only GETSTATIC reads of CSConfigs.CLIENT in the two named methods are replaced. With require
     * = 1, at least one such read must be matched.
     */
    @Redirect(
            method = {"<init>", "reload"},
            at = @At(
                    value = "FIELD",
                    target = "Lcom/rae/creatingspace/configs/CSConfigs;CLIENT:Lcom/rae/creatingspace/configs/CSCfgClient;",
                    opcode = Opcodes.GETSTATIC,
                    remap = false
            ),
            require = 1,
            remap = false
    )
    private static CSCfgClient calberoCompat$clientOrDeclaredDefaults() {
        CSCfgClient configured = CSConfigs.CLIENT;
        // The real config takes priority as soon as it exists, so the fallback only serves reads
        // made before it is set.
        if (configured != null) return configured;
        if (calberoCompat$fallbackClient == null) {
            calberoCompat$fallbackClient = new CSCfgClient();
        }
        return calberoCompat$fallbackClient;
    }
}
