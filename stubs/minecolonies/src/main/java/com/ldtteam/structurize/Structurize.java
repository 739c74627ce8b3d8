// Stand-in for Structurize's mod class: registers the blueprint control blocks (structurize:blocksubstitution,
// structurize:blocksolidsubstitution) and the `structurize` console command, and rescans the blueprint packs
// when a server is about to start.
package com.ldtteam.structurize;

import com.ldtteam.structurize.commands.StructurizeCommands;
import com.ldtteam.structurize.storage.StructurePacks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Structurize.MOD_ID)
public final class Structurize {
    public static final String MOD_ID = "structurize";
    private static final Logger LOGGER = LoggerFactory.getLogger("Structurize");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    /** Blueprint cell that keeps whatever the world has there. */
    public static final DeferredHolder<Block, Block> BLOCK_SUBSTITUTION =
            BLOCKS.register("blocksubstitution", () -> new Block(BlockBehaviour.Properties.of()));
    /** Blueprint cell that becomes solid ground matching the surroundings (see BlockUtils). */
    public static final DeferredHolder<Block, Block> BLOCK_SOLID_SUBSTITUTION =
            BLOCKS.register("blocksolidsubstitution", () -> new Block(BlockBehaviour.Properties.of()));

    public Structurize(IEventBus modBus) {
        BLOCKS.register(modBus);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                event -> StructurizeCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, event ->
                LOGGER.info("Structure packs: {}", StructurePacks.discoverPacks().values()));
    }
}
