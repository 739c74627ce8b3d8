// Stand-in for Minecraft's net.minecraft.world.level.block.CraftingTableBlock: the crafting table.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }
}
