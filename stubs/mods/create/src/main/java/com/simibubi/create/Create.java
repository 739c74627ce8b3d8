// Stand-in for Create's mod class: registers its items and builds its advancements while it is constructed.
package com.simibubi.create;

import com.simibubi.create.foundation.advancement.AllAdvancements;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Create.ID)
public final class Create {
    public static final String ID = "create";
    public static final Logger LOGGER = LoggerFactory.getLogger("Create");

    public Create(IEventBus modBus) {
        AllItems.ITEMS.register(modBus);
        AllAdvancements.register();
    }
}
