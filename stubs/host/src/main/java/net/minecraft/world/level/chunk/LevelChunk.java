// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level. Blocks are the generator's layers until a
// 16x16x16 section is first written; from then the section keeps all its 4096 states. Saved as NBT with a
// palette of state strings ("ns:path[k=v,...]") and packed indices per written section, plus its block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks are kept in plain per-section arrays over a generated base. Minecraft's chunk keeps
 * LevelChunkSection objects with paletted storage, light and ticking data, and this stub models
 * none of these.
 */
public class LevelChunk extends ChunkAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger("LevelChunk");
    private final Level level;
    private final FlatLevelSource generator;
    /** Per section (lowest first): null = the generator's layers, else 4096 states indexed y<<8 | z<<4 | x. */
    private final BlockState[][] sections;

    public LevelChunk(Level level, ChunkPos pos, FlatLevelSource generator) {
        super(pos, level);
        this.level = level;
        this.generator = generator;
        this.sections = new BlockState[level.getSectionsCount()][];
    }

    public Level getLevel() {
        return level;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState[] section = sections[getSectionIndex(y)];
        return section == null ? generator.getBlockState(y) : section[index(pos.getX(), y, pos.getZ())];
    }

    /**
     * This only stores the state and updates heightmaps. Unlike Minecraft's version, it does not
     * call the old and new blocks' removal and placement hooks, create or drop block entities, or
     * update light.
     */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        int sectionIndex = getSectionIndex(y);
        BlockState[] section = sections[sectionIndex];
        if (section == null) {
            if (generator.getBlockState(y) == state) {
                return null;
            }
            section = sections[sectionIndex] = generatedSection(sectionIndex);
        }
        int i = index(pos.getX(), y, pos.getZ());
        BlockState previous = section[i];
        if (previous == state) {
            return null;
        }
        section[i] = state;
        updateHeightmaps(pos, state);
        unsaved = true;
        return previous;
    }

    private BlockState[] generatedSection(int sectionIndex) {
        BlockState[] section = new BlockState[4096];
        int baseY = getSectionYFromSectionIndex(sectionIndex) << 4;
        for (int dy = 0; dy < 16; dy++) {
            java.util.Arrays.fill(section, dy << 8, (dy + 1) << 8, generator.getBlockState(baseY + dy));
        }
        return section;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        // Minecraft stores the entity only when the block at its position has one, and marks a
        // replaced entity as removed. This stub does neither.
        BlockPos pos = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(level);
        blockEntities.put(pos, blockEntity);
        unsaved = true;
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        // Minecraft also marks the removed entity as removed; here it is only dropped from the
        // map.
        if (blockEntities.remove(pos) != null) {
            unsaved = true;
        }
    }

    @Override
    public int getHighestFilledY() {
        int top = generator.getTopLayerY();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] != null) {
                return Math.max(top, (getSectionYFromSectionIndex(i) << 4) + 15);
            }
        }
        return top;
    }

    /** Host side: visits every block of the written sections (not the generated ones). */
    public void forEachStoredState(BiConsumer<BlockPos, BlockState> visitor) {
        for (int s = 0; s < sections.length; s++) {
            BlockState[] section = sections[s];
            if (section == null) {
                continue;
            }
            int baseY = getSectionYFromSectionIndex(s) << 4;
            for (int i = 0; i < 4096; i++) {
                visitor.accept(new BlockPos(chunkPos.getMinBlockX() + (i & 15), baseY + (i >> 8), chunkPos.getMinBlockZ() + (i >> 4 & 15)), section[i]);
            }
        }
    }

    /** Host side: the chunk as NBT: xPos, zPos, sections [{Y, palette, data}], block_entities [{x, y, z, ...}]. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x);
        tag.putInt("zPos", chunkPos.z);
        ListTag sectionList = new ListTag();
        for (int s = 0; s < sections.length; s++) {
            if (sections[s] != null) {
                CompoundTag sectionTag = saveSection(sections[s]);
                sectionTag.putInt("Y", getSectionYFromSectionIndex(s));
                sectionList.add(sectionTag);
            }
        }
        tag.put("sections", sectionList);
        ListTag entityList = new ListTag();
        for (BlockEntity blockEntity : blockEntities.values()) {
            CompoundTag entityTag = blockEntity.saveWithoutMetadata(registries);
            BlockPos pos = blockEntity.getBlockPos();
            entityTag.putInt("x", pos.getX());
            entityTag.putInt("y", pos.getY());
            entityTag.putInt("z", pos.getZ());
            entityList.add(entityTag);
        }
        tag.put("block_entities", entityList);
        return tag;
    }

    private static CompoundTag saveSection(BlockState[] section) {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> ids = new HashMap<>();
        int[] indices = new int[4096];
        for (int i = 0; i < 4096; i++) {
            Integer id = ids.get(section[i]);
            if (id == null) {
                id = palette.size();
                palette.add(section[i]);
                ids.put(section[i], id);
            }
            indices[i] = id;
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            paletteTag.add(StringTag.valueOf(stateToString(state)));
        }
        // Minecraft writes palette entries as Name/Properties compounds under block_states and
        // uses at least 4 bits per index. This format stores state strings and can go down to 1
        // bit, so it is not Minecraft's chunk format.
        int bits = bitsFor(palette.size());
        int perLong = 64 / bits;
        long[] data = new long[(4096 + perLong - 1) / perLong];
        for (int i = 0; i < 4096; i++) {
            data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("palette", paletteTag);
        tag.put("data", new LongArrayTag(data));
        return tag;
    }

    private static int bitsFor(int paletteSize) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    /** Host side: restores sections and block entities saved by save(). */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag sectionList = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int n = 0; n < sectionList.size(); n++) {
            CompoundTag sectionTag = sectionList.getCompound(n);
            int index = getSectionIndexFromSectionY(sectionTag.getInt("Y"));
            if (index >= 0 && index < sections.length) {
                sections[index] = loadSection(sectionTag);
            }
        }
        heightmaps.clear();
        ListTag entityList = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int n = 0; n < entityList.size(); n++) {
            CompoundTag entityTag = entityList.getCompound(n);
            BlockPos pos = new BlockPos(entityTag.getInt("x"), entityTag.getInt("y"), entityTag.getInt("z"));
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
                LOGGER.warn("Dropping saved block entity at {}: the block there is {}", pos, state);
                continue;
            }
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(level);
                blockEntity.loadWithComponents(entityTag, registries);
                blockEntities.put(pos, blockEntity);
            }
        }
        unsaved = false;
    }

    private BlockState[] loadSection(CompoundTag tag) {
        ListTag paletteTag = tag.getList("palette", Tag.TAG_STRING);
        BlockState[] palette = new BlockState[Math.max(1, paletteTag.size())];
        palette[0] = Blocks.AIR.defaultBlockState();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette[i] = stringToState(paletteTag.getString(i));
        }
        long[] data = tag.getLongArray("data");
        int bits = bitsFor(palette.length);
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        BlockState[] section = new BlockState[4096];
        for (int i = 0; i < 4096; i++) {
            int word = i / perLong;
            int id = word < data.length ? (int) (data[word] >>> (i % perLong * bits) & mask) : 0;
            section[i] = id < palette.length ? palette[id] : palette[0];
        }
        return section;
    }

    /** The state as text, "ns:path[k=v,...]". */
    public static String stateToString(BlockState state) {
        return BlockStateParser.serialize(state);
    }

    /** The state written by stateToString; air (with a warning) when the block or a property is unknown. */
    public static BlockState stringToState(String text) {
        try {
            return BlockStateParser.parse(text);
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Unknown saved block state {}: {}; using air", text, exception.getMessage());
            return Blocks.AIR.defaultBlockState();
        }
    }
}
