// Stand-in for Structurize's blueprint reading: the stand-in stores blueprints as plain text (its own format,
// described below) rather than compressed NBT, and reads them into Blueprint objects.
//
// Blueprint text format (UTF-8, one statement per line; blank lines and lines starting with '#' are ignored):
//
//   size <sx> <sy> <sz>                 required, before any block line; each 1..256
//   offset <x> <y> <z>                  primary block offset (the anchor, e.g. the hut block), inside the box;
//                                       default: the first minecolonies:blockhut* cell, else (sx/2, 0, sz/2)
//   name <text>                         display name; default: the file name without ".blueprint"
//   requires <modid> [<modid> ...]      mods the blueprint needs (reported by getMissingMods when not loaded)
//   fill <x1> <y1> <z1> <x2> <y2> <z2> <blockstate>
//                                       sets every cell of the inclusive box
//   <x> <y> <z> <blockstate> [<snbt>]   sets one cell; the optional SNBT compound is its block entity data
//   entity <snbt>                       an entity compound (kept and returned by getEntities)
//
// Coordinates are blueprint-local (0..size-1). Later lines override earlier ones; cells never set are air.
// <blockstate> is "namespace:path[property=value,...]" as read by the host's BlockStateParser.parse, e.g.
// minecraft:oak_door[facing=south,half=lower]. A block of a namespace whose mod is not loaded makes the cell air
// and adds that mod to the required mods; any other unknown block, property or value is an error.
// Example (a 5x4x5 hut):
//   size 5 4 5
//   offset 2 0 2
//   fill 0 0 0 4 0 4 minecraft:cobblestone
//   2 0 2 minecolonies:blockhutbuilder
//   2 1 0 minecraft:oak_door[facing=north,half=lower]
//   1 1 1 minecraft:chest[facing=south] {Items:[]}
package com.ldtteam.structurize.blueprints.v1;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ldtteam.structurize.util.SnbtReader;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class BlueprintTextReader {
    private static final int MAX_SIZE = 256;

    private BlueprintTextReader() {
    }

    /** Reads a blueprint file; packPath is where the file lies inside its pack (for names and messages). */
    public static Blueprint read(Path file, String packName, String packPath) throws IOException {
        return parse(Files.readString(file), packName, packPath);
    }

    /** Parses blueprint text; throws IllegalArgumentException naming the line on any error. */
    public static Blueprint parse(String text, String packName, String packPath) {
        String fileName = packPath.substring(packPath.lastIndexOf('/') + 1);
        String name = fileName.endsWith(".blueprint") ? fileName.substring(0, fileName.length() - ".blueprint".length()) : fileName;
        int sx = 0;
        int sy = 0;
        int sz = 0;
        BlockState[] cells = null;
        BlockPos offset = null;
        BlockPos firstHut = null;
        Map<BlockPos, CompoundTag> tileEntities = new HashMap<>();
        List<CompoundTag> entities = new ArrayList<>();
        Set<String> requiredMods = new LinkedHashSet<>();
        Map<String, BlockState> parsedStates = new HashMap<>();
        String[] lines = text.split("\r?\n");
        for (int number = 1; number <= lines.length; number++) {
            String line = lines[number - 1].strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            try {
                switch (words[0]) {
                    case "size" -> {
                        if (cells != null) {
                            throw new IllegalArgumentException("size given twice");
                        }
                        need(words, 4);
                        sx = number(words[1]);
                        sy = number(words[2]);
                        sz = number(words[3]);
                        if (sx < 1 || sy < 1 || sz < 1 || sx > MAX_SIZE || sy > MAX_SIZE || sz > MAX_SIZE) {
                            throw new IllegalArgumentException("size must be 1.." + MAX_SIZE + " on each axis");
                        }
                        cells = new BlockState[sx * sy * sz];
                        Arrays.fill(cells, Blocks.AIR.defaultBlockState());
                    }
                    case "offset" -> {
                        need(words, 4);
                        offset = new BlockPos(number(words[1]), number(words[2]), number(words[3]));
                    }
                    case "name" -> name = line.substring(4).strip();
                    case "requires" -> requiredMods.addAll(Arrays.asList(words).subList(1, words.length));
                    case "entity" -> entities.add(SnbtReader.parseCompound(line.substring(6).strip()));
                    case "fill" -> {
                        requireSize(cells);
                        need(words, 8);
                        int x1 = number(words[1]);
                        int y1 = number(words[2]);
                        int z1 = number(words[3]);
                        int x2 = number(words[4]);
                        int y2 = number(words[5]);
                        int z2 = number(words[6]);
                        checkInside(x1, y1, z1, sx, sy, sz);
                        checkInside(x2, y2, z2, sx, sy, sz);
                        BlockState state = state(words[7], parsedStates, requiredMods);
                        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                                    cells[(y * sz + z) * sx + x] = state;
                                    tileEntities.remove(new BlockPos(x, y, z));
                                }
                            }
                        }
                        if (firstHut == null && isHut(state)) {
                            firstHut = new BlockPos(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
                        }
                    }
                    default -> {
                        requireSize(cells);
                        need(words, 4);
                        int x = number(words[0]);
                        int y = number(words[1]);
                        int z = number(words[2]);
                        checkInside(x, y, z, sx, sy, sz);
                        BlockState state = state(words[3], parsedStates, requiredMods);
                        BlockPos pos = new BlockPos(x, y, z);
                        cells[(y * sz + z) * sx + x] = state;
                        tileEntities.remove(pos);
                        if (words.length > 4) {
                            String snbt = line.substring(line.indexOf(words[3]) + words[3].length()).strip();
                            tileEntities.put(pos, SnbtReader.parseCompound(snbt));
                        }
                        if (firstHut == null && isHut(state)) {
                            firstHut = pos;
                        }
                    }
                }
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(packName + ":" + packPath + " line " + number + ": "
                        + exception.getMessage() + " [" + line + "]", exception);
            }
        }
        requireSize(cells);
        if (offset == null) {
            offset = firstHut != null ? firstHut : new BlockPos(sx / 2, 0, sz / 2);
        }
        checkInside(offset.getX(), offset.getY(), offset.getZ(), sx, sy, sz);
        return new Blueprint(name, packName, packPath, sx, sy, sz, cells, tileEntities, entities, requiredMods, offset);
    }

    private static BlockState state(String text, Map<String, BlockState> cache, Set<String> requiredMods) {
        BlockState cached = cache.get(text);
        if (cached != null) {
            return cached;
        }
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        BlockState state;
        if (id != null && !BuiltInRegistries.BLOCK.containsKey(id) && !id.getNamespace().equals("minecraft")
                && (ModList.get() == null || !ModList.get().isLoaded(id.getNamespace()))) {
            requiredMods.add(id.getNamespace());
            state = Blocks.AIR.defaultBlockState();
        } else {
            state = BlockStateParser.parse(text);
        }
        cache.put(text, state);
        return state;
    }

    private static boolean isHut(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getNamespace().equals("minecolonies") && id.getPath().startsWith("blockhut");
    }

    private static void need(String[] words, int count) {
        if (words.length < count) {
            throw new IllegalArgumentException("expected " + (count - 1) + " values after '" + words[0] + "'");
        }
    }

    private static int number(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("not a whole number: " + word);
        }
    }

    private static void requireSize(BlockState[] cells) {
        if (cells == null) {
            throw new IllegalArgumentException("'size' must come first");
        }
    }

    private static void checkInside(int x, int y, int z, int sx, int sy, int sz) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) {
            throw new IllegalArgumentException("position " + x + " " + y + " " + z + " is outside the box " + sx + "x" + sy + "x" + sz);
        }
    }
}
