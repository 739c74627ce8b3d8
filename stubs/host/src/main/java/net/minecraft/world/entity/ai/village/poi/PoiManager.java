// Stand-in for Minecraft's PoiManager: the points of interest of one dimension, found by type and distance,
// with tickets taken (take) and given back (release) by the villagers that use them. The host's ServerLevel
// adds and removes points as blocks are set, and saves the tickets with the level.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

public class PoiManager {
    /** Furthest section distance sectionsToVillage looks. */
    public static final int MAX_VILLAGE_DISTANCE = 6;
    /** Chunk (packed) -> the points in it. */
    private final Map<Long, Map<BlockPos, PoiRecord>> byChunk = new HashMap<>();
    private boolean dirty;

    public PoiManager() {
    }

    /** Points whose squared distance to center is at most radius squared, nearest first. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius, Occupancy occupancy) {
        long radiusSqr = (long) radius * radius;
        return getInSquare(typePredicate, center, radius, occupancy)
                .filter(record -> record.getPos().distSqr(center) <= radiusSqr);
    }

    /** Points within radius blocks along x and z (any y), nearest first. */
    public Stream<PoiRecord> getInSquare(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius, Occupancy occupancy) {
        List<PoiRecord> found = new ArrayList<>();
        int minCx = (center.getX() - radius) >> 4;
        int maxCx = (center.getX() + radius) >> 4;
        int minCz = (center.getZ() - radius) >> 4;
        int maxCz = (center.getZ() + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                Map<BlockPos, PoiRecord> chunk = byChunk.get(ChunkPos.asLong(cx, cz));
                if (chunk == null) {
                    continue;
                }
                for (PoiRecord record : chunk.values()) {
                    BlockPos pos = record.getPos();
                    if (Math.abs(pos.getX() - center.getX()) <= radius && Math.abs(pos.getZ() - center.getZ()) <= radius
                            && typePredicate.test(record.getPoiType()) && occupancy.getTest().test(record)) {
                        found.add(record);
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble((PoiRecord record) -> record.getPos().distSqr(center))
                .thenComparing(PoiRecord::getPos));
        return found.stream();
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                    BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(typePredicate, center, radius, occupancy).map(PoiRecord::getPos).filter(posPredicate);
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                   BlockPos center, int radius, Occupancy occupancy) {
        return findAll(typePredicate, posPredicate, center, radius, occupancy).findFirst();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(typePredicate, center, radius, occupancy).map(PoiRecord::getPos).findFirst();
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate,
                                          BlockPos center, int radius, Occupancy occupancy) {
        return find(typePredicate, posPredicate, center, radius, occupancy);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(typePredicate, center, radius, occupancy).count();
    }

    /** Takes a ticket of the nearest point with space that both predicates accept; its position, or empty. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate, BiPredicate<Holder<PoiType>, BlockPos> combinedPredicate,
                                   BlockPos center, int radius) {
        Optional<PoiRecord> record = getInRange(typePredicate, center, radius, Occupancy.HAS_SPACE)
                .filter(candidate -> combinedPredicate.test(candidate.getPoiType(), candidate.getPos()))
                .findFirst();
        record.ifPresent(PoiRecord::acquireTicket);
        return record.map(PoiRecord::getPos);
    }

    /** Host side: takes a ticket of the point at the position; false when there is none or it is full. */
    public boolean take(BlockPos pos) {
        PoiRecord record = getRecord(pos);
        return record != null && record.acquireTicket();
    }

    /** Gives back a ticket of the point at the position; false when there is none or none was taken. */
    public boolean release(BlockPos pos) {
        PoiRecord record = getRecord(pos);
        return record != null && record.releaseTicket();
    }

    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> typePredicate) {
        PoiRecord record = getRecord(pos);
        return record != null && typePredicate.test(record.getPoiType());
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(getRecord(pos)).map(PoiRecord::getPoiType);
    }

    public int getFreeTickets(BlockPos pos) {
        PoiRecord record = getRecord(pos);
        return record == null ? 0 : record.getFreeTickets();
    }

    /** Host side: the point at the position, or null. */
    public PoiRecord getRecord(BlockPos pos) {
        Map<BlockPos, PoiRecord> chunk = byChunk.get(ChunkPos.asLong(pos));
        return chunk == null ? null : chunk.get(pos);
    }

    /** Adds a point with all tickets free (replacing one at the same position). */
    public void add(BlockPos pos, Holder<PoiType> type) {
        put(new PoiRecord(pos, type, type.value().maxTickets(), this::setDirty));
    }

    private void put(PoiRecord record) {
        byChunk.computeIfAbsent(ChunkPos.asLong(record.getPos()), key -> new LinkedHashMap<>()).put(record.getPos(), record);
        setDirty();
    }

    public void remove(BlockPos pos) {
        long key = ChunkPos.asLong(pos);
        Map<BlockPos, PoiRecord> chunk = byChunk.get(key);
        if (chunk != null && chunk.remove(pos) != null) {
            if (chunk.isEmpty()) {
                byChunk.remove(key);
            }
            setDirty();
        }
    }

    /** Sections (chessboard distance, 0..6) from the section to the nearest section holding a village point. */
    public int sectionsToVillage(SectionPos section) {
        int best = MAX_VILLAGE_DISTANCE;
        for (int cx = section.x() - MAX_VILLAGE_DISTANCE; cx <= section.x() + MAX_VILLAGE_DISTANCE; cx++) {
            for (int cz = section.z() - MAX_VILLAGE_DISTANCE; cz <= section.z() + MAX_VILLAGE_DISTANCE; cz++) {
                Map<BlockPos, PoiRecord> chunk = byChunk.get(ChunkPos.asLong(cx, cz));
                if (chunk == null) {
                    continue;
                }
                for (PoiRecord record : chunk.values()) {
                    if (PoiTypes.isVillageType(record.getPoiType())) {
                        SectionPos at = SectionPos.of(record.getPos());
                        int distance = Math.max(Math.abs(at.x() - section.x()),
                                Math.max(Math.abs(at.y() - section.y()), Math.abs(at.z() - section.z())));
                        best = Math.min(best, distance);
                    }
                }
            }
        }
        return best;
    }

    /** Host side: every point, in no particular order. */
    public Stream<PoiRecord> all() {
        return byChunk.values().stream().flatMap(chunk -> chunk.values().stream());
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty() {
        dirty = true;
    }

    /** Host side: the points as a list of {pos, type, free_tickets}. */
    public ListTag save() {
        ListTag list = new ListTag();
        all().sorted(Comparator.comparing(PoiRecord::getPos)).forEach(record -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", record.getPos().asLong());
            tag.putString("type", record.getPoiType().unwrapKey().map(key -> key.location().toString()).orElse(""));
            tag.putInt("free_tickets", record.getFreeTickets());
            list.add(tag);
        });
        dirty = false;
        return list;
    }

    /** Host side: restores the points saved by save(); types no longer known are dropped. */
    public void load(ListTag list) {
        byChunk.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("type"));
            Optional<Holder<PoiType>> type = id == null ? Optional.empty() : PoiTypes.byId(id);
            if (type.isPresent()) {
                int free = Math.max(0, Math.min(tag.getInt("free_tickets"), type.get().value().maxTickets()));
                put(new PoiRecord(BlockPos.of(tag.getLong("pos")), type.get(), free, this::setDirty));
            }
        }
        dirty = false;
    }

    /** Which points a search accepts by their tickets. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace),
        IS_OCCUPIED(PoiRecord::isOccupied),
        ANY(record -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

        public Predicate<? super PoiRecord> getTest() {
            return test;
        }
    }
}
