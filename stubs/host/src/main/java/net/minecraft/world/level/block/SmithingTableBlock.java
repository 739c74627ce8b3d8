// Stand-in for Minecraft's net.minecraft.world.level.block.SmithingTableBlock: the smithing table (the toolsmith's job site).
package net.minecraft.world.level.block;

public class SmithingTableBlock extends CraftingTableBlock {
    public SmithingTableBlock(Properties properties) {
        super(properties);
    }
}
