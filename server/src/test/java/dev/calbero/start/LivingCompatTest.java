/*
 * Tests LivingCompat in two ways. The first tests start a real server in a temporary game folder
 * holding a world data pack with known recipe problems, then check scan log lines, console answers
 * and the JSON and Markdown reports. The later tests call RecipeAnalyzer and RuleLoader directly
 * on hand-built recipe descriptors and rule files. The pack built by writePack and recipe holds
 * five recipes under the test namespace, and the expected one conflict, one duplication risk and
 * one cycle all follow from them. ask pairs a command with its expected answers, each a regular
 * expression anchored at the line start.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.diagnostics.DiagnosticManager;
import dev.calbero.compat.recipe.RecipeAnalysis;
import dev.calbero.compat.recipe.RecipeAnalyzer;
import dev.calbero.compat.recipe.RecipeConflict;
import dev.calbero.compat.recipe.RecipeDescriptor;
import dev.calbero.compat.rules.CompatibilityRule;
import dev.calbero.compat.rules.RuleLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LivingCompat on the started server (scans, /livingcompat, rules, smoke start), then its analyzer and rule loader. */
class LivingCompatTest {
    /**
     * The groups capture the mod, recipe and conflict counts so they can be compared with the JSON
     * report.
     */
    private static final Pattern SCAN_LOG = Pattern.compile("LivingCompat scan complete: (\\d+) mods, (\\d+) recipes, (\\d+) conflicts");
    /**
     * Expected answer for scan-like commands: the state hash is 12 hex digits and must end the
     * line, and the conflict count is 1 because of the pack.
     */
    private static final String SCANNED = "LivingCompat scan complete: \\d+ recipes, 1 conflicts, state [0-9a-f]{12}$";

    @TempDir
    Path gameDir;

    /** A person's data pack: a conflict (a, b), a self-multiplication (dup) and a two-recipe cycle (c1, c2). */
    private void writePack() throws IOException {
        // Written before the server starts, so the first scan already sees the pack.
        Path pack = gameDir.resolve("world/datapacks/mine");
        Files.createDirectories(pack.resolve("data/test/recipe"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"mine\"}}");
        // a and b take the same two items in a different order; as shapeless recipes they share
        // one input but give different outputs, the single conflict.
        recipe("a", "minecraft:stone", 1, "minecraft:dirt", "minecraft:gravel");
        recipe("b", "minecraft:cobblestone", 1, "minecraft:gravel", "minecraft:dirt");
        // One diamond gives two diamonds, the duplication risk.
        recipe("dup", "minecraft:diamond", 2, "minecraft:diamond");
        // Glass and sand turn into each other, which makes a two-item cycle.
        recipe("c1", "minecraft:glass", 1, "minecraft:sand");
        recipe("c2", "minecraft:sand", 1, "minecraft:glass");
    }

    private void recipe(String name, String output, int count, String... inputs) throws IOException {
        // Each input becomes an item object; for example dirt and gravel give
        // [{"item":"minecraft:dirt"},{"item":"minecraft:gravel"}].
        String ingredients = Stream.of(inputs).map(item -> "{\"item\":\"" + item + "\"}").collect(Collectors.joining(","));
        // Needs the recipe folder made by writePack; writing an existing name overwrites that
        // recipe.
        Files.writeString(gameDir.resolve("world/datapacks/mine/data/test/recipe/" + name + ".json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[" + ingredients + "],\"result\":{\"id\":\""
                        + output + "\",\"count\":" + count + "}}");
    }

    /**
     * Read fresh on each call, so after a reload it shows the newest report.
     */
    private JsonObject report() throws IOException {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/livingcompat/livingcompat-report.json")))
                .getAsJsonObject();
    }

    /** Sends a console command and awaits each answer (a regular expression from the line's start) in order. */
    private static void ask(HostProcess server, String command, String... answers) {
        server.send(command);
        // Each answer waits only past lines already consumed, so the answers must appear in the
        // given order, and unmatched lines in between are skipped.
        for (String answer : answers) {
            server.awaitMatch(Pattern.compile("^" + answer));
        }
    }

    @Test
    void startAndReloadScansFindThePacksProblemsAndWriteReports() throws Exception {
        writePack();
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods(), List.of(), List.of())) {
            // The first scan line after start belongs to the server-started scan, which is the
            // reason the report must give.
            Matcher started = server.awaitMatch(SCAN_LOG);
            JsonObject report = report();
            assertEquals("server-started", report.get("reason").getAsString());
            // Mod and recipe counts are checked for agreement between log and report rather than
            // against fixed values; only the conflict count is fixed at 1.
            assertEquals(Integer.parseInt(started.group(1)), report.getAsJsonArray("mods").size());
            int recipes = Integer.parseInt(started.group(2));
            JsonObject inventory = report.getAsJsonObject("recipeInventory");
            assertEquals(recipes, inventory.get("total").getAsInt());
            // All five pack recipes are counted under the test namespace.
            assertEquals(5, inventory.getAsJsonObject("bySourceMod").get("test").getAsInt());
            assertEquals("1", started.group(3));
            // The conflicting ids are listed in sorted order, a before b.
            assertEquals("[\"test:a\",\"test:b\"]", report.getAsJsonArray("conflicts").get(0).getAsJsonObject().get("recipeIds").toString());
            assertEquals("[\"test:dup\"]", report.get("directDuplicationRisks").toString());
            // The cycle is listed by its items, glass before sand.
            assertEquals("[[\"minecraft:glass\",\"minecraft:sand\"]]", report.get("dependencyCycles").toString());
            List<String> diagnostics = new ArrayList<>();
            for (JsonElement issue : report.getAsJsonArray("diagnostics")) {
                diagnostics.add(issue.getAsJsonObject().get("severity").getAsString() + " " + issue.getAsJsonObject().get("message").getAsString());
            }
            assertTrue(diagnostics.containsAll(List.of("CRITICAL Potential direct resource multiplication loop",
                    "ERROR Ambiguous executable recipe input with different outputs",
                    "WARNING Recipe conversion cycle candidate (not proof of unreachable production)")), diagnostics.toString());
            assertTrue(Files.readString(gameDir.resolve("config/livingcompat/livingcompat-report.md")).contains("- Exact input conflicts: 1\n"));

            // Adds a sixth recipe while the server runs; after the reload scan the total must grow
            // by exactly one and the reason must change.
            recipe("extra", "minecraft:stone", 4, "minecraft:sand");
            server.send("reload");
            Matcher reloaded = server.awaitMatch(SCAN_LOG);
            assertEquals(recipes + 1, Integer.parseInt(reloaded.group(2)));
            assertEquals("datapack-reload", report().get("reason").getAsString());
            assertEquals(0, server.stop());
        }
    }

    @Test
    void livingcompatSubcommandsAnswerAndNonOpsAreRefused() throws Exception {
        writePack();
        try (HostProcess server = HostProcess.server(gameDir)) {
            // Uses the real path of the game folder, quoted so separators and dots match
            // literally, and $ requires the path to end the line.
            String reportLine = "LivingCompat report: "
                    + Pattern.quote(gameDir.toRealPath().resolve("config/livingcompat/livingcompat-report.md").toString()) + "$";
            ask(server, "livingcompat status", "LivingCompat: \\d+ mods, \\d+ recipes, 1 conflicts, hash [0-9a-f]{12}, scan \\d+ ms$");
            ask(server, "livingcompat scan", SCANNED);
            ask(server, "livingcompat validate", SCANNED);
            ask(server, "livingcompat validate full", SCANNED);
            // Of these scan commands, only validate full has its report reason checked.
            assertEquals("command:validate-full", report().get("reason").getAsString());
            ask(server, "livingcompat conflicts", "LivingCompat conflicts: 1$", "conflict-[0-9a-f]{16}: test:a, test:b$");
            // The answer lists id, type, an unchecked middle field, and output with count; the
            // pipes are escaped because | means alternation in a regex.
            ask(server, "livingcompat recipe \"test:dup\"", "test:dup \\| minecraft:crafting \\| \\S+ -> minecraft:diamond x2$");
            // An unknown id gets an error line back rather than ending the command.
            ask(server, "livingcompat recipe \"test:nope\"", "\\[error\\] Unknown recipe: test:nope$");
            ask(server, "livingcompat report", reportLine);
            ask(server, "livingcompat diagnostics export", reportLine);
            ask(server, "livingcompat diagnostics errors", "LivingCompat diagnostics: 1$",
                    "ERROR [0-9a-f]{16}: Ambiguous executable recipe input with different outputs$");
            ask(server, "livingcompat diagnostics warnings", "LivingCompat diagnostics: \\d+$",
                    "WARNING [0-9a-f]{16}: Recipe conversion cycle candidate");
            ask(server, "livingcompat diagnostics critical", "LivingCompat diagnostics: 1$",
                    "CRITICAL [0-9a-f]{16}: Potential direct resource multiplication loop$");
            // Without a catalog on the class path there are no repairs and no outcomes; the
            // escaped dot and the space fix where the count ends.
            ask(server, "livingcompat fix list", "LivingCompat: 0 applied data repairs / 0 outcomes\\. ");
            ask(server, "livingcompat fix history", "LivingCompat: 0 applied data repairs / 0 outcomes\\. ");
            // Both reload routes must rebuild the analysis: after clearing, the diagnostics count
            // is 0, and the one CRITICAL issue for dup must return after the reload.
            for (String reload : List.of("livingcompat fix apply-safe", "livingcompat reload")) {
                ask(server, "livingcompat diagnostics clear", "LivingCompat in-memory diagnostics cleared");
                ask(server, "livingcompat diagnostics", "LivingCompat diagnostics: 0$");
                ask(server, reload, "Reloading datapacks and rebuilding", SCANNED);
                ask(server, "livingcompat diagnostics critical", "LivingCompat diagnostics: 1$");
            }
            // The same status query sent on behalf of bob must get the unknown-command error
            // instead of an answer.
            ask(server, "player bob run livingcompat status", "\\[to bob\\] \\[error\\] Unknown or incomplete command");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void ignoreConflictRuleHidesTheConflictAndAMalformedRuleFileIsAnError() throws Exception {
        writePack();
        try (HostProcess server = HostProcess.server(gameDir)) {
            server.send("livingcompat conflicts");
            // group(1) captures the conflict id alone so it can be written as the rule target.
            String conflict = server.awaitMatch(Pattern.compile("^(conflict-[0-9a-f]{16}): test:a, test:b$")).group(1);
            Path rules = gameDir.resolve("config/livingcompat/rules");
            // The rules folder exists by now, because the rule loader creates it when it is
            // missing; one valid rule file and one cut-off JSON file are added together.
            Files.writeString(rules.resolve("mine.json"), "[{\"action\":\"ignore_conflict\",\"target\":\"" + conflict + "\"}]");
            Files.writeString(rules.resolve("broken.json"), "{\"action\": ");
            // The next scan reads both files without a restart, and the ignored conflict brings
            // the count down to 0.
            ask(server, "livingcompat scan", "LivingCompat scan complete: \\d+ recipes, 0 conflicts");
            // The count is 2, but among the answers only the parse-failure line is required.
            ask(server, "livingcompat diagnostics errors", "LivingCompat diagnostics: 2$",
                    "ERROR [0-9a-f]{16}: Failed to parse manual compatibility rule$");
            // Only the well-formed file counts as a loaded rule.
            assertEquals(1, report().get("loadedManualRules").getAsInt());
            assertEquals(0, server.stop());
        }
    }

    @Test
    void smokeTestStartPassesTheChainedReloadChecksAndHalts() throws Exception {
        writePack();
        // The smoke mode is switched on by a JVM system property, and the catalog from
        // CompatMixinsTest gives fingerprints that match the jars in use.
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods("create_for_twinks"),
                List.of("-Dlivingcompat.smokeTest=true"), List.of(CompatMixinsTest.catalog(gameDir)))) {
            server.await("LIVINGCOMPAT TEST PASS: repaired Create sequenced assembly present in real RecipeManager");
            server.await("LIVINGCOMPAT TEST PASS: copied pack lists preserve patches and independent server evidence");
            server.await("LIVINGCOMPAT TEST PASS: reload 1 preserved recipe state");
            server.await("LIVINGCOMPAT TEST PASS: reload 2 preserved recipe state");
            server.await("LIVINGCOMPAT TEST PASS: all smoke gates completed; clean shutdown");
            // In this mode the server halts by itself after the last gate, so no stop command is
            // sent.
            assertEquals(0, server.waitForExit());
        }
    }

    // The analyzer and the rule loader, called directly.

    /** An analyzable shapeless crafting recipe; an input "a|b" is a slot taking either item, "" an empty slot. */
    private static RecipeDescriptor r(String id, String output, int count, String... inputs) {
        // Fixes the type to minecraft:crafting, with the recipe marked complete and analyzable.
        return as(id, "minecraft:crafting", false, true, output, count, inputs);
    }

    private static RecipeDescriptor as(String id, String type, boolean incomplete, boolean analyzable, String output, int count,
            String... inputs) {
        // Each input becomes one slot: "" gives an empty slot and "a|b" the list [a, b].
        List<List<String>> slots = Stream.of(inputs).map(input -> input.isEmpty() ? List.<String>of() : List.of(input.split("\\|"))).toList();
        // The inputs are sorted before joining with ;, so ("x:log", "x:ash") and ("x:ash",
        // "x:log") both give "x:ash;x:log".
        return new RecipeDescriptor(id, "t", type, "minecraft:crafting_shapeless", false, slots,
                String.join(";", Stream.of(inputs).sorted().toList()), output, count, incomplete, analyzable);
    }

    private static List<String> issues(DiagnosticManager diagnostics) {
        // Renders each issue as severity, message, the file name of the affected object and its
        // occurrence count; for a rule file path only the name, such as broken.json, remains.
        return diagnostics.snapshot().stream().map(issue -> issue.severity() + " " + issue.message() + " @ "
                + Path.of(issue.affectedObject()).getFileName() + " x" + issue.occurrenceCount()).toList();
    }

    @Test
    void conflictsNeedTwoDistinctOutputsAmongAnalyzableRecipesAndKeepTheirIdAcrossOrder() {
        // one and four share the single input log with outputs 1 and 4, the only conflict. copy1
        // and copy2 share an input but give the same output. gem and crushed share ore, but
        // crushed is not analyzable.
        List<RecipeDescriptor> recipes = List.of(
                r("t:one", "x:plank", 1, "x:log"), r("t:four", "x:plank", 4, "x:log"),
                r("t:copy1", "x:stick", 1, "x:plank|x:bamboo"), r("t:copy2", "x:stick", 1, "x:plank|x:bamboo"),
                r("t:gem", "x:gem", 1, "x:ore"), as("t:crushed", "modded:crushing", false, false, "x:dust", 2, "x:ore"));
        RecipeAnalysis analysis = RecipeAnalyzer.analyze(recipes, new DiagnosticManager());
        assertEquals(1, analysis.conflicts().size());
        RecipeConflict conflict = analysis.conflicts().getFirst();
        // Ids and outputs come sorted, which is why four comes before one.
        assertEquals(List.of("t:four", "t:one"), conflict.recipeIds());
        assertEquals(List.of("x:plank x1", "x:plank x4"), conflict.outputs());
        assertEquals("MANUAL FIX REQUIRED", conflict.status());
        // Reversing the recipe list must give an equal conflict list, conflict ids included.
        assertEquals(analysis.conflicts(), RecipeAnalyzer.analyze(recipes.reversed(), new DiagnosticManager()).conflicts());
    }

    @Test
    void polymorphResolvesOnlyGroupsThatAreAllCrafting() {
        DiagnosticManager diagnostics = new DiagnosticManager();
        // The trailing true enables the polymorph path. a1 and a2 are both crafting, so they get
        // the polymorph status and one INFO issue. c1 and c2 mix crafting with smelting, so they
        // stay a manual ERROR.
        List<RecipeConflict> conflicts = RecipeAnalyzer.analyze(List.of(
                r("t:a1", "x:a", 1, "x:in"), r("t:a2", "x:b", 1, "x:in"),
                r("t:c1", "x:c", 1, "x:ore"), as("t:c2", "minecraft:smelting", false, true, "x:d", 1, "x:ore")), diagnostics, true).conflicts();
        assertEquals(List.of("t:a1,t:a2 POLYMORPH AVAILABLE - IN-GAME CHECK REQUIRED", "t:c1,t:c2 MANUAL FIX REQUIRED"),
                conflicts.stream().map(c -> String.join(",", c.recipeIds()) + " " + c.status()).sorted().toList());
        assertEquals(1, diagnostics.count(DiagnosticIssue.Severity.INFO));
        assertEquals(1, diagnostics.count(DiagnosticIssue.Severity.ERROR));
    }

    @Test
    void multiplicationRiskNeedsEverySlotToBeTheOutputAndMoreOutThanIn() {
        DiagnosticManager diagnostics = new DiagnosticManager();
        // dup turns one gem into two. gap skips its empty slot, so one ingot gives two. even puts
        // in two nuggets and gets two back, which is not more. alt's slot also takes ore, so not
        // every slot is the output. opaque is not analyzable, so it is ignored though 9 is more
        // than 1.
        RecipeAnalysis analysis = RecipeAnalyzer.analyze(List.of(
                r("t:dup", "x:gem", 2, "x:gem"), r("t:gap", "x:ingot", 2, "x:ingot", ""),
                r("t:even", "x:nugget", 2, "x:nugget", "x:nugget"), r("t:alt", "x:dust", 2, "x:dust|x:ore"),
                as("t:opaque", "modded:press", false, false, "x:plate", 9, "x:plate")), diagnostics);
        assertEquals(List.of("t:dup", "t:gap"), analysis.directDuplicationRisks());
        assertEquals(2, diagnostics.count(DiagnosticIssue.Severity.CRITICAL));
    }

    @Test
    void cyclesAreFoundOnceEachAndOnlyThroughSingleItemSlots() {
        DiagnosticManager diagnostics = new DiagnosticManager();
        // a-b and p-q-r are cycles, each reported once with sorted items. c-d is not a cycle,
        // because c's slot takes d or e. self needs two s to make one s and is not reported.
        RecipeAnalysis analysis = RecipeAnalyzer.analyze(List.of(
                r("t:ab", "x:a", 1, "x:b"), r("t:ba", "x:b", 1, "x:a"),
                r("t:pq", "x:p", 1, "x:q"), r("t:qr", "x:q", 1, "x:r"), r("t:rp", "x:r", 1, "x:p"),
                r("t:cd", "x:c", 1, "x:d|x:e"), r("t:dc", "x:d", 1, "x:c"),
                r("t:self", "x:s", 1, "x:s", "x:s")), diagnostics);
        assertEquals(List.of(List.of("x:a", "x:b"), List.of("x:p", "x:q", "x:r")), analysis.dependencyCycles());
        assertEquals(2, diagnostics.count(DiagnosticIssue.Severity.WARNING));
    }

    @Test
    void unresolvedIngredientsAreErrorsAndOpaqueTypesOneWarningEach() {
        DiagnosticManager diagnostics = new DiagnosticManager();
        // empty_tag is marked incomplete and gives one ERROR. Opaque types get one warning per
        // type with count 1, so mill, used twice, still gives a single warning.
        RecipeAnalyzer.analyze(List.of(
                as("t:empty_tag", "minecraft:crafting", true, true, "x:a", 1, "x:b"),
                as("t:m1", "modded:mill", false, false, "x:c", 1, "x:d"), as("t:m2", "modded:mill", false, false, "x:e", 1, "x:f"),
                as("t:p1", "modded:press", false, false, "x:g", 1, "x:h")), diagnostics);
        assertEquals(List.of("ERROR Recipe contains an empty or unresolved ingredient @ t:empty_tag x1",
                "WARNING Recipe type is only partially analyzable @ modded:mill x1",
                "WARNING Recipe type is only partially analyzable @ modded:press x1"), issues(diagnostics).stream().sorted().toList());
    }

    @Test
    void stateHashIgnoresOrderAndInputListsButNotCounts() {
        List<RecipeDescriptor> recipes = List.of(r("t:a", "x:a", 1, "x:b"), r("t:c", "x:c", 1, "x:d"));
        String hash = RecipeAnalyzer.stateHash(recipes);
        // The hash must not change when the list is reversed or reduced with compact, but changing
        // one output count must change it.
        assertEquals(hash, RecipeAnalyzer.stateHash(recipes.reversed().stream().map(RecipeDescriptor::compact).toList()));
        assertNotEquals(hash, RecipeAnalyzer.stateHash(List.of(r("t:a", "x:a", 2, "x:b"), r("t:c", "x:c", 1, "x:d"))));
    }

    @Test
    void ruleFilesLoadAsObjectsOrArraysNormalizedAndOrdered(@TempDir Path rules) throws IOException {
        // The action is trimmed and lowercased, and the source field in the JSON is overridden by
        // the name of the file the rule came from.
        Files.writeString(rules.resolve("b.json"), "[{\"action\":\" IGNORE_Conflict \",\"target\":\"t:z\",\"source\":\"fake\"},"
                + "{\"action\":\"keep\",\"target\":\"t:a\",\"value\":\"v\",\"reason\":\"r\",\"version\":\"1.0\"}]");
        Files.writeString(rules.resolve("a.json"), "{\"action\":\"remove\",\"target\":\"t:m\"}");
        // Files not ending in .json are not read.
        Files.writeString(rules.resolve("notes.txt"), "not a rule");
        DiagnosticManager diagnostics = new DiagnosticManager();
        // Files load in name order, a.json before b.json, and rules keep their order within a
        // file.
        assertEquals(List.of(new CompatibilityRule("remove", "t:m", "", "", "a.json", ""),
                new CompatibilityRule("keep", "t:a", "v", "r", "b.json", "1.0"),
                new CompatibilityRule("ignore_conflict", "t:z", "", "", "b.json", "")), new RuleLoader().load(rules, diagnostics));
        assertEquals(List.of(), diagnostics.snapshot());
    }

    @Test
    void badRulesAreErrorsWhileTheGoodOnesBeforeThemStay(@TempDir Path dir) throws IOException {
        Path rules = dir.resolve("rules");
        DiagnosticManager diagnostics = new DiagnosticManager();
        // A missing folder yields an empty list and is created.
        assertEquals(List.of(), new RuleLoader().load(rules, diagnostics));
        assertTrue(Files.isDirectory(rules));
        Files.writeString(rules.resolve("broken.json"), "{ broken");
        // t:1 loads. explode and the blank target are the two invalid rules. 7 is not an object
        // and fails parsing, which also drops t:4 after it, while t:3 before it stays.
        Files.writeString(rules.resolve("mixed.json"), "[{\"action\":\"keep\",\"target\":\"t:1\"},{\"action\":\"explode\",\"target\":\"t:2\"},"
                + "{\"action\":\"keep\",\"target\":\"  \"},{\"action\":\"keep\",\"target\":\"t:3\"},7,{\"action\":\"keep\",\"target\":\"t:4\"}]");
        List<CompatibilityRule> loaded = new RuleLoader().load(rules, diagnostics);
        assertEquals(List.of("t:1", "t:3"), loaded.stream().map(CompatibilityRule::target).toList());
        assertEquals(Set.of("ERROR Failed to parse manual compatibility rule @ broken.json x1",
                "ERROR Failed to parse manual compatibility rule @ mixed.json x1",
                "ERROR Invalid manual compatibility rule @ mixed.json x2"), Set.copyOf(issues(diagnostics)));

        DiagnosticManager unlisted = new DiagnosticManager();
        // Given a file instead of a folder, the loader reports that it cannot list rules and
        // returns nothing.
        assertEquals(List.of(), new RuleLoader().load(rules.resolve("broken.json"), unlisted));
        assertEquals(List.of("ERROR Failed to enumerate manual compatibility rules @ broken.json x1"), issues(unlisted));
    }
}
