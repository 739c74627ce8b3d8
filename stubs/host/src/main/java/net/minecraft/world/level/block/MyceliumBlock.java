// Stand-in for Minecraft's net.minecraft.world.level.block.MyceliumBlock: mycelium.
package net.minecraft.world.level.block;

public class MyceliumBlock extends SnowyDirtBlock {
    public MyceliumBlock(Properties properties) {
        super(properties);
    }
}
