/*
 * Starts the game server through HostProcess and builds a village with console setblock commands.
 * It summons vanilla villagers or calbero:citizen entities, advances time with tick sprint, and
 * checks the German replies of the /calbero commands. run sends one command and waits for a given
 * line, returning it, so most checks pass simply because that wait succeeds; answers chains such
 * pairs in order. Some tests restart the server on the same temporary directory to check what
 * lasts across runs: a config written or edited between starts, and the saved simulation state.
 * All summons and the village sit on the flat surface at y -60 near the spawn.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Living World on the started server: worlds set up and driven with host console commands, read through /calbero. */
class LivingWorldTest {
    /** A village a person builds at the console: bell, four beds, chest, crafting table and furnace near the spawn. */
    private static final List<String> VILLAGE = List.of("setblock 2 -60 2 bell",
            "setblock 5 -60 2 red_bed[part=foot,facing=south]", "setblock 5 -60 3 red_bed[part=head,facing=south]",
            "setblock 7 -60 2 red_bed[part=foot,facing=south]", "setblock 7 -60 3 red_bed[part=head,facing=south]",
            "setblock 9 -60 2 red_bed[part=foot,facing=south]", "setblock 9 -60 3 red_bed[part=head,facing=south]",
            "setblock 11 -60 2 red_bed[part=foot,facing=south]", "setblock 11 -60 3 red_bed[part=head,facing=south]",
            "setblock 0 -60 6 chest", "setblock 1 -60 6 crafting_table", "setblock 2 -60 6 furnace");
    /**
     * Captures the x and z values of an entity's Pos list and skips y; the character class also
     * accepts exponent forms. For example Pos:[3.5d,-60.0d,9.5d] gives 3.5 and 9.5.
     */
    private static final Pattern POS = Pattern.compile("Pos:\\[(-?[0-9.E-]+)d,-?[0-9.E-]+d,(-?[0-9.E-]+)d]");

    @TempDir
    Path gameDir;

    @Test
    void vanillaVillagerNearBellAndBedsBecomesACitizenKeepingItsIdentity() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            // The villager is summoned at 3,4, among the beds and close to the bell, so it
            // qualifies for conversion.
            String villager = summon(server, "minecraft:villager", 3, 4);
            sprint(server, 100);
            // After 100 ticks the original villager UUID no longer resolves to an entity, showing
            // it was replaced.
            run(server, "data get entity " + villager, "[error] No entity was found");
            // The first eight characters of the UUID are the short id that citizen list prints in
            // brackets.
            String id = villager.substring(0, 8);
            run(server, "calbero citizen list", "[" + id + "] aktiv");
            run(server, "calbero citizen info", "Bürger: ");
            String runtime = server.await("Runtime Entity: ");
            // The runtime entity line must not show the old short id, so the citizen now lives in
            // a different entity, while its snapshot keeps the data.
            assertFalse(runtime.contains(id), runtime);
            assertTrue(runtime.contains("Snapshot ja"), runtime);
            run(server, "calbero debug", "DEBUG Bürger: lebend 1 | geladen 1 | aktuell nicht als Entity geladen 0");
            run(server, "calbero history", "SETTLEMENT_FOUNDED");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void underAnExternalControllerVillagersAreRecordedWithoutReplacementAndTradesCount() throws Exception {
        // The config is written before the first start so conversion is already off when the
        // server reads it.
        Path config = gameDir.resolve("world/serverconfig/calbero-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "[coexistence]\nautomaticVanillaConversion = \"DISABLED\"\n");
        String villager;
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            // A one-block pen keeps the villager in reach for the trade; the composter makes it a farmer.
            run(server, "fill 2 -60 8 4 -59 10 glass", "Successfully filled");
            run(server, "fill 3 -60 9 3 -59 9 air", "Successfully filled");
            run(server, "setblock 3 -60 11 composter", "Changed the block");
            villager = summon(server, "minecraft:villager", 3.5, 9.5);
            sprint(server, 100);
            String data = run(server, "data get entity " + villager, "has the following entity data");
            // Still a vanilla Villager class with no citizen id: with conversion disabled and no
            // controller, nothing is recorded and status reports zero.
            assertTrue(data.startsWith("net.minecraft.world.entity.npc.Villager ") && !data.contains("calbero_citizen_id"), data);
            run(server, "calbero status", "Living World: 0 Siedlungen, 0 lebende Bürger");
            assertEquals(0, server.stop());
        }
        // The second start on the same directory adds living_villages, whose overlay records the
        // existing villager without replacing it.
        try (HostProcess server = HostProcess.server(gameDir, "living_villages")) {
            assertTrue(server.output().contains("external-villager overlay: enabled=true"));
            sprint(server, 200);
            String data = run(server, "data get entity " + villager, "has the following entity data");
            assertTrue(data.startsWith("net.minecraft.world.entity.npc.Villager "), data);
            // The composter next to the pen has turned the villager into a farmer, which the trade
            // below relies on.
            assertTrue(data.contains("calbero_citizen_id") && data.contains("profession:\"minecraft:farmer\""), data);
            run(server, "calbero citizen list", "[" + villager.substring(0, 8) + "] aktiv");
            run(server, "give Bob minecraft:wheat 20", "Gave 20 [minecraft:wheat] to Bob");
            // The scripted player stands at 3.5, 12.5, outside the pen's south wall, within reach
            // for the trade.
            run(server, "player Bob tp 3.5 -60 12.5", "Teleported Bob");
            run(server, "player Bob trade " + villager, "Bob traded 20 minecraft:wheat for 1 minecraft:emerald");
            // Waiting for HOME_ASSIGNED in the history and then for the PLAYER_TRADE line shows
            // the trade reached the simulation's record.
            run(server, "calbero history 50", "HOME_ASSIGNED");
            server.await("PLAYER_TRADE: Physical player trade completed: 1x minecraft:emerald");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void everyCalberoSubcommandAnswersAndFailsWithoutItsPrecondition() throws Exception {
        // Error lines shared by many commands while no settlement or citizen exists.
        String noSettlement = "[error] Keine Siedlung in dieser Dimension gefunden.";
        String noCitizen = "[error] Kein registrierter Bürger in dieser Dimension gefunden.";
        try (HostProcess server = HostProcess.server(gameDir)) {
            // Run as the scripted player, calbero is rejected as unknown or incomplete, while the
            // console commands below get answers.
            run(server, "player Bob run calbero status", "[to Bob] [error] Unknown or incomplete command");
            run(server, "player Bob run calbero", "[to Bob] [error] Unknown or incomplete command");
            // First pass, before any village: each command's empty-state reply, from the help
            // lines to the zero counts of status and debug.
            answers(server, "calbero", "/calbero debug - Persistenz-, Entity- und Projektprüfung",
                    "calbero help", "/calbero phase5 status|chronicle [Siedlungs-UUID]",
                    "calbero status", "Living World: 0 Siedlungen, 0 lebende Bürger, 0 verstorben, 0 Betriebe, 0 Reiche.",
                    "calbero phase5", "Gespeichert: 0 Aussenposten | 0 Rechtsfaelle | 0 Feldzuege",
                    "calbero phase5 chronicle", "[error] Keine passende Siedlung gefunden.",
                    "calbero settlement list", "[error] Noch keine Living-World-Siedlungen registriert.",
                    "calbero settlement info", noSettlement, "calbero citizen list", noSettlement,
                    "calbero citizen info", noCitizen, "calbero citizen skills", noCitizen, "calbero citizen actions", noCitizen,
                    "calbero economy", noSettlement, "calbero history 25", noSettlement, "calbero research", noSettlement,
                    "calbero research propose", noSettlement, "calbero realm", noSettlement, "calbero election", noSettlement,
                    "calbero election start", noSettlement, "calbero forceplan", noSettlement,
                    "calbero recover", "Recovery-Pass beendet: 0 fehlende",
                    "calbero debug", "DEBUG Bürger: lebend 0 | geladen 0");
            // The village and two citizens give exactly one settlement, which the second pass
            // expects.
            village(server);
            summon(server, "calbero:citizen", 3, 4);
            summon(server, "calbero:citizen", 4, 5);
            sprint(server, 200);
            // The order matters: election start first starts and then reports a running election,
            // research propose first creates a question and then refuses a new one, and the
            // history lines show the default limit of 10 and the given 25.
            answers(server, "calbero status", "Living World: 1 Siedlungen, 2 lebende Bürger",
                    "calbero settlement list", "| Bürger 2 | Dev ", "calbero settlement info", "Bürger 2 | Immobilien ",
                    "calbero citizen list", " aktiv | Ziel ", "calbero citizen info", "Runtime Entity: ",
                    "calbero citizen skills", "Rezepte bekannt ", "calbero citizen actions", "Aktionsqueue von ",
                    "calbero economy", "Arbeitssteuer 8.0% | Umsatzsteuer 5.0%",
                    "calbero history", "(max 10):", "calbero history 25", "(max 25):", "calbero history 50", "SETTLEMENT_FOUNDED",
                    "calbero realm", " gehört keinem Reich an.",
                    "calbero election", "Keine aktive Wahl in ", "calbero election start", " gestartet.",
                    "calbero election start", " läuft bereits eine Wahl.", "calbero election", "Wahl aktiv in ",
                    "calbero research propose", "Neue Forschungsfrage für ",
                    "calbero research propose", "[error] Keine neue Forschungsfrage erzeugt", "calbero research", "| PROPOSED |",
                    "calbero forceplan", "neue Bauprojekte: ", "calbero debug", "DEBUG Bürger: lebend 2 | geladen 2",
                    "calbero recover", "Recovery-Pass beendet: ",
                    "calbero phase5 chronicle 00000000-0000-0000-0000-000000000001", "[error] Keine passende Siedlung gefunden.");
            // Without an argument the chronicle picks a settlement and prints its UUID in
            // brackets; that UUID is captured and passed back to request the same chronicle.
            server.send("calbero phase5 chronicle");
            String settlement = server.awaitMatch(Pattern.compile("Stadtchronik: .* \\[([0-9a-f-]{36})]")).group(1);
            answers(server, "calbero phase5 chronicle " + settlement, "Stadtchronik: ",
                    "calbero phase5 status", "Phase 5: Aussenposten=false | Justiz=false");
            // The realm only appears after 1000 more ticks.
            sprint(server, 1000);
            run(server, "calbero realm", "Reich: ");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void idleCitizenRoamsThroughAMoveToTicket() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            String citizen = summon(server, "calbero:citizen", 0, 0);
            // One counter serves both loops: the first stops after at most 39 sprints of 10 ticks,
            // and the second continues until the counter reaches 80, so both loops together run at
            // most 79 sprints.
            int polls = 0;
            while (queued(server) == 0 && ++polls < 40) {
                sprint(server, 10);
            }
            // Reads on in the output for the queued ticket line, which must be a MOVE_TO in the
            // idle:roam context.
            server.await("- MOVE_TO | Kontext idle:roam");
            while (queued(server) > 0 && ++polls < 80) {
                sprint(server, 10);
            }
            // pos returns x and z; since the citizen started at 0,0, their hypotenuse is how far
            // it moved.
            double[] at = pos(server, citizen);
            // The roam target lies at least 4 blocks off; arrival counts within 1.75 of its block's centre.
            assertTrue(Math.hypot(at[0], at[1]) > 1.5, at[0] + ", " + at[1]);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void servicesRunTheSettlementAndADeadMayorIsReplacedByElection() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            // A second single chest beside the village's one: each is a warehouse of its own.
            run(server, "setblock -1 -60 6 chest", "Changed the block");
            run(server, "fill 24 -60 -6 30 -59 6 gravel", "Successfully filled");
            List<String> citizens = new ArrayList<>();
            // Four citizens at x 3 to 6, z 5, among the beds.
            for (int x = 3; x < 7; x++) {
                citizens.add(summon(server, "calbero:citizen", x, 5));
            }
            // Each round prints history 50 so new events reach the output, then sprints 500 ticks;
            // the loop ends once both BLOCK_BUILT and ELECTION_FINISHED have appeared or after 24
            // rounds, at most 12000 ticks.
            int rounds = 0;
            do {
                run(server, "calbero history 50", "Letzte Ereignisse von ");
                sprint(server, 500);
            } while (!(server.output().contains("] BLOCK_BUILT: ") && server.output().contains("] ELECTION_FINISHED: "))
                    && ++rounds < 24);
            String seen = server.output();
            for (String event : List.of("HOUSEHOLD_FOUNDED", "WAREHOUSE_DISCOVERED", "ENTERPRISE_FOUNDED",
                    "EMPLOYMENT_CONTRACT_SIGNED", "RESOURCE_GATHERED", "HAUL_COMPLETED", "PLANNING_STARTED",
                    "CITY_PLAN_CREATED", "CONSTRUCTION_STARTED", "HAUL_PICKUP", "BLOCK_BUILT", "PATROL_COMPLETED",
                    "SOCIAL_INTERACTION", "VOTE_CAST", "ELECTION_FINISHED", "REALM_FOUNDED", "TERRITORY_CLAIMED")) {
                // The "] EVENT: " form matches the history line format, so plain mentions of an
                // event name elsewhere in the output do not count.
                assertTrue(seen.contains("] " + event + ": "), event);
            }
            // Both single chests, at x -1 and x 0, must each have been found as a warehouse.
            for (int x = -1; x <= 0; x++) {
                assertTrue(seen.contains("WAREHOUSE_DISCOVERED: WAREHOUSE property discovered at BlockPos{x=" + x + ", y=-60, z=6}"), seen);
            }
            run(server, "calbero realm", "Reich: ");
            String mayor = mayor(server);
            assertNotEquals("keiner", mayor);
            server.send("calbero citizen list");
            // The header gives the number of list lines, and exactly that many lines are read,
            // each yielding the name and the short id.
            int listed = Integer.parseInt(server.awaitMatch(Pattern.compile("Bürger von .* \\((\\d+)\\):")).group(1));
            List<String> mayors = new ArrayList<>();
            for (int i = 0; i < listed; i++) {
                Matcher line = server.awaitMatch(Pattern.compile("^- (.+) \\[([0-9a-f]{8})] "));
                if (line.group(1).equals(mayor)) {
                    mayors.add(line.group(2)); // names can repeat; every citizen of that name is killed
                }
            }
            for (String citizen : citizens) {
                // Only summoned citizens whose short id belongs to a citizen with the mayor's name
                // are killed.
                if (mayors.contains(citizen.substring(0, 8))) {
                    run(server, "kill " + citizen, "Killed Citizen");
                }
            }
            assertEquals("keiner", mayor(server));
            // With one such citizen killed, the expected text is "3 lebende Bürger, 1 verstorben".
            run(server, "calbero status", (4 - mayors.size()) + " lebende Bürger, " + mayors.size() + " verstorben");
            run(server, "calbero history", "CITIZEN_DIED: " + mayor + " died");
            sprint(server, 100);
            // 100 ticks after the death a new election must already be running.
            run(server, "calbero election", "Wahl aktiv in ");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void stockedVillagePaysWagesAndBusinessTaxAndBakesFromItsWheat() throws Exception {
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            // A barrel at 4,-60,6, which is stocked with emeralds below like the two chests.
            run(server, "setblock 4 -60 6 barrel", "Changed the block");
            // A second stocked chest: a guard that patrols without pause never remits for the store it works at.
            run(server, "setblock -2 -60 6 chest", "Changed the block");
            // Each reply confirms a stocked slot: 64 emeralds in each of the chests at x -2 and 0
            // and in the barrel at x 4, plus 64 wheat in the chest at x 0.
            answers(server, "item replace block -2 -60 6 container.0 with emerald 64", "Replaced a slot at -2, -60, 6 with 64",
                    "item replace block 0 -60 6 container.0 with emerald 64", "Replaced a slot at 0, -60, 6 with 64",
                    "item replace block 0 -60 6 container.1 with wheat 64", "Replaced a slot at 0, -60, 6 with 64",
                    "item replace block 4 -60 6 container.0 with emerald 64", "Replaced a slot at 4, -60, 6 with 64");
            for (int x = 3; x < 6; x++) {
                summon(server, "calbero:citizen", x, 4);
            }
            // Sprint first, then print history 50, up to 120 rounds of 500 ticks, until both a
            // wage and a business tax line have appeared.
            int rounds = 0;
            do {
                sprint(server, 500);
                run(server, "calbero history 50", "Letzte Ereignisse von ");
            } while (!(server.output().contains("] WAGE_PAID: ") && server.output().contains("] BUSINESS_TAX_PAID: "))
                    && ++rounds < 120);
            String seen = server.output();
            // The [1-9]\d* parts require a non-zero amount, so a wage or tax of zero does not
            // pass.
            for (String event : List.of("HAUL_PICKUP: .* withdrew \\d+x minecraft:wheat", "PRODUCTION_COMPLETED: .* produced \\d+x minecraft:bread",
                    "WAGE_PAID: .* collected [1-9]\\d* emerald wage items", "BUSINESS_TAX_PAID: .* delivered [1-9]\\d* emeralds")) {
                assertTrue(Pattern.compile("] " + event).matcher(seen).find(), event);
            }
            server.send("calbero economy");
            // The economy report must show income above zero emeralds.
            assertTrue(Integer.parseInt(server.awaitMatch(Pattern.compile("Einnahmen (\\d+) Emeralds")).group(1)) > 0);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void witnessedHitOpensOneLegalCaseOnlyUnderAdvancedJustice() throws Exception {
        String victim;
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            victim = summon(server, "calbero:citizen", 1, 1);
            summon(server, "calbero:citizen", 3, 3);
            sprint(server, 5);
            hit(server, victim);
            // On a new world the server's default leaves advancedJustice off, so the witnessed hit
            // opens no case.
            run(server, "calbero phase5", "Gespeichert: 0 Aussenposten | 0 Rechtsfaelle");
            assertEquals(0, server.stop());
        }
        Path config = gameDir.resolve("world/serverconfig/calbero-server.toml");
        // The config file written by the first run is edited between runs, so the second start
        // reads advancedJustice = true.
        Files.writeString(config, Files.readString(config).replace("advancedJustice = false", "advancedJustice = true"));
        try (HostProcess server = HostProcess.server(gameDir)) {
            // The victim's position is read from the restarted world, since it may have moved
            // during the first run.
            double[] at = pos(server, victim);
            summon(server, "calbero:citizen", at[0] + 2, at[1]); // a witness next to the victim, wherever it roamed
            sprint(server, 5);
            hit(server, victim);
            // One witnessed hit with the flag on opens exactly one case.
            run(server, "calbero phase5", "Gespeichert: 0 Aussenposten | 1 Rechtsfaelle");
            sprint(server, 20); // past the victim's invulnerability after a hit
            // A second hit on the same victim leaves the case count at one, as the check below
            // shows.
            hit(server, victim);
            // Nobody stands within 16 blocks of this one.
            String alone = summon(server, "calbero:citizen", 40, 40);
            sprint(server, 5);
            hit(server, alone);
            // Four citizens: the victim, its first-run neighbour, the witness and the one at
            // 40,40.
            run(server, "calbero settlement info", "Bürger 4 | ");
            run(server, "calbero phase5", "Gespeichert: 0 Aussenposten | 1 Rechtsfaelle");
            run(server, "calbero history", "CRIME_REPORTED: A witnessed assault case was reported.");
            // The warning to the player appears exactly once in the whole output, for the first
            // witnessed hit only; the -1 split limit makes parts minus one count every occurrence.
            assertEquals(1, server.output().split("\\[to Bob] Dein Angriff wurde von einem Einwohner beobachtet", -1).length - 1);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void savedSimulationComesBackAfterRestart() throws Exception {
        List<String> status = new ArrayList<>();
        try (HostProcess server = HostProcess.server(gameDir)) {
            village(server);
            // Three citizens, one of which is killed after 1500 ticks, so the saved state has both
            // living and dead citizens.
            String dying = summon(server, "calbero:citizen", 3, 4);
            summon(server, "calbero:citizen", 4, 5);
            summon(server, "calbero:citizen", 5, 5);
            sprint(server, 1500);
            run(server, "kill " + dying, "Killed Citizen");
            // Killing one of three gives the counts of 2 living and 1 dead.
            status.add(run(server, "calbero status", "Living World: 1 Siedlungen, 2 lebende Bürger, 1 verstorben"));
            status.add(server.await("Aktiv: "));
            assertEquals(0, server.stop());
        }
        try (HostProcess server = HostProcess.server(gameDir)) {
            // The world goes on ticking around each status, so only the history may have grown meanwhile.
            assertEquals(status.get(0), run(server, "calbero status", "Living World: "));
            String active = server.await("Aktiv: ");
            // Removing "<number> History" from both lines, for example "12 History-Einträge"
            // becomes "-Einträge", compares everything else exactly.
            assertEquals(status.get(1).replaceAll("\\d+ History", ""), active.replaceAll("\\d+ History", ""));
            // The history count may stay the same or grow across the restart, but never shrink.
            assertTrue(historyCount(active) >= historyCount(status.get(1)), active);
            run(server, "calbero debug", "DEBUG Bürger: lebend 2 | geladen 2 | aktuell nicht als Entity geladen 0");
            assertEquals(0, server.stop());
        }
    }

    private static String run(HostProcess server, String command, String expected) {
        server.send(command);
        // Returns the awaited line, so callers can compare or parse what the command printed.
        return server.await(expected);
    }

    /** Runs each command (even entries) and waits for its expected line (odd entries). */
    private static void answers(HostProcess server, String... commandsAndLines) {
        // Steps by two; an odd number of entries would fail with an out-of-bounds index on the
        // last command.
        for (int i = 0; i < commandsAndLines.length; i += 2) {
            run(server, commandsAndLines[i], commandsAndLines[i + 1]);
        }
    }

    private static void sprint(HostProcess server, int ticks) {
        // Blocks until the sprint reports completion, so later commands see the world after all
        // ticks.
        run(server, "tick sprint " + ticks, "Sprint completed");
    }

    private static void village(HostProcess server) {
        for (String block : VILLAGE) {
            // Each setblock must report a change; a block already in place would print a different
            // line and stall the wait.
            run(server, block, "Changed the block at");
        }
    }

    private static String summon(HostProcess server, String type, double x, double z) {
        // Doubles are printed with a decimal point, so x 3 and z 4 become "summon <type> 3.0 -60
        // 4.0".
        server.send("summon " + type + " " + x + " -60 " + z);
        return server.awaitMatch(Pattern.compile("Summoned new \\S+ ([0-9a-f-]{36})")).group(1);
    }

    private static double[] pos(HostProcess server, String entity) {
        // Uses the POS pattern on the entity data reply and returns x and z in that order.
        server.send("data get entity " + entity);
        Matcher pos = server.awaitMatch(POS);
        return new double[] {Double.parseDouble(pos.group(1)), Double.parseDouble(pos.group(2))};
    }

    /** The number of tickets in the nearest citizen's queue. */
    private static int queued(HostProcess server) {
        server.send("calbero citizen actions");
        // Parses the ticket count from the queue header, whose parentheses hold the count.
        return Integer.parseInt(server.awaitMatch(Pattern.compile("Aktionsqueue von .* \\((\\d+)\\):")).group(1));
    }

    private static int historyCount(String activeLine) {
        // The active status line holds a count such as "12 History-Einträge"; a line without one
        // fails the assert instead of returning a count.
        Matcher count = Pattern.compile("(\\d+) History-Einträge").matcher(activeLine);
        assertTrue(count.find(), activeLine);
        return Integer.parseInt(count.group(1));
    }

    private static String mayor(HostProcess server) {
        server.send("calbero settlement info");
        // Returns the mayor's name from settlement info; the tests treat "keiner" as no mayor.
        return server.awaitMatch(Pattern.compile("Bürgermeister: (.+) \\| nächste Wahl")).group(1);
    }

    /** Bob steps onto the citizen's spot and hits it once, hurting it. */
    private static void hit(HostProcess server, String citizen) {
        // Uses the citizen's current x and z so the player is within reach wherever it moved.
        double[] at = pos(server, citizen);
        run(server, "player Bob tp " + at[0] + " -60 " + at[1], "Teleported Bob");
        server.send("player Bob attack " + citizen);
        Matcher health = server.awaitMatch(Pattern.compile("Bob attacked Citizen: health ([0-9.]+) -> ([0-9.]+)"));
        // The health after the hit must be lower than before, so a blocked or absorbed hit fails
        // here.
        assertTrue(Double.parseDouble(health.group(2)) < Double.parseDouble(health.group(1)), health.group());
    }
}
