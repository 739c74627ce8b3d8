// Stand-in for Minecraft's setblock, fill, forceload and item (replace block ... container.<slot>) commands: what a
// person needs at the console to shape and stock the stand-in host's world. Coordinates are whole numbers or ~ / ~N (relative to the source's position);
// blocks are written as for BlockStateParser ("minecraft:oak_stairs[facing=east]", namespace optional).
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldCommands {
    /** Most blocks one fill may change (vanilla's default modification limit). */
    public static final int MAX_FILL_VOLUME = 32768;
    /** Most chunks one forceload add may mark. */
    public static final int MAX_FORCED_CHUNKS = 256;

    private WorldCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // setblock and fill take no trailing mode here (vanilla's destroy, keep or replace, and
        // for fill also hollow and outline), so the rest of the line is read as the block state.
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(2))
                .then(xyz("", Commands.argument("block", StringArgumentType.greedyString()).executes(WorldCommands::setBlock))));
        dispatcher.register(Commands.literal("fill").requires(source -> source.hasPermission(2))
                .then(xyz("from", xyz("to", Commands.argument("block", StringArgumentType.greedyString()).executes(WorldCommands::fill)))));
        dispatcher.register(Commands.literal("forceload").requires(source -> source.hasPermission(2))
                .then(Commands.literal("add")
                        .then(xz("from", context -> forceAdd(context, "from"), xz("to", context -> forceAdd(context, "to"), null))))
                .then(Commands.literal("remove")
                        .then(Commands.literal("all").executes(WorldCommands::forceRemoveAll))
                        .then(xz("from", WorldCommands::forceRemove, null)))
                .then(Commands.literal("query")
                        .executes(WorldCommands::forceQueryAll)
                        .then(xz("from", WorldCommands::forceQuery, null))));
        dispatcher.register(Commands.literal("item").requires(source -> source.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("block").then(xyz("",
                        Commands.argument("slot", StringArgumentType.word()).then(Commands.literal("with")
                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                        .executes(context -> replaceItem(context, 1))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                                                .executes(context -> replaceItem(context, IntegerArgumentType.getInteger(context, "count")))))))))));
    }

    /** x, y, z arguments (names prefix + "x" ...), ending in next. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coordinate> xyz(String prefix,
            ArgumentBuilder<CommandSourceStack, ?> next) {
        return Commands.argument(prefix + "x", new CoordinateArgument())
                .then(Commands.argument(prefix + "y", new CoordinateArgument())
                        .then(Commands.argument(prefix + "z", new CoordinateArgument()).then(next)));
    }

    /** x, z arguments (names prefix + "x", prefix + "z"); the z node runs command and may lead on to next. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coordinate> xz(String prefix, Command<CommandSourceStack> command,
            ArgumentBuilder<CommandSourceStack, ?> next) {
        RequiredArgumentBuilder<CommandSourceStack, Coordinate> z = Commands.argument(prefix + "z", new CoordinateArgument());
        z.executes(command);
        if (next != null) {
            z.then(next);
        }
        return Commands.argument(prefix + "x", new CoordinateArgument()).then(z);
    }

    private static BlockPos blockPos(CommandContext<CommandSourceStack> context, String prefix) {
        var origin = context.getSource().getPosition();
        return new BlockPos(coordinate(context, prefix + "x").resolve(origin.x),
                coordinate(context, prefix + "y").resolve(origin.y), coordinate(context, prefix + "z").resolve(origin.z));
    }

    private static Coordinate coordinate(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinate.class);
    }

    private static BlockState blockState(CommandContext<CommandSourceStack> context) {
        String text = StringArgumentType.getString(context, "block").trim();
        try {
            return BlockStateParser.parse(text);
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return null;
        }
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BlockPos pos = blockPos(context, "");
        BlockState state = blockState(context);
        if (state == null) {
            return 0;
        }
        ServerLevel level = source.getLevel();
        if (!level.isInWorldBounds(pos)) {
            source.sendFailure(Component.literal("That position is out of this world!"));
            return 0;
        }
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static int fill(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        BlockPos from = blockPos(context, "from");
        BlockPos to = blockPos(context, "to");
        BlockState state = blockState(context);
        if (state == null) {
            return 0;
        }
        ServerLevel level = source.getLevel();
        int minX = Math.min(from.getX(), to.getX());
        int minY = Math.min(from.getY(), to.getY());
        int minZ = Math.min(from.getZ(), to.getZ());
        int maxX = Math.max(from.getX(), to.getX());
        int maxY = Math.max(from.getY(), to.getY());
        int maxZ = Math.max(from.getZ(), to.getZ());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        // The limit is a fixed constant here, while vanilla reads it from the
        // commandModificationBlockLimit game rule.
        if (volume > MAX_FILL_VOLUME) {
            source.sendFailure(Component.literal("Too many blocks in the specified area (maximum " + MAX_FILL_VOLUME + ", specified " + volume + ")"));
            return 0;
        }
        if (!level.isInWorldBounds(new BlockPos(minX, minY, minZ)) || !level.isInWorldBounds(new BlockPos(maxX, maxY, maxZ))) {
            source.sendFailure(Component.literal("That position is out of this world!"));
            return 0;
        }
        int changed = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    if (level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL)) {
                        changed++;
                    }
                }
            }
        }
        if (changed == 0) {
            source.sendFailure(Component.literal("No blocks were filled"));
            return 0;
        }
        int count = changed;
        source.sendSuccess(() -> Component.literal("Successfully filled " + count + " block(s)"), true);
        return count;
    }

    /** Puts count of the item into the container.N slot of the container block entity at x y z. */
    private static int replaceItem(CommandContext<CommandSourceStack> context, int count) {
        CommandSourceStack source = context.getSource();
        BlockPos pos = blockPos(context, "");
        String where = pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        if (!(source.getLevel().getBlockEntity(pos) instanceof Container container)) {
            source.sendFailure(Component.literal("Target position " + where + " is not a container"));
            return 0;
        }
        String slotName = StringArgumentType.getString(context, "slot");
        int slot = slotName.matches("container\\.\\d{1,9}") ? Integer.parseInt(slotName.substring("container.".length())) : -1;
        if (slot < 0 || slot >= container.getContainerSize()) {
            source.sendFailure(Component.literal("The target does not have slot " + slotName));
            return 0;
        }
        // Only a plain id is read here, while vanilla's item argument also accepts component data
        // in brackets after the id.
        ResourceLocation id = ResourceLocationArgument.getId(context, "item");
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        container.setItem(slot, stack);
        source.sendSuccess(() -> Component.literal("Replaced a slot at " + where + " with " + stack.getCount() + " [" + id + "]"), true);
        return 1;
    }

    private static ChunkPos chunk(CommandContext<CommandSourceStack> context, String prefix) {
        var origin = context.getSource().getPosition();
        return new ChunkPos(coordinate(context, prefix + "x").resolve(origin.x) >> 4, coordinate(context, prefix + "z").resolve(origin.z) >> 4);
    }

    private static String dimension(CommandSourceStack source) {
        return source.getLevel().dimension().location().toString();
    }

    private static int forceAdd(CommandContext<CommandSourceStack> context, String last) {
        CommandSourceStack source = context.getSource();
        ChunkPos first = chunk(context, "from");
        ChunkPos second = chunk(context, last);
        int minX = Math.min(first.x, second.x);
        int minZ = Math.min(first.z, second.z);
        int maxX = Math.max(first.x, second.x);
        int maxZ = Math.max(first.z, second.z);
        long count = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (count > MAX_FORCED_CHUNKS) {
            source.sendFailure(Component.literal("Too many chunks in the specified area (maximum " + MAX_FORCED_CHUNKS + ", specified " + count + ")"));
            return 0;
        }
        int marked = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (source.getLevel().setChunkForced(x, z, true)) {
                    marked++;
                }
            }
        }
        if (marked == 0) {
            source.sendFailure(Component.literal("No chunks were marked for force loading"));
            return 0;
        }
        String text = count == 1
                ? "Marked chunk " + first + " in " + dimension(source) + " to be force loaded"
                : "Marked " + marked + " chunks in " + dimension(source) + " from " + new ChunkPos(minX, minZ) + " to "
                        + new ChunkPos(maxX, maxZ) + " to be force loaded";
        source.sendSuccess(() -> Component.literal(text), true);
        return marked;
    }

    private static int forceRemove(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ChunkPos pos = chunk(context, "from");
        if (!source.getLevel().setChunkForced(pos.x, pos.z, false)) {
            source.sendFailure(Component.literal("No chunks were removed from force loading"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Unmarked chunk " + pos + " in " + dimension(source) + " for force loading"), true);
        return 1;
    }

    private static int forceRemoveAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        List<Long> forced = new ArrayList<>(level.getForcedChunks());
        for (long key : forced) {
            level.setChunkForced(ChunkPos.getX(key), ChunkPos.getZ(key), false);
        }
        source.sendSuccess(() -> Component.literal("Unmarked all force loaded chunks in " + dimension(source)), true);
        return forced.size();
    }

    private static int forceQuery(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ChunkPos pos = chunk(context, "from");
        boolean forced = source.getLevel().getForcedChunks().contains(pos.toLong());
        if (!forced) {
            source.sendFailure(Component.literal("Chunk at " + pos + " in " + dimension(source) + " is not marked for force loading"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Chunk at " + pos + " in " + dimension(source) + " is marked for force loading"), false);
        return 1;
    }

    private static int forceQueryAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<String> list = new ArrayList<>();
        for (long key : source.getLevel().getForcedChunks()) {
            list.add(new ChunkPos(key).toString());
        }
        if (list.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No force loaded chunks were found in " + dimension(source)), false);
        } else {
            String text = list.size() + " force loaded chunk" + (list.size() == 1 ? " was" : "s were") + " found in "
                    + dimension(source) + " at: " + String.join(", ", list);
            source.sendSuccess(() -> Component.literal(text), false);
        }
        return list.size();
    }

    /** A coordinate as typed: a whole number, or ~ / ~N relative to the source. */
    public record Coordinate(boolean relative, int value) {
        int resolve(double origin) {
            return relative ? (int) Math.floor(origin) + value : value;
        }
    }

    /**
     * Unlike vanilla's block position argument, this argument does not accept local ^ coordinates.
     */
    private static final class CoordinateArgument implements ArgumentType<Coordinate> {
        private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(
                new LiteralMessage("Expected a whole number or ~ coordinate"));

        @Override
        public Coordinate parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
            }
            int end = reader.getCursor();
            while (end < reader.getString().length() && reader.getString().charAt(end) != ' ') {
                end++;
            }
            String digits = reader.getString().substring(reader.getCursor(), end);
            try {
                int value = digits.isEmpty() && relative ? 0 : Integer.parseInt(digits);
                reader.setCursor(end);
                return new Coordinate(relative, value);
            } catch (NumberFormatException exception) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
        }
    }
}
