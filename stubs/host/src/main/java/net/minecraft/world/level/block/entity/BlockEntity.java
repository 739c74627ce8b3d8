// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: the extra data of one placed
// block (a chest's items, a bed...), at a position, in a level, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    private boolean changed;
    /** Data kept as loaded by block entities whose keys the host does not model (signs, banners...). */
    private CompoundTag keptData = new CompoundTag();

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The world calls this when the block's state changes but the block stays the same. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    /** Marks the data changed so the world saves it (tells the level, when there is one). */
    public void setChanged() {
        changed = true;
        if (level != null) {
            level.blockEntityChanged(worldPosition);
        }
    }

    /** Host side: whether setChanged was called since the last clearChanged. */
    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    /**
     * Host hook called by the world once per server tick for every loaded block entity (Minecraft uses the
     * block's ticker for this); nothing by default.
     */
    public void serverTick() {
    }

    /** Reads the subclass's own data; the default keeps whatever was given and writes it back on save. */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        keptData = tag.copy();
        for (String key : new String[] {"id", "x", "y", "z", "components"}) {
            keptData.remove(key);
        }
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        for (String key : keptData.getAllKeys()) {
            tag.put(key, keptData.get(key).copy());
        }
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** The data alone (no id or position). */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** The data with the type id. */
    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        saveId(tag);
        return tag;
    }

    /** The data with the type id and x, y, z (the form the world saves). */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        saveMetadata(tag);
        return tag;
    }

    private void saveId(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.getKey(type);
        if (id == null) {
            throw new IllegalStateException(getClass() + " has an unregistered block entity type");
        }
        tag.putString("id", id.toString());
    }

    private void saveMetadata(CompoundTag tag) {
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /**
     * A block entity made from a saved tag (type from "id"), or null when the id is unknown or the type does
     * not fit the state.
     */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null || !type.isValid(state)) {
            return null;
        }
        BlockEntity entity = type.create(pos, state);
        if (entity != null) {
            entity.loadWithComponents(tag, registries);
        }
        return entity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + BlockEntityType.getKey(type) + " at " + worldPosition.toShortString() + "}";
    }
}
