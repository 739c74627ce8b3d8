/*
 * Runs the server with --runtests and only calbero loaded, waits for the announced count of 41
 * game tests, then requires the summary line, found by " passed, ", to end with 41 passed and 0
 * failed, and the exit status to be 0.
 */
package dev.calbero.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTestsTest {
    @TempDir
    Path gameDir;

    @Test
    void allCalberoGameTestsPassOnTheStandInServer() throws Exception {
        try (HostProcess server = HostProcess.start(gameDir, false, HostProcess.mods(), List.of(), List.of(), "--runtests")) {
            server.await("Running 41 game tests");
            String closing = server.await(" passed, ");
            int exit = server.waitForExit();
            assertTrue(closing.endsWith("41 passed, 0 failed"), server.output());
            assertEquals(0, exit);
        }
    }
}
