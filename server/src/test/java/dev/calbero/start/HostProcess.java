/*
 * Launches a game JVM as a child process. Its class path is built from optional leading entries,
 * every jar in the library folder, and the chosen mod jars, with both folders taken from system
 * properties. A daemon thread copies each line of the merged output into a shared list and wakes
 * any waiter. await and awaitMatch scan that list forward from a cursor, so each match consumes
 * its line and later waits see only newer lines. send writes console commands, stop asks for
 * shutdown, and close kills the process at the end of try-with-resources.
 */
package dev.calbero.start;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the stand-in server or client as the README's start command does, in a game folder of the test's. */
final class HostProcess implements AutoCloseable {
    /**
     * Read once when the class loads; if the test runner does not set these properties, Path.of
     * fails on the null value.
     */
    private static final Path LIB = Path.of(System.getProperty("start.lib"));
    private static final Path MODS = Path.of(System.getProperty("start.mods"));
    private final Process process;
    private final PrintWriter input;
    /**
     * Guarded by its own monitor: the reader thread appends and notifies while holding it, and
     * every read of the list holds it too.
     */
    private final List<String> lines = new ArrayList<>();

    private HostProcess(Path gameDir, String main, List<String> mods, List<String> jvmArgs, List<Path> classPathFirst,
            String... args) throws IOException {
        StringBuilder classPath = new StringBuilder();
        for (Path entry : classPathFirst) {
            classPath.append(entry).append(java.io.File.pathSeparator);
        }
        classPath.append(LIB.resolve("*"));
        for (String mod : mods) {
            classPath.append(java.io.File.pathSeparator).append(MODS.resolve(mod + ".jar"));
        }
        // Uses the java binary of the JVM running the tests; JVM options go before -cp and program
        // arguments after the main class.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", classPath.toString(), main));
        command.addAll(List.of(args));
        // The game folder becomes the working directory, so relative paths such as world/ and
        // config/ land in the test's temporary folder; stderr is merged so one reader sees all
        // output.
        process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        // Autoflush on println sends each command to the process at once.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine returns null once the process closes its output, which ends the thread.
                while ((line = out.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // Daemon, so a reader still blocked on a live process does not keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the server with calbero.jar and the named extra mod jars, and waits until it is running. */
    static HostProcess server(Path gameDir, String... extraMods) throws IOException {
        // Blocks up to 60 seconds for the ready line, and throws AssertionError with the log if it
        // never appears.
        HostProcess host = start(gameDir, false, mods(extraMods), List.of(), List.of());
        host.await("Done!");
        return host;
    }

    static HostProcess client(Path gameDir, String... extraMods) throws IOException {
        // Does not wait for anything; client callers wait for exit themselves.
        return start(gameDir, true, mods(extraMods), List.of(), List.of());
    }

    /** The general start: JVM options, class path entries ahead of the libraries, and program arguments. */
    static HostProcess start(Path gameDir, boolean client, List<String> mods, List<String> jvmArgs, List<Path> classPathFirst,
            String... args) throws IOException {
        String main = client ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main";
        return new HostProcess(gameDir, main, mods, jvmArgs, classPathFirst, args);
    }

    static List<String> mods(String... extraMods) {
        // calbero is always first, so every start loads it; the extra names are jar base names in
        // the mods folder.
        List<String> mods = new ArrayList<>(List.of("calbero"));
        mods.addAll(List.of(extraMods));
        return mods;
    }

    void send(String command) {
        input.println(command);
    }

    /** Waits for the next output line (after those already matched) containing the text; returns the line. */
    String await(String text) {
        // The text is quoted so regex characters in it match literally, and group() returns the
        // whole matching line.
        return awaitMatch(Pattern.compile(".*" + Pattern.quote(text) + ".*")).group();
    }

    /**
     * Index of the first line awaitMatch has not yet examined; it only grows, so one line can
     * satisfy at most one wait.
     */
    private int consumed;

    Matcher awaitMatch(Pattern pattern) {
        // Each call gets its own 60-second deadline, counted from when the wait begins.
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        synchronized (lines) {
            while (true) {
                // Lines checked without a match are consumed too, so a wait skips past output it
                // did not ask for.
                for (; consumed < lines.size(); consumed++) {
                    Matcher matcher = pattern.matcher(lines.get(consumed));
                    if (matcher.find()) {
                        // Returning skips the increment in the loop header, so the matched line is
                        // consumed here instead.
                        consumed++;
                        return matcher;
                    }
                }
                long left = deadline - System.nanoTime();
                // Gives up at the deadline, or earlier once the process has ended and no unchecked
                // line is left; the message carries the whole log.
                if (left <= 0 || (!process.isAlive() && consumed >= lines.size())) {
                    throw new AssertionError("No line matching " + pattern + " in output:\n" + String.join("\n", lines));
                }
                try {
                    // Wakes on each new line through notifyAll, and at least every 200 ms to
                    // recheck the deadline and the process. The +1 keeps the timeout above zero:
                    // with 150.5 ms left it waits 151, since wait(0) would wait without limit.
                    lines.wait(Math.min(200, left / 1_000_000L + 1));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(exception);
                }
            }
        }
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    int waitForExit() throws InterruptedException {
        // Waits up to 60 seconds; on timeout it kills the process and fails with the log so far.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Process did not end:\n" + output());
        }
        return process.exitValue();
    }

    /** Sends stop and waits for a clean exit. */
    int stop() throws InterruptedException {
        send("stop");
        return waitForExit();
    }

    @Override
    public void close() {
        // Runs on every exit from try-with-resources; it has no effect on a process that has
        // already ended, so it may follow stop.
        process.destroyForcibly();
    }
}
