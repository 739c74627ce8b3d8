/*
 * Produces ordered block-placement plans for village buildings and picks the ground they stand on.
 * create chooses a generator from the stage and project type, and each generator appends
 * BuildPlan.Step records through add: a cleared air volume, then foundation, walls, roof, door and
 * furnishings. The road steps go in front, and the result passes through RoadFallbackPolicy and
 * MineColoniesIntegration before it is returned. resolveSite walks a fixed nearest-first grid of
 * offsets and resumes from a cursor kept per key in the static SITE_CURSORS map. It shares
 * LAST_SITE_FAILURE with siteScore so that the reason for the last rejection can be logged.
 */
package dev.calbero.villages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class VillageBlueprints {
    static final int MAX_STAGES = 25;

    /**
     * Maps "dimension:packed centre:stage" to the next index into SITE_OFFSETS, so the map gains
     * one entry for each distinct key searched.
     */
    private static final Map<String, Integer> SITE_CURSORS = new HashMap<>();
    /**
     * A 25 by 25 grid, 625 offsets in all, spaced 8 blocks apart from -96 to 96 on each axis.
     */
    private static final List<int[]> SITE_OFFSETS = siteOffsets();
    /**
     * Holds the most recent rejection reason. It is written before each elevation test and
     * overwritten by siteScore, and the value is null when the safety check passes.
     */
    private static String LAST_SITE_FAILURE;

    /**
     * For the ring at distance 8 the ties sort by x and then z, giving (-8,0), (0,-8), (0,8),
     * (8,0) after the (0,0) offset.
     */
    private static List<int[]> siteOffsets() {
        List<int[]> offsets = new ArrayList<>();
        for (int z = -96; z <= 96; z += 8) {
            for (int x = -96; x <= 96; x += 8) {
                offsets.add(new int[]{x, z});
            }
        }
        // Nearest-first ordering keeps new buildings close to the settlement.
        offsets.sort(Comparator.<int[]>comparingInt(offset -> (offset[0] * offset[0]) + (offset[1] * offset[1]))
                .thenComparingInt(offset -> offset[0])
                .thenComparingInt(offset -> offset[1]));
        return List.copyOf(offsets);
    }

    private VillageBlueprints() {
    }

    /**
     * Derives the project type from the stage and population, then delegates to the full overload.
     */
    static BuildPlan create(ServerLevel level, BlockPos villageOrigin, int stage, BlockPos origin, List<BlockPos> road, VillageStyle style, int settlementPopulation) {
        return create(level, villageOrigin, stage, origin, road, style, settlementPopulation, VillageProjectType.forStage(stage, settlementPopulation));
    }

    static BuildPlan create(ServerLevel level, BlockPos villageOrigin, int stage, BlockPos origin, List<BlockPos> road, VillageStyle style, int settlementPopulation, VillageProjectType type) {
        // Stage zero always yields the meeting place and ignores the type argument. It gets no
        // road steps and no road fallback, only the integration hook.
        if (stage == 0) {
            return (BuildPlan) MineColoniesIntegration.maybeReplacePlan(meetingPlace(level, origin, style), level, villageOrigin, stage, origin, road, style, settlementPopulation);
        }
        BuildPlan building = switch (type) {
            case COTTAGE -> cottage(level, origin, stage, style);
            case FARM -> farm(level, origin, stage, style);
            case WORKSHOP -> workshop(level, origin, stage, style);
            case MARKET -> market(level, origin, stage, style);
            case CHURCH -> church(level, origin, stage, style);
            case WAREHOUSE -> warehouse(level, origin, stage, style);
            // MEETING_PLACE is reachable only from stage zero, so any later stage paired with that
            // type fails at once.
            case MEETING_PLACE -> throw new IllegalStateException("Meeting place is only valid for stage zero");
        };
        // The road steps are placed before the building's steps, so the path precedes the
        // structure in the plan. The building's name and footprint are carried over unchanged.
        List<BuildPlan.Step> steps = new ArrayList<>(road(level, road, style));
        steps.addAll(building.steps());
        BuildPlan accessible = new BuildPlan(building.name(), List.copyOf(steps), building.footprint(), road);
        return (BuildPlan) MineColoniesIntegration.maybeReplacePlan(RoadFallbackPolicy.attach(level, villageOrigin, origin, style, accessible), level, villageOrigin, stage, origin, road, style, settlementPopulation);
    }

    static int[] offsetForStage(int stage) {
        return ExpansionLayout.offsetForStage(stage);
    }

    static BlockPos roadConnection(BlockPos origin, int stage, int settlementPopulation) {
        if (stage <= 0) {
            return origin;
        }
        // Every building puts its door on the negative Z side, so the connection lies north of the
        // origin. The distance comes from the type that forStage gives for this stage.
        return origin.offset(0, 0, -VillageProjectType.forStage(stage, settlementPopulation).entranceDistance());
    }

    /**
     * Searches nearest-first offsets around the stage's nominal position for a
     * site that keeps clear of reserved points, stays within the settlement's
     * elevation band and passes the construction safety check. The search
     * cursor is remembered per dimension, centre and stage, so a repeated
     * search continues after the last examined candidate.
     */
    static BlockPos resolveSite(ServerLevel level, BlockPos nominalCentre, int stage, Collection<BlockPos> reserved) {
        // The final candidate is the centre, plus the stage's layout offset, plus a grid offset.
        // For example, centre x 100, nominal 16 and grid -8 give x 108.
        int[] nominal = offsetForStage(stage);
        String key = level.dimension().location() + ":" + nominalCentre.asLong() + ":" + stage;
        int cursor = SITE_CURSORS.getOrDefault(key, 0);
        // Each call examines at most 32 grid entries. The cursor advances even for rejected ones,
        // and floorMod wraps it back to the start after all 625.
        for (int attempts = 0; attempts < 32; attempts++) {
            int[] candidate = SITE_OFFSETS.get(Math.floorMod(cursor++, SITE_OFFSETS.size()));
            int x = nominalCentre.getX() + nominal[0] + candidate[0];
            int z = nominalCentre.getZ() + nominal[1] + candidate[1];
            level.getBlockState(new BlockPos(x, nominalCentre.getY(), z));
            // A candidate too close to a reserved point is dropped before any terrain work, and
            // LAST_SITE_FAILURE is left unchanged.
            if (reservationPenalty(x, z, reserved) > 0) {
                continue;
            }
            int y = naturalSurfaceY(level, x, z);
            // Anchor the allowed relief to the second most recent reserved point
            // (or the nominal centre when nothing is reserved) rather than the
            // terrain at the centre, while still rejecting cliff sites.
            BlockPos settlementBase = reserved.stream().skip(Math.max(reserved.size() - 2, 0)).findFirst().orElse(nominalCentre);
            // With five reserved points the stream skips three and takes the fourth in iteration
            // order. With one point it takes that point.
            int baseY = settlementBase.getY();
            int toleranceY = 40;
            // The elevation message is set first, so it survives if the height test fails. If the
            // height passes, siteScore replaces it.
            LAST_SITE_FAILURE = "candidate elevation outside resident-anchored village band (+/-" + toleranceY + " blocks)";
            // Short-circuiting means siteScore runs only for candidates inside the band. For
            // example, surface 110 against base 64 differs by 46 and is rejected without a safety
            // check.
            if (Math.abs(y - baseY) > toleranceY || siteScore(level, x, y, z) >= 2_000_000) {
                continue;
            }
            // The cursor already points past the accepted entry, so the next search for this key
            // starts at the following offset and does not return the same site again.
            SITE_CURSORS.put(key, cursor);
            return new BlockPos(x, y, z);
        }
        // On exhaustion the cursor is saved anyway, so the next call for the key tries the
        // following 32 candidates. Callers receive null here.
        SITE_CURSORS.put(key, cursor);
        LivingVillages.LOGGER.info("Village site search at {} stage {} exhausted 32 candidates; last rejection={}", nominalCentre, stage, LAST_SITE_FAILURE);
        return null;
    }

    /**
     * Returns the penalty on the first reserved point inside the 18-block radius and 0 otherwise,
     * including for an empty collection. An offset of (12,12) gives 288 < 324 and is blocked,
     * while (13,13) gives 338 and is allowed.
     */
    private static int reservationPenalty(int x, int z, Collection<BlockPos> reserved) {
        for (BlockPos point : reserved) {
            int dx = x - point.getX();
            int dz = z - point.getZ();
            // 18 block minimum separation from every reserved point.
            if (dx * dx + dz * dz < 18 * 18) {
                return 1_500_000;
            }
        }
        return 0;
    }

    private static int siteScore(ServerLevel level, int centreX, int y, int centreZ) {
        // The checked box is 13 by 16 by 13: plus or minus 6 horizontally, from three below the
        // surface up to twelve above it.
        BoundingBox box = new BoundingBox(centreX - 6, y - 3, centreZ - 6, centreX + 6, y + 12, centreZ + 6);
        LAST_SITE_FAILURE = SafeConstruction.siteFailure(level, box);
        // The result is either 0 or exactly the 2,000,000 threshold that resolveSite rejects, so
        // any failure reason rules out the site.
        return LAST_SITE_FAILURE == null ? 0 : 2_000_000;
    }

    private static BuildPlan meetingPlace(ServerLevel level, BlockPos origin, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // The inner corners (±3,±3) take foundation so that the fence-and-torch pillars
                // stand on it.
                boolean corner = Math.abs(x) == 3 && Math.abs(z) == 3;
                // The ground layer is one block below the origin: a foundation ring at distance 4
                // and dirt path inside it.
                BlockState ground = Math.abs(x) == 4 || Math.abs(z) == 4 || corner ? style.foundation() : Blocks.DIRT_PATH.defaultBlockState();
                add(steps, origin.offset(x, -1, z), ground, BuildPlan.ReplaceMode.NATURAL_GROUND);
            }
        }
        // A second step for the centre cell, appended after that cell's dirt-path step, so the
        // bell has foundation under it.
        add(steps, origin.offset(0, -1, 0), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        add(steps, origin, Blocks.BELL.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        for (int[] pillar : new int[][]{{-3, -3}, {-3, 3}, {3, -3}, {3, 3}}) {
            add(steps, origin.offset(pillar[0], 0, pillar[1]), style.fence(), BuildPlan.ReplaceMode.SOFT);
            add(steps, origin.offset(pillar[0], 1, pillar[1]), Blocks.TORCH.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        }
        return new BuildPlan("meeting-place", List.copyOf(steps));
    }

    private static BuildPlan cottage(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        // Clears plus or minus 4 from y 0 to 9, one block wider than the 7 by 7 walls and high
        // enough for the roof, so the volume is 9·9·10 = 810 air steps.
        clearVolume(steps, origin, 4, 4, 0, 9);
        foundation(steps, origin, 3, 3, style.foundation());
        for (int y = 0; y <= 3; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    boolean edge = Math.abs(x) == 3 || Math.abs(z) == 3;
                    // Only y 0 and 1 stay open for the two-block door, and the wall resumes at y 2
                    // above it.
                    boolean doorway = z == -3 && x == 0 && y < 2;
                    // The north window cell (0,1,-3) is also a doorway cell, so the continue above
                    // wins and the north face has no window.
                    boolean window = y == 1 && ((Math.abs(x) == 3 && z == 0) || (Math.abs(z) == 3 && x == 0));
                    if (!edge || doorway) {
                        continue;
                    }
                    BlockState state = window ? Blocks.GLASS_PANE.defaultBlockState()
                            : (Math.abs(x) == 3 && Math.abs(z) == 3 ? style.corner() : style.wall());
                    add(steps, origin.offset(x, y, z), state, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
        // Uses a walled height of y 0 to 3 with the roof starting at y 4, via roofAt with halfZ 3.
        roof(steps, origin, 3, style);
        addDoor(steps, origin.offset(0, 0, -3), style.door(), Direction.SOUTH);
        // A foundation block and a cleared air cell just outside the door give the road a level
        // landing in front of the entrance.
        add(steps, origin.offset(0, -1, -4), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        add(steps, origin.offset(0, 0, -4), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        BlockState bed = Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.PART, BedPart.FOOT)
                .setValue(BedBlock.FACING, Direction.EAST);
        add(steps, origin.offset(-1, 0, 1), bed, BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 0, 1), Blocks.RED_BED.defaultBlockState()
                .setValue(BedBlock.PART, BedPart.HEAD)
                .setValue(BedBlock.FACING, Direction.EAST), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(2, 0, 2), Blocks.CRAFTING_TABLE.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 2, 2), Blocks.WALL_TORCH.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("cottage-" + stage, List.copyOf(steps));
    }

    private static BuildPlan farm(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        // Clears only up to y 2, since the farm has no walls or roof.
        clearVolume(steps, origin, 5, 5, 0, 2);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // Two support layers at y -3 and -2 sit under every cell of the 11 by 11 plot,
                // fence ring included.
                for (int support = -3; support <= -2; support++) {
                    add(steps, origin.offset(x, support, z), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
                if (Math.abs(x) == 5 || Math.abs(z) == 5) {
                    add(steps, origin.offset(x, 0, z), style.fence(), BuildPlan.ReplaceMode.SOFT);
                } else if (x == 0 && z == 0) {
                    // One water source in the centre of the farmland sits at soil level.
                    add(steps, origin.offset(x, -1, z), Blocks.WATER.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                } else {
                    BlockState soil = Blocks.FARMLAND.defaultBlockState();
                    add(steps, origin.offset(x, -1, z), soil, BuildPlan.ReplaceMode.NATURAL_GROUND);
                    // Alternates crops in a checkerboard that shifts with the stage. At stage 1,
                    // cell (1,0) gives 2 (wheat) and (2,0) gives 3 (carrots). The parity test also
                    // works for negative sums, since -1 & 1 is 1. Age 7 means the crops are placed
                    // fully grown.
                    BlockState crop = ((x + z + stage) & 1) == 0
                            ? Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7)
                            : Blocks.CARROTS.defaultBlockState().setValue(CropBlock.AGE, 7);
                    add(steps, origin.offset(x, 0, z), crop, BuildPlan.ReplaceMode.SOFT);
                }
            }
        }
        // Appended after the fence step for the same cell, this opens a gate on the north side
        // where the entrance lies.
        add(steps, origin.offset(0, 0, -5), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        // Like the gate, this follows the crop step already emitted for (4,0,4).
        add(steps, origin.offset(4, 0, 4), Blocks.COMPOSTER.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("farm-" + stage, List.copyOf(steps));
    }

    private static BuildPlan workshop(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        clearVolume(steps, origin, 5, 4, 0, 9);
        // The foundation is 9 by 7 (x ±4, z ±3), matching the wall loops below.
        foundation(steps, origin, 4, 3, style.foundation());
        for (int y = 0; y <= 3; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -3; z <= 3; z++) {
                    boolean edge = Math.abs(x) == 4 || Math.abs(z) == 3;
                    boolean doorway = z == -3 && x == 0 && y < 2;
                    if (!edge || doorway) {
                        continue;
                    }
                    // Side walls get a window at z 0. Front and back walls get windows at x ±2,
                    // which keeps them off the doorway column.
                    boolean window = y == 1 && ((Math.abs(x) == 4 && z == 0) || (Math.abs(z) == 3 && Math.abs(x) == 2));
                    BlockState state = window ? Blocks.GLASS_PANE.defaultBlockState()
                            : (Math.abs(x) == 4 && Math.abs(z) == 3 ? style.corner() : style.wall());
                    add(steps, origin.offset(x, y, z), state, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
        // roof passes the radius as halfX and fixes halfZ at 3, which fits the workshop's z extent
        // of ±3.
        roof(steps, origin, 4, style);
        addDoor(steps, origin.offset(0, 0, -3), style.door(), Direction.SOUTH);
        add(steps, origin.offset(0, -1, -4), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        add(steps, origin.offset(0, 0, -4), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        // The four workstations stand in a row along z 2, two blocks apart, against the back wall.
        add(steps, origin.offset(-3, 0, 2), Blocks.SMITHING_TABLE.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(-1, 0, 2), Blocks.STONECUTTER.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(1, 0, 2), Blocks.BLAST_FURNACE.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(3, 0, 2), Blocks.BARREL.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 2, 2), Blocks.WALL_TORCH.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("workshop-" + stage, List.copyOf(steps));
    }

    private static BuildPlan market(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        // There is no foundation. The stall sits on an 11 by 11 ground layer at y -1: a foundation
        // ring with dirt path inside.
        clearVolume(steps, origin, 6, 6, 0, 6);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                BlockState ground = Math.abs(x) == 5 || Math.abs(z) == 5 ? style.foundation() : Blocks.DIRT_PATH.defaultBlockState();
                add(steps, origin.offset(x, -1, z), ground, BuildPlan.ReplaceMode.NATURAL_GROUND);
            }
        }
        // The corner posts at (±4,±4) rise four blocks, and each carries a lantern at y 4 in the
        // canopy plane.
        for (int[] corner : new int[][]{{-4, -4}, {-4, 4}, {4, -4}, {4, 4}}) {
            for (int y = 0; y <= 3; y++) {
                add(steps, origin.offset(corner[0], y, corner[1]), style.corner(), BuildPlan.ReplaceMode.SOFT);
            }
            add(steps, origin.offset(corner[0], 4, corner[1]), Blocks.LANTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        }
        // With |x| and |z| both at least 2 there are 8·8 = 64 cells, and removing the 4 lantern
        // cells leaves 60 slab steps.
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // Slabs skip every cell with |x| ≤ 1 or |z| ≤ 1, leaving a three-wide cross open
                // over the centre aisles, and the four corner lanterns.
                if (Math.abs(x) <= 1 || Math.abs(z) <= 1 || (Math.abs(x) == 4 && Math.abs(z) == 4)) {
                    continue;
                }
                add(steps, origin.offset(x, 4, z), style.roofSlab(), BuildPlan.ReplaceMode.SOFT);
            }
        }
        // Six stall counters, each a fence with a slab on top, stand at x ±3 along the aisles.
        for (int x : new int[]{-3, 3}) {
            for (int z : new int[]{-3, 0, 3}) {
                add(steps, origin.offset(x, 0, z), style.fence(), BuildPlan.ReplaceMode.SOFT);
                add(steps, origin.offset(x, 1, z), style.roofSlab(), BuildPlan.ReplaceMode.SOFT);
            }
        }
        add(steps, origin.offset(-4, 0, 0), Blocks.HAY_BLOCK.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(4, 0, 0), Blocks.BARREL.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 0, 3), Blocks.COMPOSTER.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("market-" + stage, List.copyOf(steps));
    }

    private static BuildPlan church(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        clearVolume(steps, origin, 5, 7, 0, 12);
        foundation(steps, origin, 4, 6, style.foundation());
        // Walls are six blocks high (y 0 to 5) on a 9 by 13 footprint, so longRoof starts at y 6.
        for (int y = 0; y <= 5; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -6; z <= 6; z++) {
                    boolean edge = Math.abs(x) == 4 || Math.abs(z) == 6;
                    boolean doorway = z == -6 && x == 0 && y < 2;
                    if (!edge || doorway) {
                        continue;
                    }
                    // Windows are two tall (y 2 and 3): at z ±2 on the long sides and at x ±2 on
                    // the end walls.
                    boolean window = (y == 2 || y == 3) && ((Math.abs(x) == 4 && Math.abs(z) == 2) || (Math.abs(z) == 6 && Math.abs(x) == 2));
                    BlockState state = window ? Blocks.GLASS_PANE.defaultBlockState()
                            : (Math.abs(x) == 4 && Math.abs(z) == 6 ? style.corner() : style.wall());
                    add(steps, origin.offset(x, y, z), state, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
        // The ridge runs along z because longRoof slopes from the x sides. With halfX 4 it rises
        // from y 6 to a ridge slab at y 11.
        longRoof(steps, origin, 4, 6, 6, style);
        addDoor(steps, origin.offset(0, 0, -6), style.door(), Direction.SOUTH);
        add(steps, origin.offset(0, -1, -7), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        add(steps, origin.offset(0, 0, -7), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        // Three rows of stair seats at x ±2 face inward toward the centre aisle.
        for (int z : new int[]{-2, 1, 4}) {
            add(steps, origin.offset(-2, 0, z), style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST), BuildPlan.ReplaceMode.SOFT);
            add(steps, origin.offset(2, 0, z), style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), BuildPlan.ReplaceMode.SOFT);
        }
        add(steps, origin.offset(0, 0, 4), Blocks.LECTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        // The belfry is stacked on the front gable. It relies on longRoof leaving (0,7,-6) out of
        // the gable wall so the bell cell stays free.
        add(steps, origin.offset(0, 6, -6), style.foundation(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 7, -6), Blocks.BELL.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 8, -6), style.corner(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 9, -6), Blocks.LANTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("church-" + stage, List.copyOf(steps));
    }

    private static BuildPlan warehouse(ServerLevel level, BlockPos origin, int stage, VillageStyle style) {
        List<BuildPlan.Step> steps = new ArrayList<>();
        clearVolume(steps, origin, 5, 5, 0, 10);
        // 9 by 9 footprint. Walls are five high (y 0 to 4), so the roof is placed at base y 5
        // through roofAt rather than roof.
        foundation(steps, origin, 4, 4, style.foundation());
        for (int y = 0; y <= 4; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    boolean edge = Math.abs(x) == 4 || Math.abs(z) == 4;
                    boolean door = z == -4 && x == 0 && y < 2;
                    if (!edge || door) {
                        continue;
                    }
                    // A single row of windows at y 2: at z ±1 on the sides and at x ±2 on the
                    // front and back.
                    boolean window = y == 2 && ((Math.abs(x) == 4 && Math.abs(z) == 1) || (Math.abs(z) == 4 && Math.abs(x) == 2));
                    BlockState state = window ? Blocks.GLASS_PANE.defaultBlockState()
                            : (Math.abs(x) == 4 && Math.abs(z) == 4 ? style.corner() : style.wall());
                    add(steps, origin.offset(x, y, z), state, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
        roofAt(steps, origin, 4, 4, 5, style);
        addDoor(steps, origin.offset(0, 0, -4), style.door(), Direction.SOUTH);
        add(steps, origin.offset(0, -1, -5), style.foundation(), BuildPlan.ReplaceMode.NATURAL_GROUND);
        add(steps, origin.offset(0, 0, -5), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        // Six barrels line the two side walls at z -2, 0 and 2.
        for (int x : new int[]{-3, 3}) {
            for (int z : new int[]{-2, 0, 2}) {
                add(steps, origin.offset(x, 0, z), Blocks.BARREL.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
            }
        }
        add(steps, origin.offset(-1, 0, 3), Blocks.HAY_BLOCK.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(1, 0, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        add(steps, origin.offset(0, 3, 3), Blocks.LANTERN.defaultBlockState(), BuildPlan.ReplaceMode.SOFT);
        return new BuildPlan("warehouse-" + stage, List.copyOf(steps));
    }

    /**
     * Fills three layers (y -3 to -1) under the whole footprint. For the cottage that is 7·7·3 =
     * 147 steps.
     */
    private static void foundation(List<BuildPlan.Step> steps, BlockPos origin, int halfX, int halfZ, BlockState state) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                for (int y = -3; y <= -1; y++) {
                    add(steps, origin.offset(x, y, z), state, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
    }

    private static void roof(List<BuildPlan.Step> steps, BlockPos origin, int radius, VillageStyle style) {
        roofAt(steps, origin, radius, 3, 4, style);
    }

    /**
     * Flat roofs are a slab layer overhanging the walls by one, with a one-high foundation parapet
     * along the north and south edges only. Gabled roofs step one block inward and one up per
     * layer.
     */
    private static void roofAt(List<BuildPlan.Step> steps, BlockPos origin, int halfX, int halfZ, int baseY, VillageStyle style) {
        if (style.hasFlatRoof()) {
            for (int x = -halfX - 1; x <= halfX + 1; x++) {
                for (int z = -halfZ - 1; z <= halfZ + 1; z++) {
                    add(steps, origin.offset(x, baseY, z), style.roofSlab(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
            for (int x = -halfX - 1; x <= halfX + 1; x++) {
                add(steps, origin.offset(x, baseY + 1, -halfZ - 1), style.foundation(), BuildPlan.ReplaceMode.SOFT);
                add(steps, origin.offset(x, baseY + 1, halfZ + 1), style.foundation(), BuildPlan.ReplaceMode.SOFT);
            }
        } else {
            // With halfZ 3 and baseY 4, layer 0 sits at z ±4, y 4 and layer 3 at z ±1, y 7. The
            // ridge slab goes at z 0, y 8.
            for (int layer = 0; layer <= halfZ; layer++) {
                int y = baseY + layer;
                int northZ = -halfZ - 1 + layer;
                int southZ = halfZ + 1 - layer;
                for (int x = -halfX - 1; x <= halfX + 1; x++) {
                    // North-slope stairs face south and south-slope stairs face north, so the two
                    // slopes mirror each other.
                    BlockState southFacingStairs = style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
                    BlockState northFacingStairs = style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH);
                    add(steps, origin.offset(x, y, northZ), southFacingStairs, BuildPlan.ReplaceMode.NATURAL_GROUND);
                    add(steps, origin.offset(x, y, southZ), northFacingStairs, BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
            for (int x = -halfX - 1; x <= halfX + 1; x++) {
                add(steps, origin.offset(x, baseY + halfZ + 1, 0), style.roofSlab(), BuildPlan.ReplaceMode.NATURAL_GROUND);
            }
            // Fills the triangular gable under the slopes at x ±halfX. With halfZ 3 and baseY 4,
            // the rows at y 4, 5 and 6 span half-widths 3, 2 and 1.
            for (int x : new int[]{-halfX, halfX}) {
                for (int level = baseY; level < baseY + halfZ; level++) {
                    int rise = level - baseY;
                    int half = halfZ - rise;
                    for (int z = -half; z <= half; z++) {
                        add(steps, origin.offset(x, level, z), style.wall(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                    }
                }
            }
        }
    }

    /**
     * Mirrors roofAt with the slopes on the x axis: the ridge runs along z, and the flat-roof
     * parapet sits on the west and east edges.
     */
    private static void longRoof(List<BuildPlan.Step> steps, BlockPos origin, int halfX, int halfZ, int baseY, VillageStyle style) {
        if (style.hasFlatRoof()) {
            for (int x = -halfX - 1; x <= halfX + 1; x++) {
                for (int z = -halfZ - 1; z <= halfZ + 1; z++) {
                    add(steps, origin.offset(x, baseY, z), style.roofSlab(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
            for (int z = -halfZ - 1; z <= halfZ + 1; z++) {
                add(steps, origin.offset(-halfX - 1, baseY + 1, z), style.foundation(), BuildPlan.ReplaceMode.SOFT);
                add(steps, origin.offset(halfX + 1, baseY + 1, z), style.foundation(), BuildPlan.ReplaceMode.SOFT);
            }
        } else {
            // Layers run 0 to halfX. For the church (halfX 4, baseY 6) the stairs go from x ±5 at
            // y 6 to x ±1 at y 10.
            for (int layer = 0; layer <= halfX; layer++) {
                int y = baseY + layer;
                int westX = -halfX - 1 + layer;
                int eastX = halfX + 1 - layer;
                for (int z = -halfZ - 1; z <= halfZ + 1; z++) {
                    add(steps, origin.offset(westX, y, z), style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST), BuildPlan.ReplaceMode.NATURAL_GROUND);
                    add(steps, origin.offset(eastX, y, z), style.roofStair().setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
            for (int z = -halfZ - 1; z <= halfZ + 1; z++) {
                add(steps, origin.offset(0, baseY + halfX + 1, z), style.roofSlab(), BuildPlan.ReplaceMode.NATURAL_GROUND);
            }
            // Gable walls close the north and south ends. For the church they fill y 6 to 9 with
            // half-widths 4, 3, 2 and 1.
            for (int z : new int[]{-halfZ, halfZ}) {
                for (int level = baseY; level < baseY + halfX; level++) {
                    int rise = level - baseY;
                    int half = halfX - rise;
                    for (int x = -half; x <= half; x++) {
                        // Leaves (0, baseY+1, -halfZ) open in the front gable. For the church that
                        // is (0,7,-6), where the bell is placed.
                        if (z == -halfZ && x == 0 && level == baseY + 1) {
                            continue;
                        }
                        add(steps, origin.offset(x, level, z), style.wall(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                    }
                }
            }
        }
    }

    private static void addDoor(List<BuildPlan.Step> steps, BlockPos lower, BlockState doorType, Direction facing) {
        // Both halves share one facing. Only HALF differs, with the upper half one block above the
        // lower.
        BlockState doorState = doorType.setValue(DoorBlock.FACING, facing);
        add(steps, lower, doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), BuildPlan.ReplaceMode.SOFT);
        add(steps, lower.above(), doorState.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), BuildPlan.ReplaceMode.SOFT);
    }

    /**
     * Generators call this first, so the air steps come before every structure block covering the
     * same cells. The number of steps is (2·halfX+1)(2·halfZ+1)(maxY-minY+1).
     */
    private static void clearVolume(List<BuildPlan.Step> steps, BlockPos origin, int halfX, int halfZ, int minY, int maxY) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    add(steps, origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), BuildPlan.ReplaceMode.NATURAL_GROUND);
                }
            }
        }
    }

    static List<BlockPos> resolveRoad(ServerLevel level, BlockPos villageOrigin, BlockPos buildingOrigin) {
        // The road target is a fixed 6 blocks north of the building origin, on the door side.
        return resolveRoadTo(level, villageOrigin, buildingOrigin.offset(0, 0, -6));
    }

    static List<BlockPos> resolveRoadTo(ServerLevel level, BlockPos start, BlockPos end) {
        return VillageRoadPlanner.resolve(level, start, end);
    }

    static BuildPlan roadPlan(ServerLevel level, List<BlockPos> road, VillageStyle style, String name) {
        // A road-only plan has no building footprint, so null is passed for it.
        return new BuildPlan(name, List.copyOf(road(level, road, style)), null, road);
    }

    private static List<BuildPlan.Step> road(ServerLevel level, List<BlockPos> path, VillageStyle style) {
        return VillageRoadPlanner.buildRoad(level, path, style);
    }

    private record Node(int x, int z) {
    }

    private record PathNode(Node node, int score) {
    }

    static int naturalSurfaceY(ServerLevel level, int x, int z) {
        // The heightmap ignores leaves but counts logs and placed blocks. The scan below looks for
        // real ground under them.
        int candidate = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The scan reaches at most 32 blocks below the heightmap top and stops one above the
        // world's minimum build height.
        int depthLimit = Math.max(level.getMinBuildHeight() + 1, candidate - 32);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = candidate - 1; y >= depthLimit; y--) {
            cursor.set(x, y, z);
            BlockState visible = level.getBlockState(cursor);
            if (visible.is(BlockTags.DIRT) || visible.is(BlockTags.BASE_STONE_OVERWORLD)
                    || visible.is(Blocks.SAND) || visible.is(Blocks.RED_SAND)
                    || visible.is(Blocks.GRAVEL) || visible.is(Blocks.CLAY)) {
                // Returns the cell above the first ground block found. For example, a log column
                // topping out at 75 gives a candidate of 76, and grass at 70 gives 71.
                return y + 1;
            }
        }
        // If nothing in range matches (over water or deep structures, for example), the heightmap
        // value is used unchanged.
        return candidate;
    }

    private static void add(List<BuildPlan.Step> steps, BlockPos pos, BlockState state, BuildPlan.ReplaceMode mode) {
        // immutable() copies a MutableBlockPos, so a caller reusing a mutable cursor cannot shift
        // steps that are already recorded.
        steps.add(new BuildPlan.Step(pos.immutable(), state, mode));
    }
}
