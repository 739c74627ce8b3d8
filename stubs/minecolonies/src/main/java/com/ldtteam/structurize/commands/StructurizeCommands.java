// Stand-in for Structurize's commands: `structurize packs|list|show|paste` to see the blueprint packs and
// paste a blueprint into the world from the console.
package com.ldtteam.structurize.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.BlueprintPlacer;
import com.ldtteam.structurize.storage.StructurePackMeta;
import com.ldtteam.structurize.storage.StructurePacks;
import com.ldtteam.structurize.util.BlockInfo;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class StructurizeCommands {
    private StructurizeCommands() {
    }

    /**
     * structurize packs                              lists the packs (name, enabled, shipped/game dir, folder, blueprints)
     * structurize list <pack>                        lists the pack's blueprint paths
     * structurize show <pack> <path>                 size, offset, missing mods and block counts of one blueprint
     * structurize paste <pack> <x> <y> <z> <path>    pastes it with its primary offset at x y z (unrotated)
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("structurize").requires(source -> source.hasPermission(2))
                .then(Commands.literal("packs").executes(StructurizeCommands::packs))
                .then(Commands.literal("list").then(Commands.argument("pack", StringArgumentType.string())
                        .executes(StructurizeCommands::list)))
                .then(Commands.literal("show").then(Commands.argument("pack", StringArgumentType.string())
                        .then(Commands.argument("path", StringArgumentType.greedyString()).executes(StructurizeCommands::show))))
                .then(Commands.literal("paste").then(Commands.argument("pack", StringArgumentType.string())
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .then(Commands.argument("path", StringArgumentType.greedyString())
                                                        .executes(StructurizeCommands::paste))))))));
    }

    private static int packs(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        var metas = StructurePacks.getPackMetas();
        source.sendSuccess(() -> Component.literal(metas.size() + " structure pack(s); game packs in " + StructurePacks.getGamePackRoot()), false);
        for (StructurePackMeta meta : metas) {
            int count = StructurePacks.listBlueprints(meta.getName()).size();
            source.sendSuccess(() -> Component.literal("- " + meta.getName() + (meta.isDisabled() ? " [disabled]" : "")
                    + (meta.isImmutable() ? " [shipped]" : " [game dir]") + " " + count + " blueprint(s) at " + meta.getPath()), false);
        }
        return metas.size();
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        String pack = StringArgumentType.getString(context, "pack");
        if (StructurePacks.getStructurePack(pack) == null) {
            context.getSource().sendFailure(Component.literal("Unknown structure pack: " + pack));
            return 0;
        }
        var paths = StructurePacks.listBlueprints(pack);
        context.getSource().sendSuccess(() -> Component.literal(pack + ": " + paths.size() + " blueprint(s)"), false);
        paths.forEach(path -> context.getSource().sendSuccess(() -> Component.literal("- " + path), false));
        return paths.size();
    }

    private static int show(CommandContext<CommandSourceStack> context) {
        Blueprint blueprint = load(context);
        if (blueprint == null) {
            return 0;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BlockInfo info : blueprint.getBlockInfoAsList()) {
            counts.merge(String.valueOf(BuiltInRegistries.BLOCK.getKey(info.getState().getBlock())), 1, Integer::sum);
        }
        context.getSource().sendSuccess(() -> Component.literal(blueprint + " name='" + blueprint.getName()
                + "' missingMods=" + String.join(",", blueprint.getMissingMods()) + " entities=" + blueprint.getEntities().length
                + " blocks=" + counts), false);
        return 1;
    }

    private static int paste(CommandContext<CommandSourceStack> context) {
        Blueprint blueprint = load(context);
        if (blueprint == null) {
            return 0;
        }
        BlockPos anchor = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        int changed = BlueprintPlacer.place(context.getSource().getLevel(), blueprint, anchor);
        context.getSource().sendSuccess(() -> Component.literal("Pasted " + blueprint + " at " + anchor.toShortString()
                + " (corner " + blueprint.getOrigin(anchor).toShortString() + "): " + changed + " block(s) changed"), true);
        return changed;
    }

    private static Blueprint load(CommandContext<CommandSourceStack> context) {
        String pack = StringArgumentType.getString(context, "pack");
        String path = StringArgumentType.getString(context, "path").strip();
        Blueprint blueprint = StructurePacks.getBlueprint(pack, path);
        if (blueprint == null) {
            context.getSource().sendFailure(Component.literal("Cannot load blueprint " + path + " of pack " + pack + " (see the log)"));
        }
        return blueprint;
    }
}
