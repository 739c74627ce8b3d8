// Stand-in for Minecraft's MinecraftServer: the dedicated server's levels, commands and lifecycle, ticked at
// 20 ticks a second on its own thread, with console commands run between ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.EntityCommands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final long TICK_NANOS = 50_000_000L;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandSource console = message -> System.out.println(message.getString());
    private Commands commands;
    private int tickCount;
    private int sprintTicks;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private Thread serverThread;
    private final PlayerList playerList = new PlayerList(this);
    private final long[] tickTimesNanos = new long[100];
    private long aggregatedTickTimesNanos;
    private PackRepository packRepository;
    private volatile ReloadableServerResources resources;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath();
    }

    /** Starts the server thread; returns at once. */
    public void start() {
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    public void waitForStop() throws InterruptedException {
        serverThread.join();
    }

    private void runServer() {
        try {
            packRepository = ServerPacksSource.createPackRepository(worldDir.resolve("datapacks"));
            packRepository.reload();
            packRepository.setSelected(packRepository.getAvailableIds());
            resources = ReloadableServerResources.loadResources(packRepository.openAllSelected(), registryAccess(), Runnable::run).join();
            resources.updateRegistryTags();
            commands = new Commands(Commands.CommandSelection.DEDICATED);
            ModLoader.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
                levels.put(key, new ServerLevel(this, key));
            }
            LOGGER.info("Done! World {} is running; type commands on standard input", worldDir.getFileName());
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
            long nextTick = System.nanoTime();
            while (running) {
                tickServer();
                if (sprintTicks > 0) {
                    if (--sprintTicks == 0) {
                        console.sendSystemMessage(Component.literal("Sprint completed at tick " + tickCount));
                    }
                    nextTick = System.nanoTime();
                    continue;
                }
                nextTick += TICK_NANOS;
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else {
                    nextTick = System.nanoTime();
                }
            }
        } catch (Throwable throwable) {
            LOGGER.error("Encountered an unexpected exception", throwable);
        } finally {
            stopServer();
        }
    }

    public void tickServer() {
        long tickStart = System.nanoTime();
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        GameTestRunner.tick(this);
        long spent = System.nanoTime() - tickStart;
        int slot = tickCount % tickTimesNanos.length;
        aggregatedTickTimesNanos += spent - tickTimesNanos[slot];
        tickTimesNanos[slot] = spent;
    }

    /** Mean duration of the last 100 ticks (fewer right after start). */
    public long getAverageTickTimeNanos() {
        return aggregatedTickTimesNanos / Math.min(tickTimesNanos.length, Math.max(tickCount, 1));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public CloseableResourceManager getResourceManager() {
        return resources.resourceManager();
    }

    public RecipeManager getRecipeManager() {
        return resources.getRecipeManager();
    }

    /**
     * Reloads the data packs with that selection: packs are opened on the server thread, read on a worker
     * thread, then installed on the server thread (new RecipeManager and tags), after which
     * OnDatapackSyncEvent(playerList, null) is posted and the future completes. On failure the old data stays.
     */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        List<String> ids = List.copyOf(selectedIds);
        return CompletableFuture.supplyAsync(() -> ids.stream().map(packRepository::getPack).filter(Objects::nonNull)
                        .map(Pack::open).toList(), this::execute)
                .thenCompose(packs -> ReloadableServerResources.loadResources(packs, registryAccess(), ForkJoinPool.commonPool()))
                .thenAcceptAsync(loaded -> {
                    ReloadableServerResources old = resources;
                    resources = loaded;
                    packRepository.setSelected(ids);
                    loaded.updateRegistryTags();
                    old.close();
                    NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
                }, this::execute);
    }

    private void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
        ModLoader.unloadConfigs(ModConfig.Type.SERVER);
        if (resources != null) {
            resources.close();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        LOGGER.info("Server stopped");
    }

    public void saveAll() {
        LOGGER.info("Saving the game");
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        EntityCommands.savePlayers(this);
    }

    /**
     * The three flags are ignored and the result is always true, while Minecraft uses the flags to
     * control logging, flushing and forced saving.
     */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        saveAll();
        return true;
    }

    public RegistryAccess.Frozen registryAccess() {
        return RegistryAccess.builtIn();
    }

    /** Queues a task for the server thread (run at the start of the next tick). */
    public void execute(Runnable task) {
        // The task is always queued, even when called on the server thread. Minecraft's server
        // runs a task at once when execute is called from its own thread.
        tasks.add(task);
    }

    /** Runs ticks without waiting until the given number has passed. */
    public void sprint(int ticks) {
        sprintTicks += ticks;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath() {
        return worldDir;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console's source: operator level 4, on the overworld's surface at the origin. */
    public CommandSourceStack createCommandSourceStack() {
        // The position is fixed at a point near the origin, while Minecraft places the console's
        // source at the overworld's spawn point.
        return new CommandSourceStack(console, new Vec3(0.5, -60.0, 0.5), overworld(), 4, "Server", this, null);
    }
}
