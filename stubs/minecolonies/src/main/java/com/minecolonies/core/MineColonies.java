// Stand-in for MineColonies' mod class: registers the hut blocks (minecolonies:blockhut<type> for every
// building type), the minecolonies:citizen entity type and its attributes, the `mc` console command, and hooks
// the colony manager to the server's start, tick and stop.
package com.minecolonies.core;

import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.commands.MineColoniesCommands;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MineColonies.MOD_ID)
public final class MineColonies {
    public static final String MOD_ID = "minecolonies";
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredHolder<EntityType<?>, EntityType<EntityCitizen>> CITIZEN = ENTITIES.register("citizen",
            () -> EntityType.Builder.<EntityCitizen>of(EntityCitizen::new, MobCategory.CREATURE).sized(0.6F, 1.8F)
                    .clientTrackingRange(8).build("minecolonies:citizen"));

    static {
        for (BuildingEntry entry : ModBuildings.all()) {
            // Each hut here is a plain block with default properties and no block entity, unlike
            // MineColonies, whose hut blocks are their own block classes that carry the building's
            // block entity.
            BLOCKS.register(entry.getBuildingBlockId().getPath(), () -> new Block(BlockBehaviour.Properties.of()));
        }
    }

    public MineColonies(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(CITIZEN.get(), EntityCitizen.createAttributes().build()));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> MineColoniesCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> ColonyManager.INSTANCE.start(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> ColonyManager.INSTANCE.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ColonyManager.INSTANCE.stop());
    }
}
