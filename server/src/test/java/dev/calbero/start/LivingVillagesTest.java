/*
 * Runs the game server through HostProcess in a fresh temporary game directory, with
 * living_villages and, for some tests, MineColonies. Each test builds a scene with console
 * commands such as setblock, fill, summon and player actions, then fast-forwards it with tick
 * sprint. It then checks log lines in the collected output. Some tests stop the server and read
 * the compressed NBT files it saved under world/data: colonies, sites and routes turn
 * living_villages.dat into plain lists and maps. Every test that reads those files calls stop
 * inside its try block first, so the file holds the state after the sprint.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Living Villages' jobs through the real start (`./run server living_villages [minecolonies]`): console commands
 * build the scene, `tick sprint` runs it, and the log and the saved world/data files show what the villages did.
 */
class LivingVillagesTest {
    /**
     * Mod arguments for HostProcess.server, matching the start command in the class comment; MC is
     * added only by the tests whose log lines or commands need MineColonies.
     */
    private static final String LV = "living_villages";
    private static final String MC = "minecolonies";
    /**
     * Three spawn points a few blocks apart at y -60, so the villagers form one group that meets
     * the three-villager minimum noted below; the pair at x 200 in the first test stays under it.
     */
    private static final String[] THREE_VILLAGERS = {"0 -60 0", "3 -60 0", "0 -60 4"};

    /**
     * JUnit gives each test its own directory, so every server starts a new world and the .dat
     * files read afterwards hold only that test's villages.
     */
    @TempDir
    Path gameDir;

    @Test
    void villagersNearABellBecomeOneColonyThereAndEveryAdultGetsTheFallbackKit() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV)) {
            // These asserts read the output right after start without await, so they rely on the
            // coexistence settings being printed during startup.
            assertTrue(server.output().contains("automatic vanilla conversion=false (AUTO)"), server.output());
            assertTrue(server.output().contains("Living World external-villager overlay: enabled=true"), server.output());
            server.send("setblock 2 -60 2 minecraft:bell");
            List<String> villagers = summon(server, "minecraft:villager", THREE_VILLAGERS);
            // A pair far from the others is a group below the three-villager minimum: no colony of its own.
            summon(server, "minecraft:villager", "200 -60 0", "203 -60 0");
            // The discovery line names the bell block 2,-60,2 as the village position rather than
            // any villager's spawn point, which ties the colony centre to the bell.
            sprint(server, 500);
            assertTrue(server.output().contains("Discovered autonomous village at BlockPos{x=2, y=-60, z=2} in minecraft:overworld"),
                    log(server));
            for (String villager : villagers) {
                // Each summoned villager is read back by UUID; the await returns the data line so
                // both checks below run on the same dump.
                server.send("data get entity " + villager);
                String data = server.await("has the following entity data");
                // Living World only records it (overlay identity); the villager stays a vanilla one, armed by the kit.
                assertTrue(data.contains("id:\"minecraft:villager\"") && data.contains("calbero_citizen_id"), data);
                assertTrue(data.contains("LivingVillagesFallbackKit:1b") && data.contains("living_villages_fallback:1b,kind:\"SWORD\""), data);
            }
            // Stopping before leaving the try block lets the world data be saved, so colonies()
            // below reads the final state.
            server.stop();
        }
        List<CompoundTag> colonies = colonies();
        // Exactly one colony: the far pair added none. Center is stored as a packed long, and
        // BlockPos.of unpacks it for comparison with the bell position.
        assertEquals(1, colonies.size(), colonies.toString());
        assertEquals(new BlockPos(2, -60, 2), BlockPos.of(colonies.get(0).getLong("Center")));
        assertTrue(colonies.get(0).getBoolean("BellAnchored"), colonies.toString());
    }

    @Test
    void colonyBuildsItsMeetingPlaceThenABlueprintHouseWithARoad() throws Exception {
        // Declared outside the try so the file checks after stop can compare the saved site
        // against the schematic name taken from the log.
        String house;
        try (HostProcess server = HostProcess.server(gameDir, LV, MC)) {
            summon(server, "minecraft:villager", THREE_VILLAGERS);
            sprint(server, 1500);
            String output = server.output();
            // The four log steps must all appear, in any order, within the 1500 ticks:
            // preparation, worker assignment, commit and validation of the meeting place.
            for (String step : List.of("prepared meeting-place", "Assigned surface autonomous worker",
                    "attempted meeting-place: commit complete", "validated meeting-place after block updates")) {
                assertTrue(output.contains(step), step + " missing in\n" + log(server));
            }
            // The captured name has the form path@o<origin>@r<rotation>; for a name ending in
            // @o-42@r followed by a rotation word, the text between @o and @r is -42, which the
            // site check compares with the site's packed Pos.
            Matcher built = Pattern.compile("validated (minecolonies:COTTAGE:plains:fundamentals/residence1\\.blueprint@o-?\\d+@r\\w+)"
                    + " after block updates").matcher(output);
            assertTrue(built.find(), log(server));
            house = built.group(1);
            server.stop();
        }
        CompoundTag colony = colonies().get(0);
        // Sites are keyed by stage: 0 is the meeting place and 1 the first blueprint house, so a
        // stage of at least 2 means both were passed.
        assertTrue(colony.getInt("Stage") >= 2 && colony.getBoolean("BellAnchored"), colony.toString());
        CompoundTag site = sites(colony).get(1);
        assertEquals(house, site.getString("Schematic"), colony.toString());
        // The origin in the logged name is the decimal form of the site's packed Pos long, so
        // comparing strings checks the house stands where the log said it was built.
        assertEquals(house.substring(house.indexOf("@o") + 2, house.indexOf("@r")), Long.toString(site.getLong("Pos")));
        // getOrDefault turns a missing stage-1 route into a failed assert with the colony dump
        // instead of a NullPointerException.
        assertFalse(routes(colony).getOrDefault(1, List.of()).isEmpty(), "no road to the house: " + colony);
    }

    @Test
    void idleColonyLaysARoadToADoorNearItsCentre() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV)) {
            // A bell village on a platform 33 blocks up: no site for a next stage, so the colony stays idle.
            server.send("fill -15 -28 -15 15 -28 15 minecraft:dirt");
            server.send("setblock 0 -27 0 minecraft:bell");
            // The door stands 12 blocks north of the bell and is given both halves so it is a
            // complete door.
            server.send("setblock 0 -27 -12 minecraft:oak_door[facing=north,half=lower]");
            server.send("setblock 0 -26 -12 minecraft:oak_door[facing=north,half=upper]");
            summon(server, "minecraft:villager", "2 -27 2", "4 -27 0", "3 -27 4");
            // 9000 ticks gives the idle colony time to plan and save a connection road.
            sprint(server, 9000);
            server.stop();
        }
        CompoundTag colony = colonies().get(0);
        // No site at all confirms the colony never started a stage, so any route found must be a
        // connection road.
        assertTrue(sites(colony).isEmpty(), colony.toString());
        // Negative route keys mark connection roads; the first one in save order is taken, and
        // orElseThrow reports the whole colony when there is none.
        List<BlockPos> road = routes(colony).entrySet().stream().filter(route -> route.getKey() < 0)
                .map(Map.Entry::getValue).findFirst().orElseThrow(() -> new AssertionError("no connection road: " + colony));
        // The road starts on the dirt layer (y -28) five blocks north of the bell column.
        assertEquals(new BlockPos(0, -28, -5), road.get(0));
        // The block above the last road floor must sit directly south or north of the door at z
        // -12, that is z -11 or z -13; either side counts as reaching it.
        assertTrue(List.of(new BlockPos(0, -27, -13), new BlockPos(0, -27, -11)).contains(road.getLast().above()), road.toString());
    }

    @Test
    void villagerThatCannotReachItsJobSiteGetsARoadToIt() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV)) {
            // A plateau cut in two by a 4-deep trench: the villagers live west of it, the composter stands east.
            server.send("fill -24 -60 -24 24 -57 24 minecraft:dirt");
            // Clearing x 8 and 9 for all four layers leaves a two-wide, four-deep trench between
            // the villagers at x 2 to 4 and the composter at x 14.
            server.send("fill 8 -60 -24 9 -57 24 minecraft:air");
            server.send("setblock 0 -56 0 minecraft:bell");
            server.send("setblock 14 -56 3 minecraft:composter");
            summon(server, "minecraft:villager", "2 -56 2", "4 -56 0", "3 -56 4");
            sprint(server, 3000);
            // Both lines must appear: first repeated navigation failures queue a connection to the
            // composter, then the repair is confirmed by real villager navigation.
            assertTrue(server.output().contains("PATH: Repeated villager navigation failure queued shared connection to BlockPos{x=14, y=-56, z=3}"),
                    log(server));
            assertTrue(server.output().contains("PATH: Repaired BlockPos{x=14, y=-56, z=3} after real villager navigation validation"),
                    log(server));
            server.stop();
        }
    }

    @Test
    void mineColoniesCitizensGetTheirPlansBuiltByACitizen() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV, MC)) {
            // Three MineColonies citizens a few blocks apart form the active group whose count the
            // log reports.
            summon(server, "minecolonies:citizen", "20 -60 20", "22 -60 20", "20 -60 23");
            // A lone citizen 130 blocks off is a group of its own that joins the same village: it is never sent to build.
            String lone = summon(server, "minecolonies:citizen", "150 -60 20").get(0);
            sprint(server, 3000);
            String output = server.output();
            assertTrue(output.contains("MineColonies citizen group activated at ") && output.contains(" with 3 adult citizens"), log(server));
            // The lone citizen's UUID never follows "MineColonies citizen " anywhere in the
            // output, which is how the test shows it was never given a build.
            assertFalse(output.contains("MineColonies citizen " + lone), log(server));
            // Stage 0 is the meeting place, the next stage a blueprint house; a citizen walks to each and builds it.
            for (String built : List.of("meeting-place", "minecolonies:COTTAGE:")) {
                // Each build needs both a citizen line (a 36-character UUID, the position, and a
                // completed commit of that build) and the village's validation line.
                Pattern attempt = Pattern.compile("MineColonies citizen [0-9a-f-]{36} at .* attempted " + built + ".*: commit complete");
                Pattern validated = Pattern.compile("MineColonies-citizen village at .* validated " + built);
                assertTrue(attempt.matcher(output).find() && validated.matcher(output).find(), built + "\n" + log(server));
            }
            // A later COTTAGE stage upgrades the first house on its site instead of reusing the selection that built it.
            assertTrue(output.contains("validated minecolonies-upgrade:COTTAGE:plains:fundamentals/residence2.blueprint"), log(server));
            server.stop();
        }
    }

    @Test
    void editedChunksAndMineColoniesBuildingsAreKeptOutOfVillagePlans() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV, MC)) {
            // West village: Steve edits the chunks its first site would use; east village: a town hall stands there.
            server.send("mc colony create Hall 116 -60 0");
            server.send("give Steve minecraft:dirt 1");
            server.send("player Steve tp -60 -60 -8");
            server.send("player Steve place -60 -60 -10 minecraft:dirt");
            // Waiting for the placement and break lines makes sure both edits happened before the
            // sprint.
            server.await("Steve placed");
            server.send("player Steve tp -40 -60 -8");
            server.send("player Steve break -40 -61 -9");
            server.await("Steve broke");
            // The sprint runs before any villager exists, so the player's edits and the hall are
            // in place before either village plans.
            sprint(server, 1300);
            // Each villager stands in a hole it cannot leave, so both villages plan their first site where expected.
            List<String> homes = List.of("-70 -62 0", "-67 -62 0", "-70 -62 4", "100 -62 0", "103 -62 0", "100 -62 4");
            // Each fill clears y -62 and -61 at one spawn point, leaving a two-deep hole for the
            // villager summoned at its bottom.
            homes.forEach(home -> server.send("fill " + home + " " + home.replace("-62", "-61") + " minecraft:air"));
            summon(server, "minecraft:villager", homes.toArray(String[]::new));
            sprint(server, 600);
            // The "x=-" prefix accepts any negative x, which only the west village's site can
            // have.
            assertTrue(server.output().contains("safely rejected a planned site: observed manual construction in chunk at BlockPos{x=-"),
                    log(server));
            assertTrue(server.output().contains("safely rejected a planned site: MineColonies building reservation at BlockPos{x=11"),
                    log(server));
            server.stop();
        }
        // Reads the protected chunk list saved by the server, as plain strings under data/Chunks.
        ListTag chunks = NbtIo.readCompressed(gameDir.resolve("world/data/living_villages_protected_chunks.dat"),
                NbtAccounter.unlimitedHeap()).getCompound("data").getList("Chunks", Tag.TAG_STRING);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            keys.add(chunks.getString(i));
        }
        // Chunk keys follow from block coordinates divided by 16, rounded down: -60,-10 gives
        // chunk -4,-1 and -40,-9 gives chunk -3,-1; the list must hold exactly these two, in this
        // order.
        assertEquals(List.of("minecraft:overworld:-3:-1", "minecraft:overworld:-4:-1"), keys);
    }

    @Test
    void laterStageUpgradesAnEarlierBlueprintHouseOnItsSite() throws Exception {
        String origin;
        try (HostProcess server = HostProcess.server(gameDir, LV, MC)) {
            server.send("setblock 2 -60 2 minecraft:bell");
            summon(server, "minecraft:villager", THREE_VILLAGERS);
            sprint(server, 4000);
            // Group 1 captures the upgrade's origin, a signed packed position, used to find every
            // site at that spot.
            Matcher upgrade = Pattern.compile("validated minecolonies-upgrade:COTTAGE:plains:fundamentals/residence2\\.blueprint@o(-?\\d+)@r")
                    .matcher(server.output());
            assertTrue(upgrade.find(), log(server));
            origin = upgrade.group(1);
            server.stop();
        }
        CompoundTag colony = colonies().get(0);
        // The @ suffix with origin and rotation is stripped, so the names compare as plain
        // blueprint paths.
        List<String> onSite = sites(colony).values().stream().filter(site -> Long.toString(site.getLong("Pos")).equals(origin))
                .map(site -> site.getString("Schematic").replaceAll("@.*", "")).toList();
        assertTrue(onSite.contains("minecolonies:COTTAGE:plains:fundamentals/residence1.blueprint")
                && onSite.contains("minecolonies-upgrade:COTTAGE:plains:fundamentals/residence2.blueprint"), colony.toString());
        // Each site is upgraded once to each next level: no site holds the same blueprint twice.
        Map<Long, List<String>> bySite = sites(colony).values().stream().collect(Collectors.groupingBy(site -> site.getLong("Pos"),
                Collectors.mapping(site -> site.getString("Schematic").replaceAll("@.*", ""), Collectors.toList())));
        // A list with a repeated name has fewer distinct entries than its size, which fails the
        // assert.
        bySite.values().forEach(names -> assertEquals(names.stream().distinct().count(), names.size(), colony.toString()));
    }

    @Test
    void livingWorldTurnsOnAutoAssignmentAndQueuesOneUpgradeAtATime() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir, LV, MC)) {
            // A MineColonies colony named Town with a builder placed 15 blocks east of its centre.
            server.send("mc colony create Town 0 -60 40");
            server.send("mc building add 1 builder 1 15 -60 40");
            sprint(server, 6000);
            assertTrue(server.output().contains(
                    "Living World queued one MineColonies upgrade for colony 'Town' at BlockPos{x=0, y=-60, z=40} (level 1 -> 2)"), server.output());
            // A second 6000-tick sprint gives time for a second queue to happen; the count below
            // shows it did not.
            sprint(server, 6000);
            server.send("mc colony info 1");
            server.await("settings: autohiring=true autohousing=true");
            server.send("mc workorders 1");
            server.await("Colony 1 'Town': 1 work order(s)");
            server.await("- #1 UPGRADE townhall at 0, -60, 40 level 1 -> 2");
            // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
            // equals the number of occurrences: one log line gives two parts, hence 1.
            assertEquals(1, server.output().split("queued one MineColonies upgrade", -1).length - 1, server.output());
            server.stop();
        }
    }

    /** Summons one entity at each position and returns their UUIDs. */
    private static List<String> summon(HostProcess server, String type, String... positions) {
        // Each summon waits for its own reply before the next is sent, so the returned UUIDs are
        // in the same order as the positions.
        List<String> ids = new ArrayList<>();
        for (String position : positions) {
            server.send("summon " + type + " " + position);
            ids.add(server.awaitMatch(Pattern.compile("Summoned new \\S+ ([0-9a-f-]{36})")).group(1));
        }
        return ids;
    }

    private static void sprint(HostProcess server, int ticks) {
        // Waiting for "Sprint completed" blocks until all ticks have run, so later commands and
        // asserts see the advanced world.
        server.send("tick sprint " + ticks);
        server.await("Sprint completed");
    }

    /** The village and colony log lines, for failure messages. */
    private static String log(HostProcess server) {
        return server.output().lines().filter(line -> line.contains("LivingVillages") || line.contains("MineColonies"))
                .collect(Collectors.joining("\n"));
    }

    private List<CompoundTag> colonies() throws IOException {
        // unlimitedHeap puts no size limit on reading; colonies come from the list under
        // data/Colonies, one compound each.
        ListTag list = NbtIo.readCompressed(gameDir.resolve("world/data/living_villages.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("data").getList("Colonies", Tag.TAG_COMPOUND);
        List<CompoundTag> colonies = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            colonies.add(list.getCompound(i));
        }
        return colonies;
    }

    private static Map<Integer, CompoundTag> sites(CompoundTag colony) {
        // LinkedHashMap keeps the saved order; a later site with the same Stage replaces the
        // earlier one in the map.
        Map<Integer, CompoundTag> sites = new LinkedHashMap<>();
        ListTag list = colony.getList("Sites", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            sites.put(list.getCompound(i).getInt("Stage"), list.getCompound(i));
        }
        return sites;
    }

    /** Routes by stage (negative keys: connection roads); each a list of road floor positions. */
    private static Map<Integer, List<BlockPos>> routes(CompoundTag colony) {
        Map<Integer, List<BlockPos>> routes = new LinkedHashMap<>();
        ListTag list = colony.getList("Routes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            List<BlockPos> path = new ArrayList<>();
            // Each Path entry is a packed block position, unpacked with BlockPos.of in saved
            // order, so the first and last entries are the road's ends.
            for (long packed : list.getCompound(i).getLongArray("Path")) {
                path.add(BlockPos.of(packed));
            }
            routes.put(list.getCompound(i).getInt("Stage"), path);
        }
        return routes;
    }
}
