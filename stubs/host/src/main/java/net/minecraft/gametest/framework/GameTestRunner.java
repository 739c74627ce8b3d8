// Stand-in for Minecraft's game test runner and ticker (GameTestRunner / GameTestTicker): runs every discovered
// game test in the overworld - batch after batch, the tests of a batch side by side, each in its own cleared and
// force-loaded region on the superflat surface - ticks them once per server tick and reports each result.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class GameTestRunner {
    /** Block y of a region's origin: the first air layer above the superflat grass (y -61). */
    public static final int FLOOR_Y = -60;
    /** North-west corner of the area the test regions are laid out in. */
    public static final BlockPos AREA_ORIGIN = new BlockPos(4096, FLOOR_Y, 4096);
    /** Smallest width (x and z) a region gets, however small its template. */
    private static final int MIN_REGION = 32;
    /** Space between neighbouring regions (half of it on each side of a region belongs to the region). */
    private static final int GAP = 16;
    /** Air kept clear above a region's template height. */
    private static final int HEADROOM = 16;
    private static final int COLUMNS = 8;

    private static Run current;
    private static volatile int exitCode;

    private GameTestRunner() {
    }

    public static boolean isRunning() {
        return current != null;
    }

    /**
     * Starts a run of every discovered test; each result line, and at the end the line "N passed, N failed",
     * goes to output, then onFinish gets the number of failed required tests. Call on the server thread.
     * Returns false (and starts nothing) while a run is going on.
     */
    public static boolean runAll(MinecraftServer server, Consumer<String> output, IntConsumer onFinish) {
        if (current != null) {
            return false;
        }
        current = new Run(server, output, onFinish);
        return true;
    }

    /**
     * For the start option: runs every test as soon as the server ticks, prints the results to standard output,
     * then halts the server; exitCode() then says 0 (all passed) or 1. Callable from any thread.
     */
    public static void runAllThenExit(MinecraftServer server) {
        exitCode = 1;
        server.execute(() -> {
            boolean started = runAll(server, System.out::println, failed -> {
                exitCode = failed == 0 ? 0 : 1;
                server.halt(false);
            });
            if (!started) {
                System.out.println("Game tests are already running");
                server.halt(false);
            }
        });
    }

    /** 0 unless runAllThenExit was asked for and did not end with every required test passing. */
    public static int exitCode() {
        return exitCode;
    }

    /** The per-tick entry: advances the running tests (no effect when none run). Call once per server tick. */
    public static void tick(MinecraftServer server) {
        Run run = current;
        if (run != null && run.tick()) {
            current = null;
            run.onFinish.accept(run.failed);
        }
    }

    private static final class Run {
        private final Consumer<String> output;
        private final IntConsumer onFinish;
        private final ServerLevel level;
        private final List<Map.Entry<String, List<TestFunction>>> batches = new ArrayList<>();
        private final Map<String, Vec3i> sizes = new HashMap<>();
        private final Map<String, String> templateErrors = new HashMap<>();
        private final List<long[]> forcedChunks = new ArrayList<>();
        private final int stride;
        private int nextBatch;
        private int nextRegion;
        private List<GameTestInfo> active;
        private int passed;
        private int failed;
        private int optionalFailed;

        Run(MinecraftServer server, Consumer<String> output, IntConsumer onFinish) {
            this.output = output;
            this.onFinish = onFinish;
            this.level = server.overworld();
            GameTestRegistry.Discovery discovery = GameTestRegistry.discover();
            for (String error : discovery.errors()) {
                output.accept("FAIL " + error);
                failed++;
            }
            Map<String, List<TestFunction>> byBatch = new LinkedHashMap<>();
            int widest = 0;
            for (TestFunction test : discovery.tests()) {
                byBatch.computeIfAbsent(test.batch(), batch -> new ArrayList<>()).add(test);
                Vec3i size = templateSize(test.template());
                if (size != null) {
                    widest = Math.max(widest, Math.max(size.getX(), size.getZ()));
                }
            }
            batches.addAll(byBatch.entrySet());
            stride = Math.max(MIN_REGION, widest) + GAP;
            output.accept("Running " + discovery.tests().size() + " game tests in " + batches.size() + " batches");
        }

        /** One server tick; true once every batch is done and the summary was printed. */
        boolean tick() {
            if (active == null) {
                if (nextBatch == batches.size()) {
                    finish();
                    return true;
                }
                startBatch(batches.get(nextBatch++));
            }
            for (GameTestInfo info : List.copyOf(active)) {
                info.tick();
                if (info.isDone()) {
                    report(info);
                    active.remove(info);
                }
            }
            if (active.isEmpty()) {
                active = null;
            }
            return false;
        }

        private void startBatch(Map.Entry<String, List<TestFunction>> batch) {
            output.accept("Batch " + batch.getKey() + ": " + batch.getValue().size() + " tests");
            active = new ArrayList<>();
            for (TestFunction test : batch.getValue()) {
                Vec3i size = templateSize(test.template());
                if (size == null) {
                    active.add(GameTestInfo.failedAtStart(test, level, templateErrors.get(test.template())));
                    continue;
                }
                BlockPos origin = regionOrigin(nextRegion++);
                try {
                    prepareRegion(origin, size);
                } catch (RuntimeException exception) {
                    active.add(GameTestInfo.failedAtStart(test, level, "Cannot prepare the test region: " + exception));
                    continue;
                }
                active.add(new GameTestInfo(test, level, origin, size));
            }
        }

        private void report(GameTestInfo info) {
            if (info.hasSucceeded()) {
                passed++;
                output.accept("PASS " + info.getName());
            } else if (info.getFunction().required()) {
                failed++;
                output.accept("FAIL " + info.getName() + ": " + info.getError());
            } else {
                optionalFailed++;
                output.accept("FAIL (optional) " + info.getName() + ": " + info.getError());
            }
        }

        private void finish() {
            for (long[] chunk : forcedChunks) {
                level.setChunkForced((int) chunk[0], (int) chunk[1], false);
            }
            forcedChunks.clear();
            if (optionalFailed > 0) {
                output.accept(optionalFailed + " optional tests failed");
            }
            output.accept(passed + " passed, " + failed + " failed");
        }

        /** The template's size, or null with the reason kept in templateErrors. */
        private Vec3i templateSize(String template) {
            if (sizes.containsKey(template) || templateErrors.containsKey(template)) {
                return sizes.get(template);
            }
            try {
                Vec3i size = GameTestRegistry.readTemplateSize(template);
                if (size == null) {
                    templateErrors.put(template, "Missing test structure " + template
                            + " (no mod has data/<namespace>/structure/<path>.nbt for it)");
                } else {
                    sizes.put(template, size);
                }
                return size;
            } catch (IOException | RuntimeException exception) {
                templateErrors.put(template, "Cannot read test structure " + template + ": " + exception.getMessage());
                return null;
            }
        }

        /** Regions fill rows of COLUMNS from AREA_ORIGIN eastwards, rows going south. */
        private BlockPos regionOrigin(int index) {
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            return AREA_ORIGIN.offset(column * stride + GAP / 2, 0, row * stride + GAP / 2);
        }

        /**
         * Keeps the region's chunks loaded, removes the entities other than players standing in it and turns
         * every block above the floor (from FLOOR_Y up past the template's height) into air.
         */
        private void prepareRegion(BlockPos origin, Vec3i size) {
            int minX = origin.getX() - GAP / 2;
            int minZ = origin.getZ() - GAP / 2;
            int maxX = minX + stride - 1;
            int maxZ = minZ + stride - 1;
            int maxY = Math.min(FLOOR_Y + Math.max(size.getY(), 1) + HEADROOM, level.getMaxBuildHeight() - 1);
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    if (level.setChunkForced(chunkX, chunkZ, true)) {
                        forcedChunks.add(new long[] {chunkX, chunkZ});
                    }
                }
            }
            AABB box = new AABB(minX, level.getMinBuildHeight(), minZ, maxX + 1, maxY + 1, maxZ + 1);
            for (Entity entity : level.getEntities((Entity) null, box)) {
                if (!(entity instanceof Player)) {
                    entity.discard();
                }
            }
            BlockState air = Blocks.AIR.defaultBlockState();
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int y = FLOOR_Y; y <= maxY; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (!level.getBlockState(pos).isAir()) {
                            level.setBlock(pos, air, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }
}
