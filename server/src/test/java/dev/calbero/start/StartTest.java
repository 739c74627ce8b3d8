/*
 * Launches the game as a separate host process in a temporary directory and checks its console
 * output; servers are driven by console commands and stopped, and the client runs until it exits.
 * Each test method gets a fresh gameDir, so only the two server runs in the first test share
 * files. That sharing lets the second run read the config that was edited after the first run.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void serverStartWritesConfigsAndReadsEditsBack() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            assertTrue(server.output().contains("Constructing mod calbero_compat 2.3.4"));
            assertTrue(server.output().contains("automatic vanilla conversion=true (AUTO)"));
            assertEquals(0, server.stop());
        }
        Path serverConfig = gameDir.resolve("world/serverconfig/calbero-server.toml");
        assertTrue(Files.readString(gameDir.resolve("config/livingcompat-common.toml")).contains("enableAutomaticSafeFixes = true"));
        // Only the conversion mode changes, from AUTO to DISABLED. The second run must then log
        // false (DISABLED), which shows the value is read back from this file at startup.
        Files.writeString(serverConfig, Files.readString(serverConfig)
                .replace("automaticVanillaConversion = \"AUTO\"", "automaticVanillaConversion = \"DISABLED\""));
        try (HostProcess server = HostProcess.server(gameDir)) {
            assertTrue(server.output().contains("automatic vanilla conversion=false (DISABLED)"));
            assertEquals(0, server.stop());
        }
    }

    @Test
    void summonedCitizenIsALivingVillagerWithoutProfession() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            server.send("summon calbero:citizen 0 -60 0");
            // A 36-character group of hex digits and dashes captures the new entity's UUID, which
            // is fed into the data get query below.
            Matcher summoned = server.awaitMatch(Pattern.compile("Summoned new Citizen ([0-9a-f-]{36})"));
            server.send("data get entity " + summoned.group(1));
            String data = server.await("has the following entity data");
            assertTrue(data.startsWith("dev.calbero.entity.LivingVillager"), data);
            assertTrue(data.contains("profession:\"minecraft:none\""), data);
            assertTrue(data.contains("slimpatch_forced:1b"), data);
            assertTrue(data.contains("\"minecraft:generic.movement_speed\":0.5d"), data);
            server.stop();
        }
    }

    @Test
    void clientGivesCitizensTheVillagerRenderer() throws Exception {
        try (HostProcess client = HostProcess.client(gameDir)) {
            client.await("calbero:citizen -> net.minecraft.client.renderer.entity.VillagerRenderer");
            assertEquals(0, client.waitForExit());
        }
    }
}
