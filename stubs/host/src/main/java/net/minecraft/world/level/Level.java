// Stand-in for Minecraft's Level: a dimension: its time, blocks, entities and world border. The server side
// (the only one the host runs) is ServerLevel, which keeps the blocks, chunks and entities.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_end"));
    /** Blocks farther than this from 0,0 along x or z are outside every world. */
    public static final int MAX_LEVEL_SIZE = 30_000_000;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    public final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public abstract RecipeManager getRecipeManager();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Inside the build height and within 30 million blocks of 0,0. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    /** setBlock with neighbour and client updates (flags 3). */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Tells the six neighbours of the position that the block there (of the given block) changed. */
    public abstract void updateNeighborsAt(BlockPos pos, Block block);

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Host hook: a block entity at the position changed its data (marks the chunk for saving). */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Adds an entity spawned now (posts EntityJoinLevelEvent); false when it was refused. */
    public abstract boolean addFreshEntity(Entity entity);

    /** Entities (other than except) whose boxes intersect the box and pass the filter. */
    public abstract List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    /** Entities of the class whose boxes intersect the box and pass the filter. */
    public abstract <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /**
     * Host helper for entity code: an entity places a block. Posts BlockEvent.EntityPlaceEvent; when it is not
     * cancelled, sets the block (flags 3). Returns whether the block was placed.
     */
    public boolean placeBlockByEntity(Entity entity, BlockPos pos, BlockState state) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(this, pos, getBlockState(pos), state,
                getBlockState(pos.below()), entity);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return false;
        }
        return setBlock(pos, state, 3);
    }

    /**
     * Host helper for entity code: a player breaks a block. Posts BlockEvent.BreakEvent; when it is not
     * cancelled, destroys the block (dropping its items). Returns whether the block was broken.
     */
    public boolean destroyBlockByPlayer(Player player, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || !isInWorldBounds(pos)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this, pos, state, player)).isCanceled()) {
            return false;
        }
        return destroyBlock(pos, true, player);
    }

    /** Host hook: frees a point of interest a villager held. */
    public void releasePoi(GlobalPos pos) {
    }

    /** Host hook: an entity of this level was removed. */
    public void onEntityRemoved(Entity entity) {
    }
}
