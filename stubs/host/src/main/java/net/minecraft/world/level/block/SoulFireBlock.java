// Stand-in for Minecraft's net.minecraft.world.level.block.SoulFireBlock: soul fire.
package net.minecraft.world.level.block;

public class SoulFireBlock extends BaseFireBlock {
    public SoulFireBlock(Properties properties) {
        super(properties, 2.0F);
    }
}
