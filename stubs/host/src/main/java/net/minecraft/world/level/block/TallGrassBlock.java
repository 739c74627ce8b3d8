// Stand-in for Minecraft's net.minecraft.world.level.block.TallGrassBlock: short grass and fern.
package net.minecraft.world.level.block;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(Properties properties) {
        super(properties);
    }
}
