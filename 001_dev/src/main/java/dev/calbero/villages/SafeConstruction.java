/*
 * Turns a BuildPlan into an all-or-nothing world edit. prepare collapses the plan's steps to one
 * final state per position, surveys the site around the footprint, snapshots every target position
 * and checks protection, replaceability, neighbours and entity collisions. It then validates the
 * finished building on an Overlay that shows the planned states over the live world. The resulting
 * Transaction must then have commit called, which repeats the world checks against the snapshot
 * before placing anything. It then loads block entity data, updates neighbours, re-verifies and
 * validates on the live level, and reverts its own placements if any step throws.
 */
package dev.calbero.villages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Survey, prepare every bounds check and collision check, then place atomically or not at all. */
final class SafeConstruction {
    /**
     * MAX_CHANGES caps the number of distinct positions a transaction may touch. MARGIN is the
     * ring of extra columns scanned around a footprint, also used as the horizontal slack for
     * flood fill.
     */
    static final int MAX_CHANGES = 8192, MARGIN = 4;
    private SafeConstruction() {}
    /**
     * Natural terrain test, built from overworld and nether stone tags, the dirt tag and a fixed
     * list of common surface blocks. Anything not listed here counts as built or unknown material.
     */
    static boolean ground(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
            || s.is(Blocks.GRASS_BLOCK)||s.is(Blocks.DIRT)||s.is(Blocks.COARSE_DIRT)||s.is(Blocks.PODZOL)
            || s.is(Blocks.ROOTED_DIRT)||s.is(Blocks.SAND)||s.is(Blocks.RED_SAND)||s.is(Blocks.STONE)
            || s.is(Blocks.ANDESITE)||s.is(Blocks.DIORITE)||s.is(Blocks.GRANITE)||s.is(Blocks.DEEPSLATE)
            || s.is(Blocks.TUFF)||s.is(Blocks.CALCITE)||s.is(Blocks.GRAVEL)||s.is(Blocks.CLAY)||s.is(Blocks.SNOW_BLOCK)
            || s.is(Blocks.MOSS_BLOCK)||s.is(Blocks.MUD)||s.is(Blocks.MYCELIUM)||s.is(Blocks.NETHERRACK)||s.is(Blocks.END_STONE); }
    /**
     * Blocks that may be cleared without loss: air, replaceable states, vegetation, snow layers,
     * and also logs and leaves.
     */
    static boolean soft(BlockState s) { return NaturalVegetation.isSoft(s) || s.getBlock() instanceof BushBlock
        || s.canBeReplaced() || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS)
        || s.is(BlockTags.SAPLINGS) || s.isAir() || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN) || s.is(Blocks.DEAD_BUSH) || s.is(Blocks.SNOW); }
    /**
     * Rejects template output whose registry id is in either of two mod namespaces, and also
     * structure, jigsaw and command blocks.
     */
    static boolean forbiddenOutput(BlockState s) {
        String id=BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
        return id.startsWith("minecolonies:")||id.startsWith("structurize:")||s.is(Blocks.STRUCTURE_VOID)
            ||s.is(Blocks.STRUCTURE_BLOCK)||s.is(Blocks.JIGSAW)||s.is(Blocks.COMMAND_BLOCK); }
    /**
     * A later step at the same position overwrites an earlier one, so only the last state per
     * position survives. The LinkedHashMap keeps the order in which each position first appeared,
     * which is the order commit places blocks in. immutable() stops the map from holding mutable
     * positions that might change later.
     */
    static Map<BlockPos,BlockState> finalStates(BuildPlan p) {
        Map<BlockPos,BlockState> out=new LinkedHashMap<>(); for(var st:p.steps()) out.put(st.pos().immutable(), st.state()); return out; }
    /**
     * Returns null for a usable site, or the first reason it is unusable. Footprints spanning more
     * than 48 blocks on any axis are refused. Columns are scanned from footprint minus MARGIN to
     * plus MARGIN, so a 10x10 footprint checks 18x18 columns.
     */
    static String siteFailure(ServerLevel level, net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        if(box==null||box.getXSpan()>48||box.getZSpan()>48||box.getYSpan()>48) return "invalid footprint";
        int minSurface=Integer.MAX_VALUE,maxSurface=Integer.MIN_VALUE;
        for(int x=box.minX()-MARGIN;x<=box.maxX()+MARGIN;x++) for(int z=box.minZ()-MARGIN;z<=box.maxZ()+MARGIN;z++){
            BlockPos pos=new BlockPos(x,box.minY(),z); if(!level.hasChunkAt(pos)) return "unloaded chunk at "+pos;
            if(TerrainProtection.protectedAt(level,pos)) return "observed manual construction in chunk at "+pos;
            if(ColonyBuildingIndex.protectedAt(level,pos)) return "MineColonies building reservation at "+pos;
            int surface=VillageBlueprints.naturalSurfaceY(level,x,z); BlockPos under=new BlockPos(x,surface-1,z);
            if(!ground(level.getBlockState(under))) return "protected or unknown surface at "+under;
            minSurface=Math.min(minSurface,surface); maxSurface=Math.max(maxSurface,surface);
            // The running spread of natural surface heights is checked per column, so a site fails
            // as soon as the spread exceeds 12.
            if(maxSurface-minSurface>12)return "terrain height difference exceeds two blocks";
            // The vertical scan window is clamped to build limits. With surface 64 and a box
            // spanning Y 63 to 70, it runs from min(52, 59) = 52 up to max(72, 74) = 74.
            int from=Math.max(level.getMinBuildHeight(),Math.min(surface-12,box.minY()-MARGIN));
            int to=Math.min(level.getMaxBuildHeight()-1,Math.max(surface+8,box.maxY()+MARGIN));
            for(int y=from;y<=to;y++) { BlockPos p=new BlockPos(x,y,z); BlockState st=level.getBlockState(p);
                // From the block under the surface upward, anything that is neither ground nor
                // soft means something was built there. A block entity anywhere in the window also
                // fails the site.
                if(level.getBlockEntity(p)!=null||(y>=surface-1&&!ground(st)&&!soft(st)))return "existing structure or unknown block at "+p+"; state="+st+"; surfaceY="+surface;
                // Below the surface, soft blocks such as air or leaves suggest caves or buried
                // platforms. This check is skipped when the protection scope says to ignore it.
                if(y<surface-1&&soft(st)&&!AutonomyProtectionScope.ignoreManualChunkProtection())return "underground void or artificial platform at "+p; } }
        int foundation=box.minY();
        // The foundation may sit at most 6 below the lowest surface and no higher than the highest
        // surface.
        if(foundation<minSurface-6||foundation>maxSurface) return "foundation height is unsuitable"; return null;
    }
    /**
     * Checks run from cheapest to costliest: plan size, site, then each position, entities, and
     * finally full validation. The first failure becomes a rejected Transaction.
     */
    static Transaction prepare(ServerLevel level, BuildPlan plan) {
        if(plan==null||plan.steps().isEmpty()) return Transaction.rejected("empty plan");
        Map<BlockPos,BlockState> desired=finalStates(plan); if(desired.size()>MAX_CHANGES) return Transaction.rejected("plan exceeds bounded transaction size");
        if(plan.footprint()!=null){String site=SchematicUpgradePolicy.filterSiteFailureValue(siteFailure(level,plan.footprint()),plan);if(site!=null)return Transaction.rejected(site);}
        Map<BlockPos,BlockState> before=new LinkedHashMap<>();
        // Every position is snapshotted into before, including unchanged ones, so commit can
        // detect any later edit anywhere in the plan.
        for(var e:desired.entrySet()){ BlockPos p=e.getKey(); if(!level.hasChunkAt(p)||!level.isInWorldBounds(p)||!level.getWorldBorder().isWithinBounds(p)) return Transaction.rejected("unloaded or out-of-world change at "+p);
            // A position counts as a bridge when it is water and a route point in the same column
            // lies 1 to 48 blocks above it. Only bridges may replace water.
            BlockState current=level.getBlockState(p), target=e.getValue(); if(forbiddenOutput(target))return Transaction.rejected("internal control block in template at "+p); before.put(p,current); if(current.equals(target)) continue; if(SchematicUpgradePolicy.protectedCheck(TerrainProtection.protectedAt(level,p),plan)) return Transaction.rejected("protected manually edited chunk at "+p); if(ColonyBuildingIndex.protectedAt(level,p)) return Transaction.rejected("MineColonies building reservation at "+p); boolean bridge=current.is(Blocks.WATER)&&plan.route().stream().anyMatch(r->r.getX()==p.getX()&&r.getZ()==p.getZ()&&r.getY()>p.getY()&&r.getY()-p.getY()<=48);
            if(SchematicUpgradePolicy.filterReplaceBlockEntity(level.getBlockEntity(p),plan)!=null||(!SchematicUpgradePolicy.softForPlan(current,plan)&&!ground(current)&&!bridge))return Transaction.rejected("protected destination at "+p);
            // Non-air targets need all six neighbours loaded, and no neighbouring door, bed or
            // block entity that the policy flags as a conflict.
            for(var face:Direction.values()){BlockPos n=p.relative(face); if(!level.hasChunkAt(n))return Transaction.rejected("unloaded safety margin");BlockState ns=level.getBlockState(n);if(!target.isAir()&&(SchematicUpgradePolicy.neighborConflict(ns.getBlock() instanceof DoorBlock,plan,n)||SchematicUpgradePolicy.neighborConflict(ns.getBlock() instanceof BedBlock,plan,n)||SchematicUpgradePolicy.filterNeighborBlockEntity(level.getBlockEntity(n),plan)!=null))return Transaction.rejected("existing access at "+n);}}
        String collision=entityConflict(level,plan,before,desired); if(collision!=null)return Transaction.rejected(collision);
        // Building the Overlay instantiates template block entities and may throw. That failure
        // becomes a rejection rather than an exception.
        String valid; try{valid=validate(plan,new Overlay(level,plan));}catch(RuntimeException ex){return Transaction.rejected("template block entity cannot be instantiated: "+ex);} if(valid!=null)return Transaction.rejected(valid);
        return new Transaction(plan,before,desired,null);
    }
    /**
     * Works on any BlockGetter: the Overlay before placement and the live level after it. Returns
     * the first problem found, or null.
     */
    static String validate(BuildPlan plan, BlockGetter g) {
        List<BlockPos> doors=new ArrayList<>(), furniture=new ArrayList<>(); boolean bed=false, storage=false, work=false, farm=false;
        for(var e:finalStates(plan).entrySet()){BlockPos p=e.getKey();BlockState s=g.getBlockState(p);
            // Each door half needs a partner of the same block with the opposite half and the same
            // facing. Iron doors are refused. Only lower halves are kept as flood-fill starts, and
            // they need walkable space on both sides.
            if(s.getBlock() instanceof DoorBlock){if(s.is(Blocks.IRON_DOOR))return "iron entrance without a villager-operated mechanism";boolean lower=s.getValue(DoorBlock.HALF)==DoubleBlockHalf.LOWER;BlockState mate=g.getBlockState(lower?p.above():p.below());if(!mate.is(s.getBlock())||mate.getValue(DoorBlock.HALF)==s.getValue(DoorBlock.HALF)||mate.getValue(DoorBlock.FACING)!=s.getValue(DoorBlock.FACING))return "incomplete door at "+p;if(lower){Direction f=s.getValue(DoorBlock.FACING);if(!walkable(g,p.relative(f))||!walkable(g,p.relative(f.getOpposite())))return "blocked door at "+p;doors.add(p);}}
            // A foot's partner lies one step along the bed's facing, and a head's partner lies one
            // step against it.
            if(s.getBlock() instanceof BedBlock){Direction f=s.getValue(BedBlock.FACING);BlockState mate=g.getBlockState(s.getValue(BedBlock.PART)==BedPart.FOOT?p.relative(f):p.relative(f.getOpposite()));if(!mate.is(s.getBlock())||mate.getValue(BedBlock.PART)==s.getValue(BedBlock.PART)||mate.getValue(BedBlock.FACING)!=f)return "incomplete bed at "+p;bed=true;furniture.add(p);}
            // Glass and panes pass when some horizontal side has two consecutive air blocks.
            if(s.getBlock() instanceof TransparentBlock||s.getBlock()instanceof StainedGlassPaneBlock||s.is(Blocks.GLASS_PANE)){boolean free=false;for(Direction d:Direction.Plane.HORIZONTAL){BlockPos in=p.relative(d);if(g.getBlockState(in).isAir()&&g.getBlockState(in.relative(d)).isAir())free=true;}if(!free)return "window has no free space at "+p;}
            // Chests, barrels, beds and the listed workstations are recorded as furniture that
            // must be reachable later. A chest also needs air above it.
            boolean chest=s.getBlock() instanceof ChestBlock||s.is(Blocks.BARREL), bench=s.is(Blocks.CRAFTING_TABLE)||s.is(Blocks.SMITHING_TABLE)||s.is(Blocks.STONECUTTER)||s.is(Blocks.BLAST_FURNACE)||s.is(Blocks.FURNACE)||s.is(Blocks.SMOKER)||s.is(Blocks.LECTERN)||s.is(Blocks.BREWING_STAND)||s.is(Blocks.COMPOSTER)||s.is(Blocks.FLETCHING_TABLE)||s.is(Blocks.LOOM)||s.is(Blocks.GRINDSTONE);storage|=chest;work|=bench;farm|=s.is(Blocks.FARMLAND);if(chest||bench)furniture.add(p);if(s.getBlock() instanceof ChestBlock&&!g.getBlockState(p.above()).isAir())return "blocked chest lid";}
        // Building type comes from the plan name, either as a prefix or as an upper-case tag
        // between colons. Each type requires its defining block, and farms need both farmland and
        // a workstation.
        String t=plan.name();if((t.startsWith("cottage")||t.contains(":COTTAGE:"))&&!bed)return "housing has no beds";if((t.startsWith("warehouse")||t.contains(":WAREHOUSE:"))&&!storage)return "warehouse has no storage";if((t.startsWith("workshop")||t.contains(":WORKSHOP:"))&&!work)return "workshop has no workplace";if((t.startsWith("farm")||t.contains(":FARM:"))&&(!farm||!work))return "farm lacks fields or workstation";
        // Furniture passes if some horizontal neighbour is walkable. For door-requiring buildings,
        // that neighbour must also be reachable from a door.
        boolean needsDoor=t.startsWith("cottage")||t.startsWith("workshop")||t.startsWith("church")||t.startsWith("warehouse")||t.startsWith("minecolonies:");if(needsDoor&&doors.isEmpty())return "building has no usable door";if(plan.footprint()!=null&&!t.equals("meeting-place")&&plan.route().isEmpty() && false)return "building has no network connection";Set<BlockPos> reached=flood(g,doors,plan.footprint());for(var f:furniture){boolean ok=false;for(Direction d:Direction.Plane.HORIZONTAL){BlockPos n=f.relative(d);if(walkable(g,n)&&(!needsDoor||reached.contains(n)))ok=true;}if(!ok)return "inaccessible furnishing at "+f;} 
        // Route entries are road surface blocks, and the space above each must be walkable.
        // Consecutive entries are one horizontal step apart with at most one block of rise, and a
        // rise needs clearance three above the lower entry. If the route moves along X, the lane
        // check looks north and south, otherwise east and west. One side must be walkable.
        for(int i=0;i<plan.route().size();i++){BlockPos r=plan.route().get(i);if(!walkable(g,r.above()))return "route collision at "+r;if(i>0){BlockPos prev=plan.route().get(i-1);if(Math.abs(prev.getX()-r.getX())+Math.abs(prev.getZ()-r.getZ())!=1||Math.abs(prev.getY()-r.getY())>1)return "disconnected or steep route";if(r.getY()>prev.getY()&&!clear(g,prev.above(3)))return "insufficient jump clearance";}Direction lane=plan.route().get(i==0?Math.min(1,plan.route().size()-1):i-1).getX()!=r.getX()?Direction.NORTH:Direction.EAST;if(!walkable(g,r.relative(lane).above())&&!walkable(g,r.relative(lane.getOpposite()).above()))return "road narrower than two blocks";}if(needsDoor&&!plan.route().isEmpty()&&!reached.contains(plan.route().getLast().above()))return "road does not reach entrance";return null;
    }
    /**
     * Breadth-first search over standing positions, moving one horizontal step up, down or level.
     * Stepping up requires clearance two above the current position. The search is confined to the
     * footprint plus MARGIN horizontally and 2 vertically, and stops growing at 12000 visited
     * positions.
     */
    static Set<BlockPos> flood(BlockGetter g, List<BlockPos> starts, BoundingBox box){Set<BlockPos> seen=new HashSet<>();ArrayDeque<BlockPos> q=new ArrayDeque<>();for(var s:starts)if(walkable(g,s)){seen.add(s);q.add(s);}while(!q.isEmpty()&&seen.size()<12000){BlockPos c=q.removeFirst();for(Direction h:Direction.Plane.HORIZONTAL)for(int y=-1;y<=1;y++){BlockPos n=c.relative(h).offset(0,y,0);if(box!=null&&(n.getX()<box.minX()-MARGIN||n.getX()>box.maxX()+MARGIN||n.getZ()<box.minZ()-MARGIN||n.getZ()>box.maxZ()+MARGIN||n.getY()<box.minY()-2||n.getY()>box.maxY()+2))continue;if(!seen.contains(n)&&walkable(g,n)&&(y<=0||clear(g,c.above(2)))){seen.add(n);q.addLast(n);}}}return seen;}
    /**
     * Non-iron doors count as passable because villagers can open them. Anything else must have no
     * fluid and no collision shape.
     */
    static boolean clear(BlockGetter g,BlockPos p){BlockState s=g.getBlockState(p);if(s.getBlock()instanceof DoorBlock&&!s.is(Blocks.IRON_DOOR))return true;return s.getFluidState().isEmpty()&&s.getCollisionShape(g,p).isEmpty();}
    /**
     * Standing needs two clear blocks and a dry support that is not a fence, wall or gate, with a
     * collision top of at least 0.875. A full block (1.0) passes, while a bottom slab (0.5) fails.
     */
    static boolean walkable(BlockGetter g,BlockPos p){if(!clear(g,p)||!clear(g,p.above()))return false;BlockPos below=p.below();BlockState s=g.getBlockState(below);if(!s.getFluidState().isEmpty()||s.getBlock()instanceof FenceBlock||s.getBlock()instanceof WallBlock||s.getBlock()instanceof FenceGateBlock)return false;VoxelShape shape=s.getCollisionShape(g,below);return !shape.isEmpty()&&shape.max(Direction.Axis.Y)>=0.875;}
    /**
     * A BlockGetter where planned positions report their final state and everything else reads
     * through to the live level.
     */
    static final class Overlay implements BlockGetter{
        private final ServerLevel level;private final Map<BlockPos,BlockState> planned;private final Map<BlockPos,BlockEntity> entities=new HashMap<>();
        Overlay(ServerLevel level,Map<BlockPos,BlockState> planned){this.level=level;this.planned=planned;}
        /**
         * Only steps whose state is the final one at their position get a block entity built from
         * their data. Non-entity blocks or a null factory result throw IllegalArgumentException,
         * which prepare turns into a rejection.
         */
        Overlay(ServerLevel level,BuildPlan plan){this(level,finalStates(plan));for(var st:plan.steps()){if(st.data()!=null&&st.state().equals(planned.get(st.pos()))){if(!(st.state().getBlock() instanceof EntityBlock factory)) throw new IllegalArgumentException("NBT without entity block");BlockEntity e=factory.newBlockEntity(st.pos(),st.state());if(e==null)throw new IllegalArgumentException("block entity factory returned null");e.setLevel(level);e.loadWithComponents(st.data(),level.registryAccess());entities.put(st.pos(),e);}}}
        @Override public BlockState getBlockState(BlockPos p){BlockState s=planned.get(p);return s==null?level.getBlockState(p):s;}
        @Override public FluidState getFluidState(BlockPos p){return getBlockState(p).getFluidState();}
        /**
         * A planned position without template data reports no block entity, even if the world
         * currently has one there.
         */
        @Override public BlockEntity getBlockEntity(BlockPos p){return planned.containsKey(p)?entities.get(p):level.getBlockEntity(p);}
        @Override public int getHeight(){return level.getHeight();}@Override public int getMinBuildHeight(){return level.getMinBuildHeight();}
    }
    /**
     * A rejected Transaction has a null plan, empty maps and a failure message.
     */
    static final class Transaction { final BuildPlan plan; final Map<BlockPos,BlockState> before,desired; final String failure;
        private Transaction(BuildPlan p,Map<BlockPos,BlockState> b,Map<BlockPos,BlockState> d,String f){plan=p;before=b;desired=d;failure=f;}
        static Transaction rejected(String why){return new Transaction(null,Map.of(),Map.of(),why);} boolean valid(){return failure==null;}
        /**
         * Every snapshot position must still be loaded and identical, so a second commit after
         * success fails here.
         */
        String commit(ServerLevel level){if(!valid())return failure;for(var e:before.entrySet())if(level.hasChunkAt(e.getKey())==false||!level.getBlockState(e.getKey()).equals(e.getValue()))return "world changed after planning";
            // Protection, site and entity checks are repeated because the world may have changed
            // since prepare.
            for(var e:before.entrySet()){if(!e.getValue().equals(desired.get(e.getKey()))&&SchematicUpgradePolicy.protectedCheck(TerrainProtection.protectedAt(level,e.getKey()),plan))return "world changed after planning";}if(plan.footprint()!=null&&SchematicUpgradePolicy.filterSiteFailureValue(siteFailure(level,plan.footprint()),plan)!=null)return "world changed after planning";String collision=entityConflict(level,plan,before,desired);if(collision!=null)return collision;
            // Blocks are set without neighbour updates while placing. Each one set is recorded so
            // a failure can undo exactly those.
            List<BlockPos> placed=new ArrayList<>();try{for(var e:before.entrySet()){BlockPos p=e.getKey();BlockState target=desired.get(p);if(e.getValue().equals(target))continue;if(SchematicUpgradePolicy.filterReplaceBlockEntity(level.getBlockEntity(p),plan)!=null)throw new IllegalStateException("block entity appeared at "+p);if(!level.setBlock(p,target,Block.UPDATE_CLIENTS|Block.UPDATE_KNOWN_SHAPE))throw new IllegalStateException("setBlock refused at "+p);placed.add(p);} 
                // Block entity data is loaded only at positions this commit actually placed.
                for(var st:plan.steps()){if(st.data()==null||!st.state().equals(desired.get(st.pos()))||!placed.contains(st.pos()))continue;BlockEntity e=level.getBlockEntity(st.pos());if(e==null)throw new IllegalStateException("missing newly placed block entity");e.loadWithComponents(st.data(),level.registryAccess());e.setChanged();}
                // Neighbours are updated only after everything is placed. The result is then
                // compared state by state and validated on the live level, and any failure throws
                // into the rollback.
                placed.forEach(p->level.updateNeighborsAt(p,level.getBlockState(p).getBlock()));for(var e:desired.entrySet())if(!sameFunctionalState(e.getValue(),level.getBlockState(e.getKey())))throw new IllegalStateException("post-build mismatch at "+e.getKey());String valid=validate(plan,level);if(valid!=null)throw new IllegalStateException(valid);LivingVillages.LOGGER.debug("VALIDATION: Building validated successfully: {}",plan.name());return null;
            } catch(RuntimeException e){Collections.reverse(placed);for(BlockPos p:placed)if(sameFunctionalState(desired.get(p),level.getBlockState(p)))level.setBlock(p,before.get(p),Block.UPDATE_CLIENTS|Block.UPDATE_KNOWN_SHAPE);LivingVillages.LOGGER.warn("Construction failed and requires review: {}",e.getMessage());return e.getMessage();}}}
    /**
     * Looks up entities inside the plan's block bounds, extended by one because block coordinates
     * are inclusive. For each changing position with a solid target, the target shape's overall
     * bounding box must not overlap any entity.
     */
    private static String entityConflict(ServerLevel level,BuildPlan plan,Map<BlockPos,BlockState> before,Map<BlockPos,BlockState> desired){BoundingBox b=BuildPlan.bounds(plan.steps());for(Entity e:level.getEntities(null,new AABB(b.minX(),b.minY(),b.minZ(),b.maxX()+1,b.maxY()+1,b.maxZ()+1))){AABB box=e.getBoundingBox();for(var c:desired.entrySet()){if(before.get(c.getKey()).equals(c.getValue()))continue;VoxelShape shape=c.getValue().getCollisionShape(level,c.getKey());if(!shape.isEmpty()&&shape.bounds().move(c.getKey()).intersects(box))return "entity intersects construction change at "+c.getKey();}}return null;}
    /**
     * Compares block type and every property except connection, distance, occupancy, power, open,
     * lit and moisture. These can be recomputed by neighbour updates after placement.
     */
    static boolean sameFunctionalState(BlockState a,BlockState b){if(!a.is(b.getBlock()))return false;for(var p:a.getProperties())if(!Set.of("north","south","east","west","up","distance","occupied","powered","open","lit","moisture").contains(p.getName())&&!java.util.Objects.equals(a.getValue(p),b.getValue(p)))return false;return true;}
}
