/*
 * Starts whole server or client processes through HostProcess with chosen mod jars, then checks
 * their console output for the lines each compatibility patch logs. Each test gets a fresh
 * temporary game folder, so files written by one start carry over only to later starts in the same
 * test. The data-repair test relies on this when it edits the common config between its two
 * starts. The catalog helper fills the patch catalog template with fingerprints computed from the
 * real mod jars. Tests place that folder first on the class path, and LivingCompatTest reuses it
 * for its smoke start.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LivingCompat's mixins, data repairs and the Village Roles entrypoint bridge, with the stand-in mods loaded. */
class CompatMixinsTest {
    /**
     * JUnit makes a new empty directory for each test method, and HostProcess runs the game with
     * it as the working directory.
     */
    @TempDir
    Path gameDir;

    @Test
    void everyClientMixinFixShowsWithItsModLoaded() throws Exception {
        // The client is not awaited while it runs: the assertions run only after it has exited
        // with status 0, so the whole log is there to search.
        try (HostProcess client = HostProcess.client(gameDir, "create", "creatingspace", "jei", "tfmg", "createnuclear",
                "electroenergetics", "garnished", "veil")) {
            assertEquals(0, client.waitForExit(), client.output());
            String log = client.output();
            assertTrue(log.contains("Remaining O2 overlay registered: RemainingO2Overlay{offset=12,-40, visible=true}"), log);
            // Counted rather than merely found: exactly one occurrence is required, so a second
            // logged line fails the test.
            assertEquals(1, count(log, "Kept the first equivalent Create client extension registration"), log);
            assertTrue(log.contains("Client extensions: 3 items"), log);
            assertTrue(log.contains("JEI - Fluid subtype interpreters: [fluid create:potion]"), log);
            assertTrue(log.contains("sulfur_hexafluoride_breaker=[sf6]") && log.contains("stator=[generator]"), log);
            assertTrue(log.contains("Garnished JEI categories registered exactly once"), log);
            assertTrue(log.contains("Recipe categories: [garnished:cracking, garnished:freezing, garnished:sanding]"), log);
            // Checked by absence: no plugin may have reported a caught error during registration.
            assertFalse(log.contains("Caught an error from mod plugin"), log);
            assertTrue(log.contains("Compiled 3 of 3 vanilla shaders"), log);
            assertTrue(log.contains("Loaded 5 of 5 block models"), log);
        }
    }

    @Test
    void commonMixinFixesShowOnTheDedicatedServer() throws Exception {
        // server() returns only after the ready line, so output() already holds everything logged
        // during startup, including the lines checked below.
        try (HostProcess server = HostProcess.server(gameDir, "better_lib", "create")) {
            String log = server.output();
            assertTrue(log.contains("Skipped Better Lib 1.0.111 comment-only villager example"), log);
            assertTrue(log.contains("Better Lib villager professions: {better_lib:beekeeper=minecraft:beehive, "
                    + "better_lib:miner=minecraft:blast_furnace}"), log);
            assertTrue(log.contains("create:chocolate_bucket shows minecraft:bucket"), log);
            // stop() sends the console stop command and returns the exit status, where 0 means a
            // normal shutdown.
            assertEquals(0, server.stop());
        }
    }

    @Test
    void catalogEntriesGateTheirMixinsByFingerprint() throws Exception {
        // Uses start directly so the catalog folder can go first on the class path; mods() still
        // puts calbero ahead of the four named jars.
        try (HostProcess client = HostProcess.start(gameDir, true, HostProcess.mods("create", "jei", "tfmg", "electroenergetics"),
                List.of(), List.of(catalog(gameDir)))) {
            assertEquals(0, client.waitForExit(), client.output());
            String log = client.output();
            assertTrue(log.contains("Enabled fingerprint-checked compatibility bridge TfmgPotionJeiMixin"), log);
            assertTrue(log.contains("TFMG delegates potion-fluid subtype ownership"), log);
            // One run checks both outcomes: one bridge enabled and one skipped for a fingerprint
            // mismatch. After the skip, the value for the breaker differs from the one the plain
            // client test expects.
            assertTrue(log.contains("Skipped ElectroEnergeticsJeiMixin: target class fingerprint mismatch"), log);
            assertTrue(log.contains("sulfur_hexafluoride_breaker=[alias.electroenergetics.breaker]"), log);
        }
    }

    @Test
    void dataRepairsAreServedAndListedOrReportedDisabled() throws Exception {
        // The same catalog folder and game folder serve both server starts below, so the second
        // start reads the config the first one wrote.
        Path catalog = catalog(gameDir);
        Path report = gameDir.resolve("config/livingcompat/livingcompat-report.md");
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods("create"), List.of(), List.of(catalog))) {
            // Waits for startup to finish before any console command is sent.
            server.await("Done!");
            server.send("livingcompat fix apply-safe");
            // apply-safe triggers a new scan; waiting for its completion line, anchored at the
            // line start, keeps the recipe query below from running before the scan ends.
            server.awaitMatch(Pattern.compile("^LivingCompat scan complete"));
            server.send("livingcompat recipe \"create:andesite_alloy\"");
            // With the repair applied the recipe yields 2; the second start, with automatic
            // repairs off, expects 1.
            server.await("-> create:andesite_alloy x2");
            server.send("livingcompat fix list");
            server.await("LivingCompat: 1 applied data repairs / 1 outcomes");
            assertTrue(Files.readString(report).contains("- APPLIED: create 6.0.4 / data/create/recipe/andesite_alloy.json"));
            assertEquals(0, server.stop());
        }
        // The config is the file the first start wrote into the game folder. If the exact text is
        // missing, replace leaves it unchanged and the second start keeps automatic repairs on.
        Path config = gameDir.resolve("config/livingcompat-common.toml");
        Files.writeString(config, Files.readString(config)
                .replace("enableAutomaticSafeFixes = true", "enableAutomaticSafeFixes = false"));
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods("create"), List.of(), List.of(catalog))) {
            server.await("Done!");
            server.send("livingcompat recipe \"create:andesite_alloy\"");
            server.await("-> create:andesite_alloy x1");
            server.send("livingcompat fix list");
            server.await("LivingCompat: 0 applied data repairs / 1 outcomes");
            // Outcomes count 1 in both runs: first one applied repair, then a single DISABLED
            // outcome covering every entry with *.
            server.await("DISABLED: calbero_compat / *");
            assertTrue(Files.readString(report).contains("- DISABLED: calbero_compat 2.3.4 / * - Safe data fixes disabled"));
            assertEquals(0, server.stop());
        }
    }

    @Test
    void villageRolesBridgeRefusesWithoutCatalogEntryAndConstructsTheEntryOnceWithIt() throws Exception {
        // Without the catalog on the class path the server must fail to start: the exit status is
        // nonzero and the log names the IllegalStateException.
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods("village_roles"), List.of(), List.of())) {
            assertNotEquals(0, server.waitForExit());
            assertTrue(server.output().contains("IllegalStateException: Missing Village Roles bridge metadata"), server.output());
        }
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods("village_roles"), List.of(), List.of(catalog(gameDir)))) {
            server.await("Applied fingerprint-checked Village Roles 0.2.0 NeoForge entrypoint bridge");
            server.await("Village Roles ready with roles [elder, guard, merchant, healer, builder]");
            // Counted rather than found, because the entrypoint must be set up exactly once.
            assertEquals(1, count(server.output(), "Village Roles 0.2.0 set up for mod galdalix"), server.output());
            assertEquals(0, server.stop());
        }
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the part literal, and limit -1 keeps trailing empty strings, so n
        // occurrences always give n+1 pieces; for example "xAyA" split on "A" gives [x, y, ""], a
        // count of 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * The test catalog (compat-catalog.json) as /livingcompat-patches.json in a folder to put ahead on the class
     * path, each ${mod:entry} replaced by the SHA-256 of that entry of the stand-in mod's jar.
     */
    static Path catalog(Path gameDir) throws Exception {
        String text;
        try (InputStream in = CompatMixinsTest.class.getResourceAsStream("/compat-catalog.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Matches ${mod:entry}: group 1 is a mod name of word characters, and group 2 is
        // everything up to the next closing brace, an entry path in that mod's jar. For example
        // ${demo:a/B.class} looks up a/B.class inside demo.jar.
        Matcher placeholder = Pattern.compile("\\$\\{(\\w+):([^}]+)}").matcher(text);
        StringBuilder filled = new StringBuilder();
        while (placeholder.find()) {
            // start.mods is the same property HostProcess takes its mod jars from, so the hashes
            // come from the jars the game loads.
            Path jar = Path.of(System.getProperty("start.mods"), placeholder.group(1) + ".jar");
            // The digest covers the uncompressed bytes of the one entry, not the whole jar; an
            // entry path missing from the jar makes getEntry return null and the read fail.
            try (ZipFile zip = new ZipFile(jar.toFile()); InputStream entry = zip.getInputStream(zip.getEntry(placeholder.group(2)))) {
                // appendReplacement copies the text since the previous match, then 64 lowercase
                // hex digits in place of the placeholder. Hex digits hold no $ or backslash, so
                // the replacement needs no quoting.
                placeholder.appendReplacement(filled, HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(entry.readAllBytes())));
            }
        }
        // createDirectories does nothing for an existing folder, so calling catalog twice in one
        // test, as the Village Roles test does, rewrites the same file.
        Path folder = Files.createDirectories(gameDir.resolve("test-catalog"));
        // appendTail adds the rest of the template after the last placeholder.
        Files.writeString(folder.resolve("livingcompat-patches.json"), placeholder.appendTail(filled).toString());
        return folder;
    }
}
