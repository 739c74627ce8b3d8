/*
 * Constructor handed the NeoForge mod event bus and container, passing both unchanged to
 * GaldaLixBridge.start.
 */
package com.galdalix.v1_21_1_fabric.neoforge;

import dev.calbero.compat.patch.GaldaLixBridge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;

public final class NeoForgeEntry {
    public NeoForgeEntry(IEventBus modBus, ModContainer container) {
        GaldaLixBridge.start(modBus, container);
    }
}
