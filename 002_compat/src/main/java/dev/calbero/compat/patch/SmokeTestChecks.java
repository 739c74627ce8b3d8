package dev.calbero.compat.patch;

import dev.calbero.compat.CompatibilityManager;
import dev.calbero.compat.CalbeRoCompat;
import dev.calbero.compat.report.CompatibilitySnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

/** Bounded startup canaries for generated data; failures halt cleanly. */
public final class SmokeTestChecks {
    private SmokeTestChecks() {
    }

    /**
     * Runs the fixture check, then the independent-manager check, then a chain of reloads compared
     * against the startup state hash. Only synchronous failures reach this catch, while reload
     * outcomes are handled in their own callback.
     */
    public static void start(MinecraftServer server) {
        try {
            verifyFixture(server);
            verifyIndependentManagers(server);
            reload(server, CompatibilityManager.INSTANCE.snapshot().stateHash(), 1);
        } catch (Exception failure) {
            CalbeRoCompat.LOGGER.error("LIVINGCOMPAT TEST FAIL: initial fixture checks", failure);
            server.halt(false);
        }
    }

    /**
     * Builds a second manager over the live pack list and checks three things: its reads are
     * patched, it has its own APPLIED evidence, and the live manager's results stay unchanged.
     */
    private static void verifyIndependentManagers(MinecraftServer server) throws IOException {
        if (!ModList.get().isLoaded("create_for_twinks")) {
            return;
        }
        List<GeneratedDataPack.Result> before = GeneratedDataPack.results(server.getResourceManager());
        MultiPackResourceManager temporary = new MultiPackResourceManager(
                PackType.SERVER_DATA, server.getResourceManager().listPacks().toList());
        Resource resource = temporary.getResourceOrThrow(
                ResourceLocation.parse("create_for_twinks:recipe/making_deapslate.json"));
        try (InputStream input = resource.open()) {
            String repaired = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            // The unrepaired text still contains this id, so finding it means the patch was not
            // served.
            if (repaired.contains("minecraft:unprocessed_deepslate")) {
                throw new IllegalStateException("Nested manager read unrepaired data");
            }
        }
        if (!GeneratedDataPack.results(temporary).stream()
                .anyMatch(result -> result.status().equals("APPLIED"))) {
            throw new IllegalStateException("Nested manager lost its repair evidence");
        }
        // Record equality compares every field, including the reason text.
        if (!before.equals(GeneratedDataPack.results(server.getResourceManager()))) {
            throw new IllegalStateException("Temporary manager overwrote live repair evidence");
        }
        CalbeRoCompat.LOGGER.info(
                "LIVINGCOMPAT TEST PASS: copied pack lists preserve patches and independent server evidence");
    }

    private static void verifyFixture(MinecraftServer server) {
        if (!ModList.get().isLoaded("create_for_twinks")) {
            return;
        }
        Optional<RecipeHolder<?>> recipe = server.getRecipeManager()
                .byKey(ResourceLocation.parse("create_for_twinks:making_deapslate"));
        if (recipe.isEmpty()) {
            throw new IllegalStateException("Repaired Create sequenced assembly was not loaded");
        }
        // This only requires some APPLIED result for the mod, not a specific resource.
        boolean applied = GeneratedDataPack.results(server.getResourceManager()).stream()
                .anyMatch(result -> result.mod().equals("create_for_twinks")
                        && result.status().equals("APPLIED"));
        if (!applied) {
            throw new IllegalStateException("Expected fingerprint-checked recipe patch was not consumed");
        }
        CalbeRoCompat.LOGGER.info(
                "LIVINGCOMPAT TEST PASS: repaired Create sequenced assembly present in real RecipeManager");
    }

    /**
     * Reloads with the current pack selection and checks the result on the server thread. It makes
     * passes 1 and 2 and then halts the server even on success.
     */
    private static void reload(MinecraftServer server, String expectedHash, int pass) {
        server.reloadResources(server.getPackRepository().getSelectedIds())
                .whenComplete((unused, error) -> server.execute(() -> {
                    if (error != null) {
                        CalbeRoCompat.LOGGER.error(
                                "LIVINGCOMPAT TEST FAIL: reload {}", pass, error);
                        server.halt(false);
                        return;
                    }
                    CompatibilitySnapshot snapshot;
                    try {
                        verifyFixture(server);
                        snapshot = CompatibilityManager.INSTANCE.scan(
                                server, "smoke-reload-" + pass);
                    } catch (Exception failure) {
                        CalbeRoCompat.LOGGER.error(
                                "LIVINGCOMPAT TEST FAIL: reload {}", pass, failure);
                        server.halt(false);
                        return;
                    }
                    // The hash must equal the one taken before the first reload, and any
                    // difference means reloading changed the state.
                    if (!snapshot.stateHash().equals(expectedHash)) {
                        CalbeRoCompat.LOGGER.error(
                                "LIVINGCOMPAT TEST FAIL: nondeterministic state after reload {}",
                                pass);
                        server.halt(false);
                        return;
                    }
                    CalbeRoCompat.LOGGER.info(
                            "LIVINGCOMPAT TEST PASS: reload {} preserved recipe state {}",
                            pass, expectedHash);
                    if (pass < 2) {
                        reload(server, expectedHash, pass + 1);
                    } else {
                        CalbeRoCompat.LOGGER.info(
                                "LIVINGCOMPAT TEST PASS: all smoke gates completed; clean shutdown");
                        server.halt(false);
                    }
                }));
    }
}
