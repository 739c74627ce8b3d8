/*
 * Builds the /livingcompat command tree with Brigadier and maps each literal onto a small handler
 * that reads or refreshes the shared CompatibilityManager state. status, conflicts, recipe and
 * diagnostics read the last stored snapshot without rescanning. scan, validate and reload go
 * through CompatibilityManager.scan, which replaces that snapshot. Several literals share
 * handlers: validate and validate full differ from scan only in the reason string, and diagnostics
 * export is the same as report. fix list and fix history both call fixes, and fix apply-safe is a
 * datapack reload.
 */
package dev.calbero.compat.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.calbero.compat.CompatibilityManager;
import dev.calbero.compat.CalbeRoCompat;
import dev.calbero.compat.diagnostics.DiagnosticIssue;
import dev.calbero.compat.patch.GeneratedDataPack;
import dev.calbero.compat.recipe.RecipeConflict;
import dev.calbero.compat.recipe.RecipeDescriptor;
import dev.calbero.compat.report.CompatibilitySnapshot;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the `/livingcompat` command tree. */
public final class LivingCompatCommands {
    private LivingCompatCommands() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("livingcompat")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("scan").executes(context -> scan(context.getSource(), "command:scan")))
                .then(Commands.literal("reload").executes(context -> reload(context.getSource())))
                .then(Commands.literal("validate")
                        .executes(context -> scan(context.getSource(), "command:validate"))
                        .then(Commands.literal("full")
                                .executes(context -> scan(context.getSource(), "command:validate-full"))))
                .then(Commands.literal("conflicts").executes(context -> conflicts(context.getSource())))
                .then(Commands.literal("report").executes(context -> report(context.getSource())))
                .then(Commands.literal("recipe")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .executes(context -> recipe(context.getSource(),
                                        StringArgumentType.getString(context, "id")))))
                .then(Commands.literal("diagnostics")
                        .executes(context -> diagnostics(context.getSource(), null))
                        .then(Commands.literal("errors").executes(context -> diagnostics(
                                context.getSource(), DiagnosticIssue.Severity.ERROR)))
                        .then(Commands.literal("warnings").executes(context -> diagnostics(
                                context.getSource(), DiagnosticIssue.Severity.WARNING)))
                        .then(Commands.literal("critical").executes(context -> diagnostics(
                                context.getSource(), DiagnosticIssue.Severity.CRITICAL)))
                        .then(Commands.literal("clear").executes(context -> clearDiagnostics(context.getSource())))
                        .then(Commands.literal("export").executes(context -> report(context.getSource()))))
                .then(Commands.literal("fix")
                        .then(Commands.literal("list").executes(context -> fixes(context.getSource())))
                        .then(Commands.literal("apply-safe").executes(context -> reload(context.getSource())))
                        .then(Commands.literal("history").executes(context -> fixes(context.getSource())))));
    }

    /**
     * Reports the last stored snapshot without rescanning, so the counts can lag behind recipe
     * changes until a scan or reload runs.
     */
    private static int status(CommandSourceStack source) {
        CompatibilitySnapshot state = CompatibilityManager.INSTANCE.snapshot();
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "LivingCompat: %d mods, %d recipes, %d conflicts, hash %s, scan %d ms",
                state.mods().size(), state.recipes().size(), state.conflicts().size(),
                shortHash(state.stateHash()), state.scanDurationMillis())), false);
        return 1;
    }

    /**
     * Runs a full scan on the calling thread and tags it with reason, so the report shows what
     * triggered it. The true flag lets the line be broadcast to other operators and the log. The
     * result is 1 only when no visible conflicts remain; for example, 3 conflicts gives 0.
     */
    private static int scan(CommandSourceStack source, String reason) {
        CompatibilitySnapshot state = CompatibilityManager.INSTANCE.scan(source.getServer(), reason);
        source.sendSuccess(() -> Component.literal("LivingCompat scan complete: " + state.recipes().size()
                + " recipes, " + state.conflicts().size() + " conflicts, state "
                + shortHash(state.stateHash())), true);
        return state.conflicts().isEmpty() ? 1 : 0;
    }

    private static int conflicts(CommandSourceStack source) {
        CompatibilitySnapshot state = CompatibilityManager.INSTANCE.snapshot();
        source.sendSuccess(() -> Component.literal("LivingCompat conflicts: " + state.conflicts().size()), false);
        // The header gives the full count, but only the first 10 conflicts are listed. Each line
        // shows the stable id followed by every recipe id in that conflict.
        for (RecipeConflict conflict : state.conflicts().stream().limit(10).toList()) {
            source.sendSuccess(() -> Component.literal(conflict.stableId() + ": "
                    + String.join(", ", conflict.recipeIds())), false);
        }
        return state.conflicts().isEmpty() ? 1 : 0;
    }

    private static int recipe(CommandSourceStack source, String id) {
        // Exact key lookup in the last snapshot's recipe map. Nothing is normalised, so the typed
        // id must match the key character for character.
        RecipeDescriptor recipe = CompatibilityManager.INSTANCE.snapshot().recipes().get(id);
        if (recipe == null) {
            source.sendFailure(Component.literal("Unknown recipe: " + id));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(recipe.id() + " | " + recipe.type() + " | "
                + recipe.inputSignature() + " -> " + recipe.output() + " x" + recipe.outputCount()), false);
        return 1;
    }

    private static int diagnostics(CommandSourceStack source, DiagnosticIssue.Severity severity) {
        // Filtering happens before counting, so the header shows only matching issues. For
        // example, diagnostics errors with 14 errors among 30 issues prints 14 and then lists the
        // first 10.
        List<DiagnosticIssue> issues = CompatibilityManager.INSTANCE.diagnostics().snapshot().stream()
                .filter(issue -> severity == null || issue.severity() == severity).toList();
        source.sendSuccess(() -> Component.literal("LivingCompat diagnostics: " + issues.size()), false);
        issues.stream().limit(10).forEach(issue -> source.sendSuccess(() -> Component.literal(issue.severity()
                + " " + issue.fingerprint() + ": " + issue.message()), false));
        return issues.isEmpty() ? 1 : 0;
    }

    private static int clearDiagnostics(CommandSourceStack source) {
        // Only the manager's in-memory list is emptied. The stored snapshot is not rebuilt, and
        // the next scan clears and refills the list anyway.
        CompatibilityManager.INSTANCE.diagnostics().clear();
        source.sendSuccess(() -> Component.literal(
                "LivingCompat in-memory diagnostics cleared; exported reports are unchanged."), true);
        return 1;
    }

    private static int report(CommandSourceStack source) {
        // Prints a path only and exports nothing. The file reflects the last successful export or,
        // before one exists, the default location.
        source.sendSuccess(() -> Component.literal("LivingCompat report: "
                + CompatibilityManager.INSTANCE.reportPath()), false);
        return 1;
    }

    private static int fixes(CommandSourceStack source) {
        // Statuses are compared as plain strings, so only the exact value APPLIED counts as
        // applied. Every other outcome is listed, at most 8 of them.
        List<GeneratedDataPack.Result> results = GeneratedDataPack.results(source.getServer().getResourceManager());
        long applied = results.stream().filter(result -> result.status().equals("APPLIED")).count();
        source.sendSuccess(() -> Component.literal("LivingCompat: " + applied + " applied data repairs / "
                + results.size() + " outcomes. Complete source/version/status list: "
                + CompatibilityManager.INSTANCE.reportPath()), false);
        results.stream().filter(result -> !result.status().equals("APPLIED")).limit(8)
                .forEach(result -> source.sendSuccess(() -> Component.literal(result.status() + ": "
                        + result.mod() + " / " + result.resource()), false));
        return 1;
    }

    private static int reload(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal(
                "Reloading datapacks and rebuilding fingerprint-checked compatibility data..."), true);
        // Reloads the selected packs asynchronously. whenComplete may run off the server thread,
        // so server.execute moves the error message or the follow-up scan back onto it. The
        // command returns 1 at once, before the reload finishes.
        server.reloadResources(server.getPackRepository().getSelectedIds()).whenComplete((ignored, failure) ->
                server.execute(() -> {
                    if (failure != null) {
                        CalbeRoCompat.LOGGER.error("Requested compatibility data reload failed", failure);
                        source.sendFailure(Component.literal(
                                "Data reload failed. Inspect latest.log; no source JAR was changed."));
                    } else {
                        scan(source, "command:reload-complete");
                    }
                }));
        return 1;
    }

    /**
     * Shortens hashes for chat; for example, a1b2c3d4e5f6a7b8 becomes a1b2c3d4e5f6. A hash of 12
     * characters or fewer is returned unchanged.
     */
    private static String shortHash(String hash) {
        return hash.length() > 12 ? hash.substring(0, 12) : hash;
    }
}
