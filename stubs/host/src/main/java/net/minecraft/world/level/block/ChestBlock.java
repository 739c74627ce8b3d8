// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a chest (FACING, TYPE single/left/
// right, WATERLOGGED) with a 27-slot ChestBlockEntity; two halves of a double chest act as one 54-slot
// container; 14/16 high.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChestBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);
    protected final Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType;

    public ChestBlock(Properties properties, Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType) {
        super(properties);
        this.blockEntityType = blockEntityType;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Always the single-chest box, whatever TYPE says; Minecraft gives each double-chest half
        // a box that reaches to its partner.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.get().create(pos, state);
    }

    /** For one half of a double chest, the direction of the other half (left: clockwise of facing). */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    private static boolean isPartner(BlockState state, BlockState other) {
        return other.getBlock() == state.getBlock() && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(TYPE) != ChestType.SINGLE && other.getValue(TYPE) != state.getValue(TYPE);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // This only ever resets a half to SINGLE; Minecraft's chest also turns a single chest into
        // the opposite half of a matching neighbour half that points at it.
        if (state.getValue(TYPE) != ChestType.SINGLE && direction == getConnectedDirection(state) && !isPartner(state, neighborState)) {
            return state.setValue(TYPE, ChestType.SINGLE);
        }
        return state;
    }

    /**
     * The inventory of the chest at the position: its own 27 slots, or for a matched double chest both halves
     * as one container (the right half's slots first). ignoreBlocked is accepted for compatibility; the host
     * never blocks a chest.
     */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity own)) {
            return null;
        }
        if (state.getValue(TYPE) == ChestType.SINGLE) {
            return own;
        }
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (other == null || !isPartner(state, other) || !(level.getBlockEntity(otherPos) instanceof ChestBlockEntity partner)) {
            return own;
        }
        return state.getValue(TYPE) == ChestType.RIGHT ? new DoubleChest(own, partner) : new DoubleChest(partner, own);
    }

    /** Two chest halves seen as one container: first's slots, then second's. */
    static final class DoubleChest implements Container {
        private final Container first;
        private final Container second;

        DoubleChest(Container first, Container second) {
            this.first = first;
            this.second = second;
        }

        private Container part(int slot) {
            return slot < first.getContainerSize() ? first : second;
        }

        private int index(int slot) {
            return slot < first.getContainerSize() ? slot : slot - first.getContainerSize();
        }

        @Override
        public int getContainerSize() {
            return first.getContainerSize() + second.getContainerSize();
        }

        @Override
        public ItemStack getItem(int slot) {
            // Out-of-range slots give EMPTY here; Minecraft's CompoundContainer passes any index
            // straight on to a half without this check.
            return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : part(slot).getItem(index(slot));
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot >= 0 && slot < getContainerSize()) {
                part(slot).setItem(index(slot), stack);
            }
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : part(slot).removeItem(index(slot), amount);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return part(slot).canPlaceItem(index(slot), stack);
        }

        @Override
        public int getMaxStackSize() {
            return first.getMaxStackSize();
        }

        @Override
        public void setChanged() {
            first.setChanged();
            second.setChanged();
        }
    }
}
