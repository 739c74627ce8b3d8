/*
 * Defines the block palettes villages build with: each constant supplies foundation, wall, corner,
 * roof, door, fence, gate and bridge-deck blocks, returned as default block states. detect picks a
 * constant for a village center. It first matches words in the biome's path name. When none match,
 * it samples surface blocks nearby, and only desert gets a flat roof.
 */
package dev.calbero.villages;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

enum VillageStyle {
    PLAINS(Blocks.COBBLESTONE, Blocks.OAK_PLANKS, Blocks.OAK_LOG, Blocks.OAK_STAIRS,
            Blocks.OAK_SLAB, Blocks.OAK_DOOR, Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.OAK_PLANKS),
    TAIGA(Blocks.MOSSY_COBBLESTONE, Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG, Blocks.SPRUCE_STAIRS,
            Blocks.SPRUCE_SLAB, Blocks.SPRUCE_DOOR, Blocks.SPRUCE_FENCE, Blocks.SPRUCE_FENCE_GATE, Blocks.SPRUCE_PLANKS),
    SNOWY(Blocks.STONE_BRICKS, Blocks.SPRUCE_PLANKS, Blocks.STRIPPED_SPRUCE_LOG, Blocks.SPRUCE_STAIRS,
            Blocks.SPRUCE_SLAB, Blocks.SPRUCE_DOOR, Blocks.SPRUCE_FENCE, Blocks.SPRUCE_FENCE_GATE, Blocks.SPRUCE_PLANKS),
    SAVANNA(Blocks.COBBLESTONE, Blocks.ACACIA_PLANKS, Blocks.ACACIA_LOG, Blocks.ACACIA_STAIRS,
            Blocks.ACACIA_SLAB, Blocks.ACACIA_DOOR, Blocks.ACACIA_FENCE, Blocks.ACACIA_FENCE_GATE, Blocks.ACACIA_PLANKS),
    DESERT(Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE, Blocks.SANDSTONE, Blocks.SANDSTONE_STAIRS,
            Blocks.SANDSTONE_SLAB, Blocks.BIRCH_DOOR, Blocks.BIRCH_FENCE, Blocks.BIRCH_FENCE_GATE, Blocks.SMOOTH_SANDSTONE);

    private final Block foundation;
    private final Block wall;
    private final Block corner;
    private final Block roofStair;
    private final Block roofSlab;
    private final Block door;
    private final Block fence;
    private final Block fenceGate;
    private final Block bridgeDeck;

    /**
     * Argument order must match the nine palette fields; swapping two silently changes what gets
     * built.
     */
    VillageStyle(Block foundation, Block wall, Block corner, Block roofStair, Block roofSlab,
            Block door, Block fence, Block fenceGate, Block bridgeDeck) {
        this.foundation = foundation; this.wall = wall; this.corner = corner;
        this.roofStair = roofStair; this.roofSlab = roofSlab; this.door = door;
        this.fence = fence; this.fenceGate = fenceGate; this.bridgeDeck = bridgeDeck;
    }

    BlockState foundation() { return foundation.defaultBlockState(); }
    BlockState wall() { return wall.defaultBlockState(); }
    BlockState corner() { return corner.defaultBlockState(); }
    BlockState roofStair() { return roofStair.defaultBlockState(); }
    BlockState roofSlab() { return roofSlab.defaultBlockState(); }
    BlockState door() { return door.defaultBlockState(); }
    BlockState fence() { return fence.defaultBlockState(); }
    BlockState fenceGate() { return fenceGate.defaultBlockState(); }
    BlockState bridgeDeck() { return bridgeDeck.defaultBlockState(); }
    boolean hasFlatRoof() { return this == DESERT; }

    /**
     * Name tests run in order, so the first match wins: "snowy_taiga" becomes SNOWY because snow
     * is checked before taiga. A biome without a key yields "" and goes straight to sampling.
     */
    static VillageStyle detect(ServerLevel level, BlockPos center) {
        String biome = level.getBiome(center).unwrapKey()
                .map(key -> key.location().getPath().toLowerCase(Locale.ROOT)).orElse("");
        if (biome.contains("desert") || biome.contains("badlands")) return DESERT;
        if (biome.contains("savanna")) return SAVANNA;
        if (biome.contains("snow") || biome.contains("frozen")
                || biome.contains("ice") || biome.contains("grove")) return SNOWY;
        if (biome.contains("taiga") || biome.contains("pine") || biome.contains("spruce")) return TAIGA;
        // No telling biome name: sample nearby surface blocks for existing building materials
        int spruce = 0; int acacia = 0; int sandstone = 0;
        // Scans a 17 by 17 grid on a 4-block step out to 32 blocks from the center, 289 columns in
        // all. Columns in unloaded chunks are skipped. Each column checks the heightmap level and
        // the eight blocks below it.
        for (int x = -32; x <= 32; x += 4) {
            for (int z = -32; z <= 32; z += 4) {
                int px = center.getX() + x; int pz = center.getZ() + z;
                if (!level.hasChunkAt(new BlockPos(px, center.getY(), pz))) continue;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                for (int y = top; y >= top - 8; y--) {
                    Block block = level.getBlockState(new BlockPos(px, y, pz)).getBlock();
                    if (block == Blocks.SPRUCE_PLANKS || block == Blocks.SPRUCE_LOG) spruce++;
                    if (block == Blocks.ACACIA_PLANKS || block == Blocks.ACACIA_LOG) acacia++;
                    if (block == Blocks.SANDSTONE || block == Blocks.CUT_SANDSTONE
                            || block == Blocks.SMOOTH_SANDSTONE) sandstone++;
                }
            }
        }
        // A style needs at least 4 hits, and sandstone and acacia must strictly beat their rivals.
        // With sandstone 6, spruce 6 and acacia 0, desert fails on the tie, savanna fails, and
        // spruce's 6 gives TAIGA; all counts below 4 give PLAINS.
        if (sandstone > spruce && sandstone > acacia && sandstone >= 4) return DESERT;
        if (acacia > spruce && acacia >= 4) return SAVANNA;
        return spruce >= 4 ? TAIGA : PLAINS;
    }
}
