// Stand-in for Minecraft's net.minecraft.world.level.block.GrassBlock: the grass block.
package net.minecraft.world.level.block;

public class GrassBlock extends SnowyDirtBlock {
    public GrassBlock(Properties properties) {
        super(properties);
    }
}
