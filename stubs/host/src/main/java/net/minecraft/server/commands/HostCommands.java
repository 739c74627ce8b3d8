// Stand-in for Minecraft's built-in server commands (summon, data, tick, save-all, stop): what a person
// needs at the console to set up and drive a world on the stand-in host.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class HostCommands {
    private HostCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        WorldCommands.register(dispatcher);
        EntityCommands.register(dispatcher);
        // Only absolute x y z doubles are taken here, while vanilla summon also accepts relative ~
        // and local ^ positions, makes the position optional and takes an NBT argument.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .executes(HostCommands::summon))))));
        // The target must be a UUID here, unlike vanilla data get entity, which takes an entity
        // selector and an optional path and scale.
        dispatcher.register(Commands.literal("data").requires(source -> source.hasPermission(2))
                .then(Commands.literal("get").then(Commands.literal("entity")
                        .then(Commands.argument("target", UuidArgument.uuid()).executes(HostCommands::dataGetEntity)))));
        // In this stub, tick step runs the same sprint as tick sprint, whereas vanilla's step
        // advances a frozen game by that many ticks.
        dispatcher.register(Commands.literal("tick").requires(source -> source.hasPermission(3))
                .then(Commands.literal("step").then(Commands.argument("ticks", IntegerArgumentType.integer(1)).executes(HostCommands::sprint)))
                .then(Commands.literal("sprint").then(Commands.argument("ticks", IntegerArgumentType.integer(1)).executes(HostCommands::sprint))));
        dispatcher.register(Commands.literal("save-all").requires(source -> source.hasPermission(4)).executes(context -> {
            context.getSource().getServer().saveAll();
            context.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
            return 1;
        }));
        dispatcher.register(Commands.literal("stop").requires(source -> source.hasPermission(4)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            context.getSource().getServer().halt(false);
            return 1;
        }));
    }

    private static int summon(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = ResourceLocationArgument.getId(context, "entity");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null || !type.canSummon() ? null : type.create(source.getLevel());
        if (entity == null) {
            source.sendFailure(Component.literal("Unknown or unsummonable entity type: " + id));
            return 0;
        }
        entity.moveTo(DoubleArgumentType.getDouble(context, "x"), DoubleArgumentType.getDouble(context, "y"),
                DoubleArgumentType.getDouble(context, "z"), 0.0F, 0.0F);
        if (!source.getLevel().addFreshEntity(entity)) {
            source.sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString() + " " + entity.getUUID()), true);
        return 1;
    }

    private static int dataGetEntity(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Entity entity = null;
        for (var level : source.getServer().getAllLevels()) {
            entity = entity != null ? entity : level.getEntity(UuidArgument.getUuid(context, "target"));
        }
        if (entity == null) {
            source.sendFailure(Component.literal("No entity was found"));
            return 0;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())));
        entity.saveWithoutId(tag);
        // The reply names the entity's Java class, where vanilla names the entity by its display
        // name.
        String type = entity.getClass().getName();
        source.sendSuccess(() -> Component.literal(type + " has the following entity data: " + tag), false);
        return 1;
    }

    private static int sprint(CommandContext<CommandSourceStack> context) {
        int ticks = IntegerArgumentType.getInteger(context, "ticks");
        context.getSource().getServer().sprint(ticks);
        context.getSource().sendSuccess(() -> Component.literal("Running " + ticks + " ticks"), true);
        return 1;
    }
}
