/*
 * Turns a settlement district, a building kind and an optional planner into a stored construction
 * project made of a block list. generate derives a seed from the settlement, district, planning
 * generation and planner, then sizes the footprint and floor count from that seed, the planner's
 * skills and idea count, and urban-plan and technology factors. It chooses an origin from the
 * heightmap and picks materials by observed stock. It then fills the project through the road,
 * wall, castle or building-plus-fixtures helpers. The block list is trimmed to a fixed cap before
 * the project is stored and its id returned.
 */
package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;
import dev.calbero.world.UrbanPlan;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ProceduralArchitectureService {
    /**
     * Cap on block entries; the trim in generate keeps entries in insertion order, so the blocks
     * added last (roof, upper stories, a castle's inner keep) are the ones dropped.
     */
    private static final int MAX_PROJECT_BLOCKS = 2_800;

    private ProceduralArchitectureService() {
    }

    /**
     * A null planner is allowed: the idea signature, the idea count, both skill levels and the
     * planner id term all become zero, and no lead planner is recorded.
     */
    public static UUID generate(ServerLevel level, SettlementData settlement, UrbanPlan.District district, ConstructionProject.Kind kind, CitizenData planner, long tick, CalbeRoSavedData data) {
        // The idea collection's hash is widened to long before the 17-bit shift, so it lands in
        // higher bits of the seed than the raw id terms.
        long ideaSignature = planner == null ? 0 : (long) planner.mind().personalIdeas().hashCode() << 17;
        // Unchanged inputs give the same seed and therefore the same dimensions and origin. A new
        // planning generation changes the upper 32 bits, and the project id stays random
        // regardless.
        long seed = settlement.id().getMostSignificantBits() ^ district.id().getLeastSignificantBits() ^ ((long) settlement.urbanPlan().planningGeneration() << 32) ^ (planner == null ? 0 : planner.citizenId().getLeastSignificantBits()) ^ ideaSignature;
        // Each matching idea counts once, even when it matches several patterns, such as an
        // "urban:" idea that also contains "building".
        int cultural = planner == null ? 0 : (int) planner.mind().personalIdeas().stream().filter(idea -> idea.startsWith("urban:") || idea.contains("building") || idea.contains("architecture") || idea.contains("engineering") || idea.contains("roadbuilding") || idea.contains("fortification")).count();
        int architecture = planner == null ? 0 : planner.skills().level(SkillProfile.Skill.ARCHITECTURE);
        int engineering = planner == null ? 0 : planner.skills().level(SkillProfile.Skill.ENGINEERING);
        double density = settlement.urbanPlan().architecture("density") + settlement.technologyState().effectiveness("construction:space_efficiency");
        // Space efficiency counts 1.35 times here; for example, plan verticality 0.3 with
        // effectiveness 0.2 gives 0.3 + 0.27 = 0.57.
        double verticality = settlement.urbanPlan().architecture("verticality") + settlement.technologyState().effectiveness("construction:space_efficiency") * 1.35;
        double defense = settlement.urbanPlan().architecture("defense") + settlement.technologyState().effectiveness("defense:adaptive_fortification");
        // Each kind reads a different shift of the seed, so the kinds vary independently;
        // positive(seed, 3) is 0 to 2, giving a HOUSE width of 5 to 7.
        int footprintWidth = switch (kind) {
            case HOUSE -> 5 + positive(seed, 3);
            case ROW_HOUSE -> 9 + positive(seed >> 3, 4);
            case MULTIFAMILY_HOUSE -> 9 + positive(seed >> 4, 4);
            case HIGH_RISE, MIXED_USE_BLOCK -> 10 + positive(seed >> 5, 4);
            case KEEP, CASTLE -> 13 + positive(seed >> 6, 4);
            case WATCHTOWER -> 7;
            case WALL, ROAD -> 3;
            default -> 8 + positive(seed >> 2, 4);
        };
        // The skill bonus is capped at 3 extra blocks; for example, architecture 13 and 9 cultural
        // ideas give 2 + 1 = 3. Roads, walls and watchtowers keep fixed sizes.
        if (kind != ConstructionProject.Kind.ROAD && kind != ConstructionProject.Kind.WALL && kind != ConstructionProject.Kind.WATCHTOWER) {
            footprintWidth += Math.min(3, architecture / 6 + cultural / 8);
        }
        // Square kinds copy the width after the skill bonus, so their depth grows with it.
        int footprintDepth = switch (kind) {
            case ROW_HOUSE -> 6 + positive(seed >> 7, 3);
            case HIGH_RISE, MIXED_USE_BLOCK, KEEP, CASTLE -> footprintWidth;
            case WATCHTOWER -> 7;
            case WALL, ROAD -> 3;
            default -> 7 + positive(seed >> 8, 4);
        };
        // Worked HIGH_RISE example: verticality 0.57 rounds to 3 from 3.42, engineering 8 adds 2
        // and 9 ideas add 0, giving 11 floors; the max of 6 only bites when verticality is
        // negative.
        int floors = switch (kind) {
            case HOUSE -> 1 + (density > .6 ? 1 : 0);
            case ROW_HOUSE -> 2 + (density > .75 ? 1 : 0);
            case MULTIFAMILY_HOUSE -> 3 + positive(seed >> 11, 2) + (verticality > .65 ? 1 : 0);
            case HIGH_RISE -> Math.max(6, 6 + (int) Math.round(verticality * 6) + Math.min(5, engineering / 4 + cultural / 10));
            case MIXED_USE_BLOCK -> Math.max(4, 4 + (int) Math.round(verticality * 4) + Math.min(3, architecture / 6 + cultural / 12));
            // With defense 0.8, round(1.6) = 2, so a KEEP gets 6 floors and a CASTLE 7.
            case KEEP -> 4 + (int) Math.round(defense * 2);
            case CASTLE -> 5 + (int) Math.round(defense * 2);
            case WATCHTOWER -> 4 + (int) Math.round(defense * 3);
            case INDUSTRIAL_BUILDING, COMMERCIAL_BUILDING, CIVIC_BUILDING, SCHOOL, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE -> 2 + (density > .7 ? 1 : 0);
            case UNIVERSITY -> 3 + (verticality > .65 ? 1 : 0);
            default -> 1;
        };
        // The origin is computed for every kind, but only the castle and building branches place
        // blocks relative to it.
        BlockPos origin = findOrigin(level, district.center(), footprintWidth, footprintDepth, seed);
        ConstructionProject project = new ConstructionProject(UUID.randomUUID(), settlement.id(), settlement.dimension(), generatedName(kind, settlement.urbanPlan().planningGeneration()), tick);
        project.setKind(kind);
        project.setDistrictType(district.type().name());
        project.setLeadPlannerId(planner == null ? null : planner.citizenId());
        project.setDesignSeed(seed);
        // The cultural bonus adds 0.03 per idea and reaches its 1.5 cap at 50 ideas.
        project.setComplexity(complexity(kind, floors, footprintWidth, footprintDepth) + Math.min(1.5, cultural * .03));
        String wall = chooseMaterial(settlement, List.of("minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:oak_planks"));
        String floor = chooseMaterial(settlement, List.of("minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:cobblestone"));
        String window = "minecraft:glass_pane";
        // Roads run from the settlement center to the district center and are paved with the
        // chosen wall material.
        if (kind == ConstructionProject.Kind.ROAD) {
            addRoad(level, project, settlement.center(), district.center(), wall);
        } else if (kind == ConstructionProject.Kind.WALL) {
            // Walls span at least 12 blocks even for a small district radius.
            addWallSegment(level, project, district.center(), wall, Math.max(12, district.radius()), seed);
        } else if (kind == ConstructionProject.Kind.CASTLE) {
            addCastle(project, origin, footprintWidth, footprintDepth, floors, wall, floor, window);
        } else {
            // Fixtures go in before the shell, so the cap trim can only remove them if they alone
            // exceeded the cap. They sit at height 1 and z of at least 1, clear of the door
            // removal.
            addFunctionalBlocks(project, origin, footprintWidth, footprintDepth, kind);
            addBuilding(project, origin, footprintWidth, footprintDepth, floors, wall, floor, window, kind);
        }
        // Keeps the first MAX_PROJECT_BLOCKS entries and clears the rest of the list returned by
        // blocks().
        if (project.blocks().size() > MAX_PROJECT_BLOCKS) {
            project.blocks().subList(MAX_PROJECT_BLOCKS, project.blocks().size()).clear();
        }
        data.putConstructionProject(project);
        return project.id();
    }

    /**
     * Each story is 4 blocks: a floor slab at level * 4, walls at heights 1 to 3, then the next
     * slab or the roof at floors * 4. The door is cut afterwards into the ground-story front wall.
     */
    private static void addBuilding(ConstructionProject project, BlockPos origin, int width, int depth, int floors, String wall, String floor, String window, ConstructionProject.Kind kind) {
        int storyHeight = 4;
        for (int level = 0; level < floors; level++) {
            int y = origin.getY() + level * storyHeight;
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    project.addBlock(new BlockPos(origin.getX() + x, y, origin.getZ() + z), floor, floor);
                }
            }
            // Front and back walls span the full width; side walls run only from z = 1 to depth -
            // 2, so the corner columns are not added twice.
            for (int h = 1; h <= 3; h++) {
                for (int x = 0; x < width; x++) {
                    addWallCell(project, origin.offset(x, level * storyHeight + h, 0), wall, window, x, h, kind);
                    addWallCell(project, origin.offset(x, level * storyHeight + h, depth - 1), wall, window, x, h, kind);
                }
                for (int z = 1; z < depth - 1; z++) {
                    addWallCell(project, origin.offset(0, level * storyHeight + h, z), wall, window, z, h, kind);
                    addWallCell(project, origin.offset(width - 1, level * storyHeight + h, z), wall, window, z, h, kind);
                }
            }
        }
        int roofY = origin.getY() + floors * storyHeight;
        for (int x = 0; x < width; x++)
            for (int z = 0; z < depth; z++) project.addBlock(new BlockPos(origin.getX() + x, roofY, origin.getZ() + z), wall, wall);
        // Removes every entry at the two door positions, including any added earlier at the same
        // spot; width 7 puts the door at x = 3.
        project.blocks().removeIf(block -> block.pos().equals(origin.offset(width / 2, 1, 0)) || block.pos().equals(origin.offset(width / 2, 2, 0)));
    }

    private static void addWallCell(ConstructionProject project, BlockPos position, String wall, String window, int axis, int height, ConstructionProject.Kind kind) {
        // Windows appear only at mid-wall height and where axis % 3 == 1; on a 7-wide front that
        // is x = 1 and x = 4. Warehouses, industrial buildings, keeps and watchtowers get solid
        // walls.
        boolean glass = height == 2 && axis % 3 == 1 && kind != ConstructionProject.Kind.WAREHOUSE && kind != ConstructionProject.Kind.INDUSTRIAL_BUILDING && kind != ConstructionProject.Kind.KEEP && kind != ConstructionProject.Kind.WATCHTOWER;
        project.addBlock(position, glass ? window : wall, glass ? window : wall);
    }

    private static void addCastle(ConstructionProject project, BlockPos origin, int width, int depth, int floors, String wall, String floor, String window) {
        // Curtain-wall height is three per floor with a floor of 6, so 7 floors give 21.
        int height = Math.max(6, floors * 3);
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                if (x == 0 || z == 0 || x == width - 1 || z == depth - 1) {
                    for (int y = 0; y < height; y++) project.addBlock(origin.offset(x, y, z), wall, wall);
                }
            }
        }
        // Each corner gets a 4-by-4 tower with hollow walls and a solid base, 4 blocks taller than
        // the curtain. Tower faces on the perimeter add positions the curtain already holds.
        int tower = 4;
        for (int[] corner : new int[][]{{0, 0}, {width - tower, 0}, {0, depth - tower}, {width - tower, depth - tower}}) {
            for (int x = 0; x < tower; x++) for (int z = 0; z < tower; z++) for (int y = 0; y < height + 4; y++) {
                if (x == 0 || z == 0 || x == tower - 1 || z == tower - 1 || y == 0) {
                    project.addBlock(origin.offset(corner[0] + x, y, corner[1] + z), wall, wall);
                }
            }
        }
        // The gate is two wide (gateX and gateX + 1) and two high in the front wall. Width 13
        // gives x = 6 and 7, and matching tower entries are removed too.
        int gateX = width / 2;
        project.blocks().removeIf(block -> block.pos().equals(origin.offset(gateX, 1, 0)) || block.pos().equals(origin.offset(gateX, 2, 0)) || block.pos().equals(origin.offset(gateX + 1, 1, 0)) || block.pos().equals(origin.offset(gateX + 1, 2, 0)));
        // The inner keep starts 4 in, past the towers, and is 8 narrower with a minimum of 5, so
        // width 15 gives a 7-by-7 keep. Passing KEEP suppresses its windows, and its own door cut
        // applies to its front wall.
        addBuilding(project, origin.offset(4, 0, 4), Math.max(5, width - 8), Math.max(5, depth - 8), Math.max(2, floors - 1), wall, floor, window, ConstructionProject.Kind.KEEP);
    }

    private static void addFunctionalBlocks(ConstructionProject project, BlockPos origin, int width, int depth, ConstructionProject.Kind kind) {
        // One block above the ground slab at the footprint center; the max with 1 keeps the point
        // off the origin row and column on very small footprints.
        BlockPos middle = origin.offset(Math.max(1, width / 2), 1, Math.max(1, depth / 2));
        switch (kind) {
            case MARKET, COMMERCIAL_BUILDING, MIXED_USE_BLOCK -> {
                addFunctional(project, middle, "minecraft:barrel");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:crafting_table");
            }
            case WORKSHOP -> {
                addFunctional(project, middle, "minecraft:crafting_table");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:furnace");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:stonecutter");
                addFunctional(project, middle.offset(0, 0, 1), "minecraft:smithing_table");
                addFunctional(project, middle.offset(0, 0, -1), "minecraft:barrel");
            }
            case WAREHOUSE -> {
                addFunctional(project, middle, "minecraft:barrel");
                addFunctional(project, middle.offset(2, 0, 0), "minecraft:barrel");
                addFunctional(project, middle.offset(-2, 0, 0), "minecraft:chest");
            }
            case INDUSTRIAL_BUILDING -> {
                addFunctional(project, middle, "minecraft:crafting_table");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:furnace");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:blast_furnace");
                addFunctional(project, middle.offset(0, 0, 1), "minecraft:smoker");
                addFunctional(project, middle.offset(0, 0, -1), "minecraft:barrel");
            }
            case SCHOOL -> {
                addFunctional(project, middle, "minecraft:lectern");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:bookshelf");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:bookshelf");
            }
            case CLINIC -> {
                addFunctional(project, middle, "minecraft:brewing_stand");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:barrel");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:white_bed");
            }
            case FIRE_STATION -> {
                addFunctional(project, middle, "minecraft:bell");
                // The only entry in this code whose two block strings differ.
                project.addBlock(middle.offset(1, 0, 0), "minecraft:water_bucket", "minecraft:water_cauldron");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:barrel");
            }
            case POST_OFFICE -> {
                addFunctional(project, middle, "minecraft:barrel");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:lectern");
            }
            case COURTHOUSE -> {
                addFunctional(project, middle, "minecraft:lectern");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:barrel");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:bookshelf");
            }
            case UNIVERSITY -> {
                addFunctional(project, middle, "minecraft:lectern");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:bookshelf");
                addFunctional(project, middle.offset(-1, 0, 0), "minecraft:bookshelf");
                addFunctional(project, middle.offset(0, 0, 1), "minecraft:crafting_table");
                addFunctional(project, middle.offset(0, 0, -1), "minecraft:barrel");
            }
            case OUTPOST -> {
                addFunctional(project, middle, "minecraft:crafting_table");
                addFunctional(project, middle.offset(1, 0, 0), "minecraft:barrel");
            }
            default -> {
            }
        }
    }

    private static void addFunctional(ConstructionProject project, BlockPos position, String block) {
        project.addBlock(position, block, block);
    }

    /**
     * Traces an L-shaped path: along x on the starting z row, then along z on the target x column.
     * Integer.compare steps by -1, 0 or 1, and the final call paves the endpoint that both loops
     * stop short of.
     */
    private static void addRoad(ServerLevel level, ConstructionProject project, BlockPos from, BlockPos to, String road) {
        int x = from.getX();
        int z = from.getZ();
        while (x != to.getX()) {
            addRoadSlice(level, project, x, z, road, true);
            x += Integer.compare(to.getX(), x);
        }
        while (z != to.getZ()) {
            addRoadSlice(level, project, x, z, road, false);
            z += Integer.compare(to.getZ(), z);
        }
        addRoadSlice(level, project, x, z, road, false);
    }

    /**
     * Each slice is three blocks wide across the direction of travel. Columns in unloaded chunks
     * are skipped, leaving gaps, and the block goes at the heightmap surface ignoring leaves.
     */
    private static void addRoadSlice(ServerLevel level, ConstructionProject project, int x, int z, String road, boolean xAxis) {
        for (int offset = -1; offset <= 1; offset++) {
            int actualX = xAxis ? x : x + offset;
            int actualZ = xAxis ? z + offset : z;
            if (!level.hasChunkAt(new BlockPos(actualX, level.getMinBuildHeight(), actualZ))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, actualX, actualZ);
            project.addBlock(new BlockPos(actualX, y, actualZ), road, road);
        }
    }

    private static void addWallSegment(ServerLevel level, ConstructionProject project, BlockPos center, String wall, int width, long seed) {
        // The lowest seed bit picks the axis. The loop runs from -width/2 to width/2, so a width
        // of 12 yields 13 columns, each 4 high above the surface.
        boolean xAxis = (seed & 1L) == 0;
        for (int offset = -width / 2; offset <= width / 2; offset++) {
            int x = center.getX() + (xAxis ? offset : 0);
            int z = center.getZ() + (xAxis ? 0 : offset);
            if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int h = 0; h < 4; h++) project.addBlock(new BlockPos(x, y + h, z), wall, wall);
        }
    }

    /**
     * Offsets the footprint 6 to 14 blocks from the center, with a sign per axis from seed bits 4
     * and 5, then shifts back half the footprint. For example, distance 10 with bit 4 clear and
     * bit 5 set, width 7, depth 8 and center (100, 64, 200) gives x = 107 and z = 186.
     */
    private static BlockPos findOrigin(ServerLevel level, BlockPos center, int width, int depth, long seed) {
        int distance = 6 + positive(seed, 9);
        int x = center.getX() + ((seed >> 4 & 1) == 0 ? distance : -distance) - width / 2;
        int z = center.getZ() + ((seed >> 5 & 1) == 0 ? distance : -distance) - depth / 2;
        // The base is the highest surface over the loaded footprint columns, never lower than the
        // center's y, so on a slope the building floats over the lower ground.
        int y = center.getY();
        for (int dx = 0; dx < width; dx++)
            for (int dz = 0; dz < depth; dz++)
                if (level.hasChunkAt(new BlockPos(x + dx, center.getY(), z + dz)))
                    y = Math.max(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz));
        return new BlockPos(x, y, z);
    }

    /**
     * Returns the option with the largest observed stock; ties keep the earlier option, and with
     * no stock recorded the first option wins because 0 beats Long.MIN_VALUE. The options list
     * must not be empty.
     */
    private static String chooseMaterial(SettlementData settlement, List<String> options) {
        String best = options.get(0);
        long bestCount = Long.MIN_VALUE;
        for (String option : options) {
            long count = settlement.observedStock().getOrDefault(option, 0L);
            if (count > bestCount) {
                bestCount = count;
                best = option;
            }
        }
        return best;
    }

    private static double complexity(ConstructionProject.Kind kind, int floors, int width, int depth) {
        double base = switch (kind) {
            case HOUSE -> 1.0;
            case ROW_HOUSE, WORKSHOP, WAREHOUSE, MARKET -> 1.4;
            case MULTIFAMILY_HOUSE, INDUSTRIAL_BUILDING, COMMERCIAL_BUILDING, CIVIC_BUILDING, SCHOOL, CLINIC, FIRE_STATION, POST_OFFICE, COURTHOUSE -> 2.0;
            case HIGH_RISE -> 5.0;
            case MIXED_USE_BLOCK, KEEP -> 3.0;
            case CASTLE -> 4.5;
            case WATCHTOWER, WALL -> 2.2;
            case ROAD -> .7;
            case UNIVERSITY -> 3.2;
            case OUTPOST -> 1.5;
            default -> 1.0;
        };
        // For example, a 2-floor 6-by-8 HOUSE scores 1.0 + 0.3 + sqrt(48) * 0.03, about 1.51.
        return base + floors * .15 + Math.sqrt(width * depth) * .03;
    }

    private static String generatedName(ConstructionProject.Kind kind, int generation) {
        // For example, generation 3 and MIXED_USE_BLOCK give "Generation 3 mixed use block".
        return "Generation " + generation + " " + kind.name().toLowerCase().replace('_', ' ');
    }

    /**
     * Folds the high 32 bits into the low ones before truncating, and floorMod keeps the result in
     * 0 to bound - 1 even for negative input. For example, 7 with bound 3 gives 1, and -1 folds to
     * 0; a bound of 1 or less returns 0.
     */
    private static int positive(long value, int bound) {
        return bound <= 1 ? 0 : Math.floorMod((int) (value ^ value >>> 32), bound);
    }
}
