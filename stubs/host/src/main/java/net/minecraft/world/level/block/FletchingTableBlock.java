// Stand-in for Minecraft's net.minecraft.world.level.block.FletchingTableBlock: the fletching table (the fletcher's job site).
package net.minecraft.world.level.block;

public class FletchingTableBlock extends CraftingTableBlock {
    public FletchingTableBlock(Properties properties) {
        super(properties);
    }
}
