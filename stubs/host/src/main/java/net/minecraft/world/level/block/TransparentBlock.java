// Stand-in for Minecraft's net.minecraft.world.level.block.TransparentBlock: a see-through full block (glass).
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties properties) {
        super(properties);
    }
}
