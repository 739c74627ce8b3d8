// Stand-in for Minecraft's BlockSetType: the material family of doors and similar blocks (whether a hand
// can open them).
package net.minecraft.world.level.block.state.properties;

/**
 * Minecraft's record also holds sounds and more flags; this stub keeps only name and hand-opening.
 */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
    public static final BlockSetType BIRCH = new BlockSetType("birch", true);
    public static final BlockSetType JUNGLE = new BlockSetType("jungle", true);
    public static final BlockSetType ACACIA = new BlockSetType("acacia", true);
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true);
    public static final BlockSetType MANGROVE = new BlockSetType("mangrove", true);
    public static final BlockSetType CHERRY = new BlockSetType("cherry", true);

    public BlockSetType(String name) {
        this(name, true);
    }
}
