// Stand-in for Minecraft's FlatLevelSource: the superflat generator. Each dimension has fixed layers from its
// lowest y up and air above: overworld bedrock -64, dirt -63..-62, grass -61 (y -64..319); nether bedrock 0,
// netherrack 1..63 (y 0..255); end end stone 0..47 (y 0..255); any other dimension is empty.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLevelSource {
    private final int minY;
    private final int height;
    private final int seaLevel;
    private final BlockState[] layers;
    private final ResourceKey<Biome> biome;

    public FlatLevelSource(int minY, int height, int seaLevel, List<BlockState> layers, ResourceKey<Biome> biome) {
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
        this.layers = layers.toArray(new BlockState[0]);
        this.biome = biome;
    }

    /** The layers of the dimension. */
    public static FlatLevelSource forDimension(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) {
            return new FlatLevelSource(-64, 384, 63, layers(Blocks.BEDROCK, 1, Blocks.DIRT, 2, Blocks.GRASS_BLOCK, 1), Biomes.PLAINS);
        }
        if (dimension.equals(Level.NETHER)) {
            return new FlatLevelSource(0, 256, 32, layers(Blocks.BEDROCK, 1, Blocks.NETHERRACK, 63), Biomes.NETHER_WASTES);
        }
        if (dimension.equals(Level.END)) {
            return new FlatLevelSource(0, 256, 0, layers(Blocks.END_STONE, 48), Biomes.THE_END);
        }
        return new FlatLevelSource(-64, 384, 63, List.of(), Biomes.THE_VOID);
    }

    /** Pairs of (block, count), bottom first. */
    private static List<BlockState> layers(Object... blocksAndCounts) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < blocksAndCounts.length; i += 2) {
            BlockState state = ((Block) blocksAndCounts[i]).defaultBlockState();
            for (int n = 0; n < (Integer) blocksAndCounts[i + 1]; n++) {
                states.add(state);
            }
        }
        return states;
    }

    /** The generated state at height y (air above the layers and outside the world). */
    public BlockState getBlockState(int y) {
        int index = y - minY;
        return index >= 0 && index < layers.length ? layers[index] : Blocks.AIR.defaultBlockState();
    }

    /** Highest y holding a layer, or minY - 1 when there are none. */
    public int getTopLayerY() {
        return minY + layers.length - 1;
    }

    public int getMinY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public ResourceKey<Biome> getBiome() {
        return biome;
    }
}
