// Stand-in for Minecraft's net.minecraft.world.level.block.Block: one kind of block, registered by id in
// BuiltInRegistries.BLOCK, with its interned states; prints as "Block{ns:path}".
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** Subclasses add their properties here (called from the constructor). */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    /** A box given in sixteenths of a block, as block models are written. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        return shape.isFaceFull(face);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape.isFullBlock();
    }

    /** Blocks that fences, panes and walls do not join even though their faces are full (leaves). */
    public static boolean isExceptionForConnection(BlockState state) {
        return state.getBlock() instanceof LeavesBlock;
    }

    /** The item of this block (registered by the item part), or air when it has none. */
    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** Blocks whose broken form drops something other than their own item: {item id, count}. */
    private static final Map<String, Object[]> OTHER_DROPS = Map.ofEntries(
            Map.entry("stone", new Object[] {"cobblestone", 1}),
            Map.entry("deepslate", new Object[] {"cobbled_deepslate", 1}),
            Map.entry("grass_block", new Object[] {"dirt", 1}),
            Map.entry("podzol", new Object[] {"dirt", 1}),
            Map.entry("mycelium", new Object[] {"dirt", 1}),
            Map.entry("dirt_path", new Object[] {"dirt", 1}),
            Map.entry("farmland", new Object[] {"dirt", 1}),
            Map.entry("clay", new Object[] {"clay_ball", 4}),
            Map.entry("bookshelf", new Object[] {"book", 3}),
            Map.entry("snow_block", new Object[] {"snowball", 4}),
            Map.entry("campfire", new Object[] {"charcoal", 2}),
            Map.entry("wall_torch", new Object[] {"torch", 1}),
            Map.entry("oak_wall_sign", new Object[] {"oak_sign", 1}),
            Map.entry("coal_ore", new Object[] {"coal", 1}),
            Map.entry("deepslate_coal_ore", new Object[] {"coal", 1}),
            Map.entry("iron_ore", new Object[] {"raw_iron", 1}),
            Map.entry("deepslate_iron_ore", new Object[] {"raw_iron", 1}),
            Map.entry("copper_ore", new Object[] {"raw_copper", 3}),
            Map.entry("deepslate_copper_ore", new Object[] {"raw_copper", 3}),
            Map.entry("gold_ore", new Object[] {"raw_gold", 1}),
            Map.entry("deepslate_gold_ore", new Object[] {"raw_gold", 1}),
            Map.entry("redstone_ore", new Object[] {"redstone", 4}),
            Map.entry("deepslate_redstone_ore", new Object[] {"redstone", 4}),
            Map.entry("lapis_ore", new Object[] {"lapis_lazuli", 6}),
            Map.entry("deepslate_lapis_ore", new Object[] {"lapis_lazuli", 6}),
            Map.entry("diamond_ore", new Object[] {"diamond", 1}),
            Map.entry("deepslate_diamond_ore", new Object[] {"diamond", 1}),
            Map.entry("emerald_ore", new Object[] {"emerald", 1}),
            Map.entry("deepslate_emerald_ore", new Object[] {"emerald", 1}),
            Map.entry("wheat", new Object[] {"wheat_seeds", 1}),
            Map.entry("carrots", new Object[] {"carrot", 1}),
            Map.entry("potatoes", new Object[] {"potato", 1}));

    /**
     * What breaking the state yields, as Minecraft's loot tables do without tools or luck and with their
     * average counts: the block's item or its usual product (stone gives cobblestone, ores their raw
     * material, ripe wheat wheat and seeds...); nothing for glass, ice, leaves, grass, fluids, fire or blocks
     * without loot; two-block blocks drop from one half (door and tall plant: lower, bed: head); plus the
     * items a block entity holds (container slots, a lectern's book, a campfire's food).
     */
    public static List<ItemStack> getDrops(BlockState state, BlockEntity blockEntity) {
        List<ItemStack> drops = new ArrayList<>();
        Block block = state.getBlock();
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        boolean vanilla = BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE);
        boolean drops1 = block.hasLootTable() && !state.isAir() && !state.liquid();
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER
                || state.hasProperty(BlockStateProperties.BED_PART) && state.getValue(BlockStateProperties.BED_PART) != BedPart.HEAD) {
            drops1 = false;
        }
        if (vanilla && (block instanceof TransparentBlock || block instanceof IronBarsBlock || block instanceof LeavesBlock
                || block instanceof TallGrassBlock || block instanceof DeadBushBlock || block instanceof BaseFireBlock
                || block instanceof NetherPortalBlock || path.equals("ice") || path.equals("packed_ice")
                || path.equals("tall_grass") || path.equals("large_fern") || path.equals("soul_campfire"))) {
            drops1 = false;
        }
        if (drops1) {
            Object[] other = vanilla ? OTHER_DROPS.get(path) : null;
            if (block instanceof SnowLayerBlock) {
                addDrop(drops, "snowball", state.getValue(SnowLayerBlock.LAYERS));
            } else if (block instanceof CropBlock crop && crop.isMaxAge(state)) {
                if (path.equals("wheat")) {
                    addDrop(drops, "wheat", 1);
                    addDrop(drops, "wheat_seeds", 2);
                } else {
                    addDrop(drops, (String) other[0], 3);
                }
            } else if (other != null) {
                addDrop(drops, (String) other[0], (Integer) other[1]);
            } else if (block == Blocks.WATER_CAULDRON) {
                addDrop(drops, "cauldron", 1);
            } else {
                ItemStack stack = new ItemStack(block.asItem());
                if (!stack.isEmpty()) {
                    drops.add(stack);
                }
            }
        }
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    drops.add(stack.copy());
                }
            }
        } else if (blockEntity instanceof LecternBlockEntity lectern && lectern.hasBook()) {
            drops.add(lectern.getBook().copy());
        } else if (blockEntity instanceof CampfireBlockEntity campfire) {
            for (ItemStack stack : campfire.getItems()) {
                if (!stack.isEmpty()) {
                    drops.add(stack.copy());
                }
            }
        }
        return drops;
    }

    private static void addDrop(List<ItemStack> drops, String itemId, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(itemId));
        if (item != null && BuiltInRegistries.ITEM.getKey(item).getPath().equals(itemId) && count > 0) {
            drops.add(new ItemStack(item, count));
        }
    }

    /** Drops with no one to take them are lost (the host has no item entities). */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null);
    }

    /**
     * Hands what breaking the state yields (getDrops) to the entity that broke it: into a villager's or
     * player's inventory, as far as it fits. The rest is lost, as the host has no item entities on the ground.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker) {
        Container inventory = breaker instanceof AbstractVillager villager ? villager.getInventory()
                : breaker instanceof Player player ? player.getInventory() : null;
        if (inventory == null) {
            return;
        }
        for (ItemStack drop : getDrops(state, blockEntity)) {
            HopperBlockEntity.addItem(null, inventory, drop, null);
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, breaker);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
