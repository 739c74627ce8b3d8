// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: what a block does with its
// states (shapes, fluid, replaceability, rotation, reactions to neighbours), its build Properties, and
// BlockStateBase, the per-state view that BlockState callers use.
package net.minecraft.world.level.block.state;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds the behaviour of a block and of each of its states. In Minecraft the base class gives no
 * fluid and leaves rotating and mirroring a state unchanged, so each block overrides them. This
 * stub instead works out the fluid, rotation and mirroring for every block from the state's own
 * properties.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
    }

    public Properties properties() {
        return properties;
    }

    protected abstract Block asBlock();

    /** The outline of the state; a full block unless the block says otherwise. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block();
    }

    /** What entities collide with: the outline, or nothing for blocks without collision. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    /** The shape that decides whether a face can hold things up (isFaceSturdy). */
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos);
    }

    /** The fluid in the block: water for a waterlogged state, none otherwise. */
    protected FluidState getFluidState(BlockState state) {
        // Minecraft's base class always gives an empty fluid, and each waterloggable block
        // overrides this; here any state whose waterlogged property is true reads as a water
        // source.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return Fluids.WATER.getSource(false);
        }
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /**
     * The state this block should become after the neighbour on {@code direction} changed to
     * {@code neighborState}; the same state when nothing changes, air when the block can no longer stay.
     */
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    /** Called when a neighbour changed (vanilla redstone and similar reactions); nothing by default. */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
    }

    /**
     * Turns the state about the Y axis: direction values turn, the X and Z axes swap on quarter turns,
     * 16-step rotations advance, and properties named after the sides (north/east/south/west) move round.
     */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's base rotate returns the state unchanged; here direction values turn, an X or
        // Z axis swaps on quarter turns, and a 0–15 rotation property advances. When all four side
        // properties are present their values move round, and a value the property does not allow
        // is left as it was rather than thrown. For example, a state with north=true and the other
        // sides false, turned CLOCKWISE_90, ends with east=true and north=false.
        if (rotation == Rotation.NONE) {
            return state;
        }
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            if (value instanceof Direction direction) {
                result = setIfAllowed(result, property, rotation.rotate(direction));
            } else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                result = setIfAllowed(result, property, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            } else if (isRotation16(property)) {
                result = setIfAllowed(result, property, rotation.rotate((Integer) value, 16));
            }
        }
        Map<Direction, Property<?>> sides = sideProperties(state);
        if (sides != null) {
            for (Map.Entry<Direction, Property<?>> side : sides.entrySet()) {
                result = setIfAllowed(result, sides.get(rotation.rotate(side.getKey())), state.getValue(side.getValue()));
            }
        }
        return result;
    }

    /** Flips the state: the same treatment as rotate, with the mirror applied to directions and sides. */
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Minecraft's base mirror also returns the state unchanged; here direction values, a 0–15
        // rotation property and the four side properties are flipped, while axis values are kept.
        if (mirror == Mirror.NONE) {
            return state;
        }
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            if (value instanceof Direction direction) {
                result = setIfAllowed(result, property, mirror.mirror(direction));
            } else if (isRotation16(property)) {
                result = setIfAllowed(result, property, mirror.mirror((Integer) value, 16));
            }
        }
        Map<Direction, Property<?>> sides = sideProperties(state);
        if (sides != null) {
            for (Map.Entry<Direction, Property<?>> side : sides.entrySet()) {
                result = setIfAllowed(result, sides.get(mirror.mirror(side.getKey())), state.getValue(side.getValue()));
            }
        }
        return result;
    }

    private static boolean isRotation16(Property<?> property) {
        return property instanceof IntegerProperty integer && property.getName().equals("rotation")
                && integer.getMin() == 0 && integer.getMax() == 15;
    }

    /** The four side-named properties when the state has all four with the same values, else null. */
    private static Map<Direction, Property<?>> sideProperties(BlockState state) {
        Map<Direction, Property<?>> sides = new EnumMap<>(Direction.class);
        for (Property<?> property : state.getProperties()) {
            Direction direction = Direction.byName(property.getName());
            if (direction != null && direction.getAxis().isHorizontal()) {
                sides.put(direction, property);
            }
        }
        if (sides.size() != 4) {
            return null;
        }
        Property<?> north = sides.get(Direction.NORTH);
        for (Property<?> property : sides.values()) {
            if (property.getValueClass() != north.getValueClass() || !property.getPossibleValues().equals(north.getPossibleValues())) {
                return null;
            }
        }
        return sides;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static BlockState setIfAllowed(BlockState state, Property property, Object value) {
        if (property == null || !property.getPossibleValues().contains(value)) {
            return state;
        }
        return state.setValue(property, (Comparable) value);
    }

    /** False for blocks that never drop anything when broken (air, fluids, portals, structure blocks...). */
    public boolean hasLootTable() {
        return !properties.noLootTable;
    }

    public float getFriction() {
        return friction;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public float getJumpFactor() {
        return jumpFactor;
    }

    /** Build settings of a block. */
    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        boolean randomlyTicking;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        protected Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** A copy of every setting of the block. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.liquid = source.liquid;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.randomlyTicking = source.randomlyTicking;
            copy.noLootTable = source.noLootTable;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.friction = source.friction;
            copy.speedFactor = source.speedFactor;
            copy.jumpFactor = source.jumpFactor;
            copy.lightEmission = source.lightEmission;
            return copy;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            return ofFullCopy(block);
        }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties friction(float value) {
            friction = value;
            return this;
        }

        public Properties speedFactor(float value) {
            speedFactor = value;
            return this;
        }

        public Properties jumpFactor(float value) {
            jumpFactor = value;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }

        public Properties strength(float destroy, float resistance) {
            destroyTime = destroy;
            explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        public Properties strength(float value) {
            return strength(value, value);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties destroyTime(float value) {
            destroyTime = value;
            return this;
        }

        public Properties explosionResistance(float value) {
            explosionResistance = Math.max(0.0F, value);
            return this;
        }

        public Properties randomTicks() {
            randomlyTicking = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties liquid() {
            liquid = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noLootTable() {
            noLootTable = true;
            return this;
        }
    }

    /** The members every BlockState offers; each asks the block with this state. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        private Boolean solid;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return HostTags.contains(tag, owner);
        }

        /** The block tags that hold this block. */
        public Stream<TagKey<Block>> getTags() {
            return HostTags.tagsOf(Registries.BLOCK, owner).stream();
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public boolean liquid() {
            return owner.properties().liquid;
        }

        /** True for blocks a placed block may take the place of (air, water, grass, fire, one snow layer...). */
        public boolean canBeReplaced() {
            return owner.canBeReplaced(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape(asState(), level, pos);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return owner.getCollisionShape(asState(), level, pos);
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
            return owner.getBlockSupportShape(asState(), level, pos);
        }

        /** Whether the face on that side is fully covered by the support shape (can hold a torch, a mob...). */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            return getBlockSupportShape(level, pos).isFaceFull(direction);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos).isFullBlock();
        }

        /** True when the state has a collision shape (walls, floors, fences; not air, plants, fluids, signs). */
        public boolean isSolid() {
            // Minecraft counts a collision shape as solid only when it is big enough, and lets a
            // block's properties force either answer; here any non-empty collision shape counts.
            // The shape is asked with a null level at the origin, and a block whose shape throws
            // without a level falls back to its collision flag. The answer is cached per state.
            if (solid == null) {
                boolean collides;
                try {
                    collides = !owner.getCollisionShape(asState(), null, BlockPos.ZERO).isEmpty();
                } catch (RuntimeException shapeNeedsLevel) {
                    collides = owner.hasCollision;
                }
                solid = collides;
            }
            return solid;
        }

        public boolean blocksMotion() {
            // Minecraft also answers false for cobwebs and bamboo saplings; here the answer is
            // isSolid alone, for every block.
            return isSolid();
        }

        /** A full solid cube that an entity inside would choke in. */
        public boolean isSuffocating(BlockGetter level, BlockPos pos) {
            // Minecraft lets a block's properties replace this test (glass, for example, never
            // suffocates); this stub has no such setting, so every block uses the test as written.
            return blocksMotion() && isCollisionShapeFullBlock(level, pos);
        }

        public boolean canOcclude() {
            return owner.properties().canOcclude;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties().destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties().requiresCorrectToolForDrops;
        }

        public boolean isRandomlyTicking() {
            return owner.properties().randomlyTicking;
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
                BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }
    }
}
