// Stand-in for Minecraft's ServerLevel: one dimension of the running server: superflat terrain with stored
// block edits per chunk, block entities, heightmaps, points of interest, entities, saved data and chunk load
// state, ticked by the server and saved under the world folder (see save()).
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerLevel");
    /** Overworld chunks within this many chunks of chunk 0,0 (both axes) are always loaded. */
    public static final int SPAWN_CHUNK_RADIUS = 8;
    /** How deep neighbour shape updates may chain. */
    private static final int MAX_UPDATE_DEPTH = 512;

    private final MinecraftServer server;
    private final FlatLevelSource generator;
    private final Path folder;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final PoiManager poiManager = new PoiManager();
    private final DimensionDataStorage dataStorage;
    private final Map<Heightmap.Types, Integer> generatedHeights = new EnumMap<>(Heightmap.Types.class);
    private boolean entitiesLoaded;
    private int updateDepth;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.generator = FlatLevelSource.forDimension(dimension);
        this.folder = getStorageFolder(server.getWorldPath(), dimension);
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
        loadLevelState();
    }

    /** Where a dimension keeps its files: the world folder, DIM-1 (nether), DIM1 (end), dimensions/ns/path. */
    public static Path getStorageFolder(Path worldFolder, ResourceKey<Level> dimension) {
        if (dimension.equals(Level.OVERWORLD)) {
            return worldFolder;
        }
        if (dimension.equals(Level.NETHER)) {
            return worldFolder.resolve("DIM-1");
        }
        if (dimension.equals(Level.END)) {
            return worldFolder.resolve("DIM1");
        }
        ResourceLocation id = dimension.location();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    @Override
    public RegistryAccess registryAccess() {
        // This stub always returns the built-in registries, rather than the server's registries
        // with their data-pack entries as in vanilla.
        return RegistryAccess.builtIn();
    }

    // ---- height, terrain, biomes --------------------------------------------------------------------------

    @Override
    public int getHeight() {
        return generator.getGenDepth();
    }

    @Override
    public int getMinBuildHeight() {
        return generator.getMinY();
    }

    @Override
    public int getSeaLevel() {
        return generator.getSeaLevel();
    }

    public FlatLevelSource getGenerator() {
        return generator;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gets the one biome of the flat generator, rather than a biome looked up
        // per position as in vanilla.
        return Biomes.holder(generator.getBiome());
    }

    // ---- chunks ---------------------------------------------------------------------------------------------

    private static boolean inHorizontalBounds(int x, int z) {
        return x >= -MAX_LEVEL_SIZE && z >= -MAX_LEVEL_SIZE && x < MAX_LEVEL_SIZE && z < MAX_LEVEL_SIZE;
    }

    private boolean isSpawnChunk(int chunkX, int chunkZ) {
        return dimension().equals(Level.OVERWORLD) && Math.abs(chunkX) <= SPAWN_CHUNK_RADIUS && Math.abs(chunkZ) <= SPAWN_CHUNK_RADIUS;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return isSpawnChunk(chunkX, chunkZ) || chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** The chunk, loading it (it then stays loaded, also after a restart). */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ), generator);
            chunk.setUnsaved(true);
            chunks.put(key, chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunk if it is in memory, without loading it. */
    private LevelChunk chunkIfPresent(int x, int z) {
        return chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
    }

    /** Keeps the chunk loaded (and loads it) or stops forcing it; true when that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (forced) {
            getChunk(chunkX, chunkZ);
            return forcedChunks.add(key);
        }
        return forcedChunks.remove(key);
    }

    /** Packed ChunkPos values of the force-loaded chunks. */
    public Set<Long> getForcedChunks() {
        return Collections.unmodifiableSet(forcedChunks);
    }

    /** Packed ChunkPos values of every chunk in memory (spawn chunks count once read or written). */
    public Set<Long> getLoadedChunks() {
        return Collections.unmodifiableSet(chunks.keySet());
    }

    // ---- blocks ---------------------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y) || !inHorizontalBounds(pos.getX(), pos.getZ())) {
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunk chunk = chunkIfPresent(pos.getX(), pos.getZ());
        // A position in a chunk that is not in memory reads the generator's layer for that height
        // and does not load the chunk, while vanilla's getBlockState loads or generates it.
        return chunk != null ? chunk.getBlockState(pos) : generator.getBlockState(y);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkIfPresent(pos.getX(), pos.getZ());
        // This stub gives null for a chunk that is not in memory, while vanilla loads the chunk
        // here on the server thread.
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkIfPresent(x, z);
        if (chunk != null) {
            return chunk.getHeight(type, x, z);
        }
        // For chunks that are not in memory, the height comes from the generator's layers,
        // computed once per heightmap type and cached, since every column of the flat terrain is
        // alike.
        return generatedHeights.computeIfAbsent(type, t -> {
            for (int y = generator.getTopLayerY(); y >= getMinBuildHeight(); y--) {
                if (t.isOpaque().test(generator.getBlockState(y))) {
                    return y + 1;
                }
            }
            return getMinBuildHeight();
        });
    }

    /**
     * Stores the state (loading the chunk): the old block entity goes when the block changes, an EntityBlock
     * gets a new one, heightmaps and points of interest follow, and neighbours are told (flag 1) and reshaped
     * (unless flag 16). False when the position is outside the world or the state is already there.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockEntity existing = chunk.getBlockEntity(at);
        if (existing != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) {
            chunk.removeBlockEntity(at);
            existing.setRemoved();
            existing = null;
        }
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                chunk.setBlockEntity(created);
            }
        } else if (existing != null) {
            existing.setBlockState(state);
        }
        updatePoi(at, old, state);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(at, old.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            updateNeighbourShapes(at, state, flags & ~Block.UPDATE_NEIGHBORS);
        }
        return true;
    }

    private void updatePoi(BlockPos pos, BlockState old, BlockState state) {
        Optional<Holder<PoiType>> oldType = PoiTypes.forState(old);
        Optional<Holder<PoiType>> newType = PoiTypes.forState(state);
        if (oldType.equals(newType)) {
            return;
        }
        oldType.ifPresent(type -> poiManager.remove(pos));
        newType.ifPresent(type -> poiManager.add(pos, type));
    }

    /** Each neighbour reacts to the block at pos having changed (vanilla neighborChanged). */
    @Override
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (updateDepth >= MAX_UPDATE_DEPTH) {
            return;
        }
        updateDepth++;
        try {
            // Neighbours are told at once, in Direction.values() order (down, up, north, south,
            // west, east), while vanilla queues these updates in west, east, down, up, north,
            // south order; past 512 nested updates they are dropped.
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = pos.relative(direction);
                if (hasChunkAt(neighbour)) {
                    getBlockState(neighbour).handleNeighborChanged(this, neighbour, block, pos, false);
                }
            }
        } finally {
            updateDepth--;
        }
    }

    /** Each neighbour may change its own state to fit the new state at pos (fences, doors, beds...). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        if (updateDepth >= MAX_UPDATE_DEPTH) {
            return;
        }
        updateDepth++;
        try {
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = pos.relative(direction);
                if (!hasChunkAt(neighbour)) {
                    continue;
                }
                BlockState current = getBlockState(neighbour);
                BlockState updated = current.updateShape(direction.getOpposite(), state, this, neighbour, pos);
                if (updated != current) {
                    // The reshaped neighbour is simply stored with setBlock, even when it turns to
                    // air, unlike vanilla's updateOrDestroy, which destroys such a block and drops
                    // its items.
                    setBlock(neighbour, updated, flags);
                }
            }
        } finally {
            updateDepth--;
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState remaining = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, remaining, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Replaces the block by air (or its fluid); with drop, the block's item goes to the breaker's inventory hook. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        BlockEntity blockEntity = getBlockEntity(pos);
        boolean removed = setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        if (removed && drop) {
            Block.dropResources(state, this, pos, blockEntity, breaker);
        }
        return removed;
    }

    @Override
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunkIfPresent(pos.getX(), pos.getZ());
        if (chunk != null) {
            chunk.setUnsaved(true);
        }
    }

    // ---- points of interest and villages ---------------------------------------------------------------------

    /** Whether the position is in a village: a village point (bed, bell, job site) is in its section or next to it. */
    public boolean isVillage(BlockPos pos) {
        return isCloseToVillage(pos, 1);
    }

    public boolean isVillage(SectionPos section) {
        return poiManager.sectionsToVillage(section) <= 1;
    }

    public boolean isCloseToVillage(BlockPos pos, int sections) {
        return sections <= PoiManager.MAX_VILLAGE_DISTANCE && poiManager.sectionsToVillage(SectionPos.of(pos)) <= sections;
    }

    public int sectionsToVillage(SectionPos section) {
        return poiManager.sectionsToVillage(section);
    }

    /** Gives back the ticket of the point (in its own dimension) a villager held. */
    @Override
    public void releasePoi(GlobalPos pos) {
        ServerLevel level = pos.dimension().equals(dimension()) ? this : server.getLevel(pos.dimension());
        if (level != null) {
            level.getPoiManager().release(pos.pos());
        }
    }

    // ---- entities ---------------------------------------------------------------------------------------------

    /** Adds a newly made entity: refused when removed, its UUID is taken, or EntityJoinLevelEvent is cancelled. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        ensureEntitiesLoaded();
        return addEntity(entity, false);
    }

    /** Same as addFreshEntity (vanilla's name for entities with passengers). */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        // Unlike vanilla, this stub neither checks the passengers for taken UUIDs nor adds them
        // along with the entity.
        return addFreshEntity(entity);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        if (entities.containsKey(entity.getUUID())) {
            LOGGER.warn("UUID of added entity already exists: {} {}", entity.getType(), entity.getUUID());
            return false;
        }
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) {
            return false;
        }
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        BlockPos pos = entity.blockPosition();
        if (inHorizontalBounds(pos.getX(), pos.getZ())) {
            getChunkAt(pos);
        }
        return true;
    }

    /** The entity with the UUID in this level, or null. */
    public Entity getEntity(UUID uuid) {
        ensureEntitiesLoaded();
        return entities.get(uuid);
    }

    /** The entity with the (session) id in this level, or null. */
    public Entity getEntity(int id) {
        ensureEntitiesLoaded();
        for (Entity entity : entities.values()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        ensureEntitiesLoaded();
        return List.copyOf(entities.values());
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        ensureEntitiesLoaded();
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        ensureEntitiesLoaded();
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    // ---- ticking ------------------------------------------------------------------------------------------------

    /** One server tick: time advances, block entities with tickers tick, then every entity. */
    public void tick() {
        ensureEntitiesLoaded();
        // Day time here always advances, while vanilla advances it only when the doDaylightCycle
        // rule is on; weather, scheduled block ticks and random ticks are not run here.
        gameTime++;
        dayTime++;
        // Block entities in every chunk in memory tick here, not only those in chunks near players
        // or kept by tickets as in vanilla.
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                if (!blockEntity.isRemoved()) {
                    blockEntity.serverTick();
                }
            }
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
                BlockPos pos = entity.blockPosition();
                if (!entity.isRemoved() && inHorizontalBounds(pos.getX(), pos.getZ()) && !hasChunkAt(pos)) {
                    getChunkAt(pos);
                }
            }
        }
    }

    // ---- saving and loading ---------------------------------------------------------------------------------------

    /**
     * Writes the dimension under its folder: level_state.dat (time, forced chunks, point tickets),
     * chunks/c.X.Z.dat (every changed or block-entity-holding chunk), entities.dat and data/*.dat (dirty saved data).
     */
    public void save() {
        // Chunks, entities and points are written to single files in this stub's own layout,
        // rather than to vanilla's region files under region/, entities/ and poi/.
        CompoundTag state = new CompoundTag();
        state.putLong("GameTime", gameTime);
        state.putLong("DayTime", dayTime);
        state.put("ForcedChunks", new LongArrayTag(forcedChunks.stream().mapToLong(Long::longValue).toArray()));
        state.put("Pois", poiManager.save());
        state.putDouble("BorderSize", getWorldBorder().getSize());
        state.putDouble("BorderCenterX", getWorldBorder().getCenterX());
        state.putDouble("BorderCenterZ", getWorldBorder().getCenterZ());
        write(state, folder.resolve("level_state.dat"));
        for (LevelChunk chunk : chunks.values()) {
            if (chunk.isUnsaved() || !chunk.getBlockEntities().isEmpty()) {
                ChunkPos pos = chunk.getPos();
                if (write(chunk.save(registryAccess()), folder.resolve("chunks").resolve("c." + pos.x + "." + pos.z + ".dat"))) {
                    chunk.setUnsaved(false);
                }
            }
        }
        if (entitiesLoaded) {
            ListTag list = new ListTag();
            for (Entity entity : entities.values()) {
                CompoundTag tag = new CompoundTag();
                if (!entity.isRemoved() && entity.save(tag)) {
                    list.add(tag);
                }
            }
            CompoundTag root = new CompoundTag();
            root.put("Entities", list);
            write(root, folder.resolve("entities.dat"));
        }
        dataStorage.save();
    }

    private static boolean write(CompoundTag tag, Path file) {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException exception) {
            LOGGER.error("Could not save {}", file, exception);
            return false;
        }
    }

    private static CompoundTag read(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException exception) {
            LOGGER.error("Could not read {}", file, exception);
            return null;
        }
    }

    /** Reads time, forced chunks, every saved chunk and the points of interest (entities come on first use). */
    private void loadLevelState() {
        CompoundTag state = read(folder.resolve("level_state.dat"));
        ListTag savedPois = new ListTag();
        if (state != null) {
            gameTime = state.getLong("GameTime");
            dayTime = state.getLong("DayTime");
            for (long key : state.getLongArray("ForcedChunks")) {
                forcedChunks.add(key);
            }
            savedPois = state.getList("Pois", Tag.TAG_COMPOUND);
            if (state.contains("BorderSize")) {
                getWorldBorder().setSize(state.getDouble("BorderSize"));
                getWorldBorder().setCenter(state.getDouble("BorderCenterX"), state.getDouble("BorderCenterZ"));
            }
        }
        Path chunkFolder = folder.resolve("chunks");
        if (Files.isDirectory(chunkFolder)) {
            // Every saved chunk is read at start-up, whereas vanilla reads a chunk from disk only
            // when it is asked for.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(chunkFolder, "c.*.dat")) {
                for (Path file : files) {
                    CompoundTag tag = read(file);
                    if (tag != null) {
                        LevelChunk chunk = new LevelChunk(this, new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos")), generator);
                        chunk.load(tag, registryAccess());
                        chunks.put(chunk.getPos().toLong(), chunk);
                    }
                }
            } catch (IOException exception) {
                LOGGER.error("Could not list {}", chunkFolder, exception);
            }
        }
        for (long key : forcedChunks) {
            getChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
        }
        restorePois(savedPois);
    }

    /** Points come from the stored blocks; the saved list only brings back which tickets were taken. */
    private void restorePois(ListTag savedPois) {
        PoiManager saved = new PoiManager();
        saved.load(savedPois);
        for (LevelChunk chunk : chunks.values()) {
            chunk.forEachStoredState((pos, state) -> PoiTypes.forState(state).ifPresent(type -> {
                poiManager.add(pos, type);
                PoiRecord before = saved.getRecord(pos);
                if (before != null && before.getPoiType().equals(type)) {
                    for (int taken = type.value().maxTickets() - before.getFreeTickets(); taken > 0; taken--) {
                        poiManager.take(pos);
                    }
                }
            }));
        }
    }

    /** Reads entities.dat once, adding each entity back (posting EntityJoinLevelEvent with loadedFromDisk). */
    private void ensureEntitiesLoaded() {
        // Entities are read on the first entity access or tick, unlike vanilla, which loads them
        // together with their chunk.
        if (entitiesLoaded) {
            return;
        }
        entitiesLoaded = true;
        CompoundTag root = read(folder.resolve("entities.dat"));
        if (root == null) {
            return;
        }
        ListTag list = root.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
            if (type == null) {
                LOGGER.warn("Skipping saved entity of unknown type {}", tag.getString("id"));
                continue;
            }
            try {
                Entity entity = type.create(this);
                if (entity != null) {
                    entity.load(tag);
                    addEntity(entity, true);
                }
            } catch (RuntimeException exception) {
                LOGGER.error("Could not load saved entity {}", tag.getString("id"), exception);
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
