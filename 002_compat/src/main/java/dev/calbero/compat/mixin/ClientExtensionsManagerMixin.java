/*
 * Replaces the map insertion inside the client extension manager's register method so that a
 * second extension of the same class, from a package under com.simibubi.create., is skipped
 * instead of overwriting the existing one. require = 1 makes mixin application fail if that put
 * call is not found.
 */
package dev.calbero.compat.mixin;

import dev.calbero.compat.CalbeRoCompat;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager", remap = false)
public abstract class ClientExtensionsManagerMixin {
    @Redirect(
            method = "register(Ljava/lang/Object;Ljava/util/Map;[Ljava/lang/Object;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
            ),
            require = 1,
            remap = false
    )
    private static Object calberoCompat$deduplicateEquivalentCreateExtension(
            Map<Object, Object> extensions,
            Object target,
            Object replacement
    ) {
        Object existing = extensions.get(target);
        if (isEquivalentCreateExtension(existing, replacement)) {
            CalbeRoCompat.logEquivalentClientExtensionOnce(existing.getClass().getName());
            // The existing entry stays, and null stands in for the previous value put would have
            // returned.
            return null;
        }
        return extensions.put(target, replacement);
    }

    private static boolean isEquivalentCreateExtension(Object existing, Object replacement) {
        return existing != null
                && replacement != null
                && existing.getClass() == replacement.getClass()
                && existing.getClass().getName().startsWith("com.simibubi.create.");
    }
}
