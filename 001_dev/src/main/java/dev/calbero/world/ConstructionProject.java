/*
 * Holds a settlement build plan as an ordered list of PlannedBlock entries, each a position, a
 * material item id, a block id and a placed flag, together with metadata such as kind, district
 * type, lead planner, design seed and complexity. Callers append blocks with addBlock, take the
 * next unplaced ones in list order with nextPending or nextPendingBatch, and report each placement
 * through markPlaced. markPlaced moves status from PLANNED to ACTIVE and on to COMPLETE.
 * markComplete then stamps the completion time once. save and load round-trip everything through
 * NBT, and load keeps defaults for optional keys that are absent.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ConstructionProject {
    private final UUID id;
    private final UUID settlementId;
    private final String dimension;
    private final String name;
    private final long createdAt;
    /**
     * List order is the build order. nextPending, nextPendingBatch and markPlaced all scan from
     * the front.
     */
    private final List<PlannedBlock> blocks = new ArrayList<>();
    private Status status = Status.PLANNED;
    private Kind kind = Kind.MANUAL;
    private String districtType;
    private UUID leadPlannerId;
    private long designSeed;
    private double complexity = 1.0;
    /**
     * Zero means no completion time has been stamped yet. markComplete relies on this, so a real
     * completion time of 0 would be stamped again.
     */
    private long completedAt;

    public ConstructionProject(UUID id, UUID settlementId, String dimension, String name, long createdAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.dimension = dimension;
        this.name = name;
        this.createdAt = createdAt;
        // The default seed is derived from the id alone, so the same id always gives the same seed
        // unless setDesignSeed or a saved design_seed replaces it.
        this.designSeed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    public UUID id() {
        return id;
    }

    public UUID settlementId() {
        return settlementId;
    }

    public String dimension() {
        return dimension;
    }

    public String name() {
        return name;
    }

    public long createdAt() {
        return createdAt;
    }

    /**
     * Returns the live list, so changes made through it affect progress, complete and save
     * directly.
     */
    public List<PlannedBlock> blocks() {
        return blocks;
    }

    public Status status() {
        return status;
    }

    public Kind kind() {
        return kind;
    }

    public String districtType() {
        return districtType;
    }

    public UUID leadPlannerId() {
        return leadPlannerId;
    }

    public long designSeed() {
        return designSeed;
    }

    public double complexity() {
        return complexity;
    }

    public long completedAt() {
        return completedAt;
    }

    public int totalBlocks() {
        return blocks.size();
    }

    public long placedBlocks() {
        return blocks.stream().filter(PlannedBlock::placed).count();
    }

    public double progress() {
        // An empty plan reports 0.0 to avoid dividing by zero. For example, 3 placed blocks out of
        // 12 give 0.25.
        return blocks.isEmpty() ? 0.0D : (double) placedBlocks() / blocks.size();
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setKind(Kind kind) {
        // A null kind is turned into MANUAL, which keeps kind.name() in save from hitting a null.
        this.kind = kind == null ? Kind.MANUAL : kind;
    }

    public void setDistrictType(String districtType) {
        this.districtType = districtType;
    }

    public void setLeadPlannerId(UUID leadPlannerId) {
        this.leadPlannerId = leadPlannerId;
    }

    public void setDesignSeed(long designSeed) {
        this.designSeed = designSeed;
    }

    public void setComplexity(double complexity) {
        // Values below 0.25 are raised to 0.25, so 0.1 is stored as 0.25 while 2.0 is kept as is.
        this.complexity = Math.max(0.25D, complexity);
    }

    public void addBlock(BlockPos pos, String materialItemId, String blockId) {
        blocks.add(new PlannedBlock(pos, materialItemId, blockId));
    }

    public Optional<PlannedBlock> nextPending() {
        return blocks.stream().filter(block -> !block.placed()).findFirst();
    }

    /**
     * Gathers unplaced blocks in list order until the batch reaches max(1, count). A count of 0 or
     * less still returns one block when any is pending. The result holds the project's own
     * PlannedBlock objects, so marking them placed directly skips the status update done by
     * markPlaced.
     */
    public List<PlannedBlock> nextPendingBatch(int count) {
        ArrayList<PlannedBlock> batch = new ArrayList<>();
        for (PlannedBlock block : blocks) {
            if (block.placed()) {
                continue;
            }
            batch.add(block);
            if (batch.size() >= Math.max(1, count)) {
                break;
            }
        }
        return batch;
    }

    public boolean complete() {
        // A plan with no blocks is never complete, so an empty project cannot reach COMPLETE.
        return !blocks.isEmpty() && blocks.stream().allMatch(PlannedBlock::placed);
    }

    /**
     * Only the first block at an equal position is flagged. The status is then recomputed from the
     * whole list regardless of whether a match was found.
     */
    public void markPlaced(BlockPos pos) {
        blocks.stream()
            .filter(block -> block.pos().equals(pos))
            .findFirst()
            .ifPresent(PlannedBlock::markPlaced);
        // Once every block is placed the status becomes COMPLETE whatever it was before, CANCELLED
        // included. Otherwise only PLANNED is moved, to ACTIVE.
        if (complete()) {
            status = Status.COMPLETE;
        } else if (status == Status.PLANNED) {
            status = Status.ACTIVE;
        }
    }

    /**
     * Returns true only when this call changed something, either by setting COMPLETE or by
     * stamping the time. For example, after markPlaced has already set COMPLETE, the first
     * markComplete(5000) stamps 5000 and returns true, and any later call returns false and keeps
     * 5000.
     */
    public boolean markComplete(long completionTime) {
        if (!complete()) {
            return false;
        }
        boolean changed = status != Status.COMPLETE || completedAt == 0L;
        status = Status.COMPLETE;
        if (completedAt == 0L) {
            completedAt = completionTime;
        }
        return changed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putString("dimension", dimension);
        tag.putString("name", name);
        tag.putLong("created_at", createdAt);
        tag.putString("status", status.name());
        tag.putString("kind", kind.name());
        if (districtType != null) {
            tag.putString("district_type", districtType);
        }
        if (leadPlannerId != null) {
            tag.putUUID("lead_planner_id", leadPlannerId);
        }
        tag.putLong("design_seed", designSeed);
        tag.putDouble("complexity", complexity);
        tag.putLong("completed_at", completedAt);
        ListTag blockTags = new ListTag();
        // Adding at the current size appends, which keeps the saved list in build order.
        blocks.forEach(block -> blockTags.add(blockTags.size(), block.save()));
        tag.put("blocks", blockTags);
        return tag;
    }

    public static ConstructionProject load(CompoundTag tag) {
        ConstructionProject project = new ConstructionProject(
            tag.getUUID("id"),
            tag.getUUID("settlement_id"),
            tag.getString("dimension"),
            tag.getString("name"),
            tag.getLong("created_at")
        );
        if (tag.contains("status")) {
            // No fallback is applied to status here, so a name matching no constant ends the load
            // with IllegalArgumentException.
            project.status = Status.valueOf(tag.getString("status"));
        }
        if (tag.contains("kind")) {
            try {
                project.kind = Kind.valueOf(tag.getString("kind"));
            } catch (IllegalArgumentException ignored) {
                project.kind = Kind.MANUAL;
            }
        }
        if (tag.contains("district_type")) {
            project.districtType = tag.getString("district_type");
        }
        if (tag.hasUUID("lead_planner_id")) {
            project.leadPlannerId = tag.getUUID("lead_planner_id");
        }
        // Without a saved seed, the id-derived seed set by the constructor remains.
        if (tag.contains("design_seed")) {
            project.designSeed = tag.getLong("design_seed");
        }
        if (tag.contains("complexity")) {
            // The 0.25 floor is applied again so that saved data cannot bypass the setComplexity
            // clamp.
            project.complexity = Math.max(0.25D, tag.getDouble("complexity"));
        }
        project.completedAt = tag.getLong("completed_at");
        // getList with type 10, the compound type, returns an empty list when the key is missing
        // or holds another element type. In that case the project loads with no blocks.
        ListTag blockTags = tag.getList("blocks", 10);
        for (int i = 0; i < blockTags.size(); i++) {
            project.blocks.add(PlannedBlock.load(blockTags.getCompound(i)));
        }
        return project;
    }

    public enum Status {
        PLANNED,
        ACTIVE,
        COMPLETE,
        CANCELLED
    }

    public enum Kind {
        MANUAL,
        ROAD,
        HOUSE,
        MULTIFAMILY_HOUSE,
        ROW_HOUSE,
        MARKET,
        WORKSHOP,
        WAREHOUSE,
        CIVIC_BUILDING,
        SCHOOL,
        UNIVERSITY,
        CLINIC,
        FIRE_STATION,
        POST_OFFICE,
        COURTHOUSE,
        INDUSTRIAL_BUILDING,
        COMMERCIAL_BUILDING,
        WALL,
        WATCHTOWER,
        GATEHOUSE,
        KEEP,
        CASTLE,
        HIGH_RISE,
        MIXED_USE_BLOCK,
        OUTPOST
    }

    /**
     * One target block of the plan. Its placed flag only turns true, through markPlaced or load,
     * and nothing here resets it.
     */
    public static final class PlannedBlock {
        private final BlockPos pos;
        private final String materialItemId;
        private final String blockId;
        private boolean placed;

        public PlannedBlock(BlockPos pos, String materialItemId, String blockId) {
            this.pos = pos.immutable();
            this.materialItemId = materialItemId;
            this.blockId = blockId;
        }

        public BlockPos pos() {
            return pos;
        }

        public String materialItemId() {
            return materialItemId;
        }

        public String blockId() {
            return blockId;
        }

        public boolean placed() {
            return placed;
        }

        public void markPlaced() {
            placed = true;
        }

        /**
         * Package-private because only the enclosing project's save writes blocks. The position is
         * stored flat as x, y and z.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            tag.putString("material_item_id", materialItemId);
            tag.putString("block_id", blockId);
            tag.putBoolean("placed", placed);
            return tag;
        }

        static PlannedBlock load(CompoundTag tag) {
            PlannedBlock block = new PlannedBlock(
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                tag.getString("material_item_id"),
                tag.getString("block_id")
            );
            // The placed flag is restored after construction because the constructor always starts
            // it as false.
            block.placed = tag.getBoolean("placed");
            return block;
        }
    }
}
