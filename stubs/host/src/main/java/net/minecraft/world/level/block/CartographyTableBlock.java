// Stand-in for Minecraft's net.minecraft.world.level.block.CartographyTableBlock: the cartography table (the cartographer's job site).
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(Properties properties) {
        super(properties);
    }
}
