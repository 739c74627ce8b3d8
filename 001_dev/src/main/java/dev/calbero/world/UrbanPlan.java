/*
 * Holds a settlement's planning state: its districts, a list of road hubs kept apart by spacing,
 * and two ordered maps of weights for architecture traits and planning priorities. It also keeps
 * the time of the last planning pass and a counter of passes. adaptArchitecture and adaptPriority
 * clamp the weights. addDistrict creates a district with a random id and registers its center as a
 * road hub. save and load write the plan to NBT, storing each map as a list of key/value compounds
 * so insertion order survives. The getters return the live lists and maps, so callers can change
 * them directly.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class UrbanPlan {
    private final List<District> districts = new ArrayList<>();
    private final List<BlockPos> roadHubs = new ArrayList<>();
    private final Map<String, Double> architecture = new LinkedHashMap<>();
    private final Map<String, Double> planningPriorities = new LinkedHashMap<>();
    private long lastPlannedAt;
    private int planningGeneration;

    /**
     * These defaults stay in place after load unless the saved tag carries its own list for that
     * map.
     */
    public UrbanPlan() {
        architecture.put("density", 0.35);
        architecture.put("verticality", 0.15);
        architecture.put("defense", 0.20);
        architecture.put("commerce", 0.25);
        architecture.put("industry", 0.15);
        architecture.put("road_quality", 0.20);
        architecture.put("mixed_use", 0.20);

        planningPriorities.put("housing", 0.7);
        planningPriorities.put("food", 0.85);
        planningPriorities.put("industry", 0.35);
        planningPriorities.put("trade", 0.30);
        planningPriorities.put("defense", 0.25);
        planningPriorities.put("roads", 0.40);
        planningPriorities.put("expansion", 0.25);
    }

    public List<District> districts() {
        return districts;
    }

    public List<BlockPos> roadHubs() {
        return roadHubs;
    }

    public Map<String, Double> architecture() {
        return architecture;
    }

    public Map<String, Double> planningPriorities() {
        return planningPriorities;
    }

    public long lastPlannedAt() {
        return lastPlannedAt;
    }

    public int planningGeneration() {
        return planningGeneration;
    }

    /**
     * An absent architecture key reads as 0.0, while an absent priority key reads as 0.25.
     */
    public double architecture(String key) {
        return architecture.getOrDefault(key, 0.0);
    }

    public double priority(String key) {
        return planningPriorities.getOrDefault(key, 0.25);
    }

    /**
     * Records when planning last ran and counts the runs; each call adds one to the generation.
     */
    public void markPlanned(long gameTime) {
        this.lastPlannedAt = gameTime;
        planningGeneration++;
    }

    /**
     * Starts from 0.0 if the key is absent and clamps to 0 to 1.5, so density 0.35 plus 1.3 is
     * stored as 1.5.
     */
    public void adaptArchitecture(String key, double delta) {
        architecture.put(key, clamp(architecture(key) + delta, 0.0, 1.5));
    }

    /**
     * Starts from 0.25 if the key is absent and clamps to 0.05 to 2.5, so 0.25 minus 0.5 is stored
     * as 0.05.
     */
    public void adaptPriority(String key, double delta) {
        planningPriorities.put(key, clamp(priority(key) + delta, 0.05, 2.5));
    }

    public void addRoadHub(BlockPos hub) {
        // distSqr below 36 means another hub already lies closer than 6 blocks, and the new
        // position is skipped. A hub exactly 6 blocks away is still added.
        if (roadHubs.stream().noneMatch(existing -> existing.distSqr(hub) < 36.0)) {
            roadHubs.add(hub.immutable());
        }
    }

    public District addDistrict(DistrictType type, BlockPos center, int radius, double intensity, long createdAt) {
        // The District constructor clamps the radius and intensity. The center is offered as a
        // road hub, but the spacing rule can drop it.
        District district = new District(UUID.randomUUID(), type, center, radius, intensity, createdAt);
        districts.add(district);
        addRoadHub(center);
        return district;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("last_planned_at", lastPlannedAt);
        tag.putInt("planning_generation", planningGeneration);
        tag.put("architecture", saveDoubleMap(architecture));
        tag.put("planning_priorities", saveDoubleMap(planningPriorities));
        ListTag districtsTag = new ListTag();
        districts.forEach(district -> districtsTag.add(districtsTag.size(), district.save()));
        tag.put("districts", districtsTag);
        ListTag hubsTag = new ListTag();
        for (BlockPos hub : roadHubs) {
            CompoundTag hubTag = new CompoundTag();
            hubTag.putInt("x", hub.getX());
            hubTag.putInt("y", hub.getY());
            hubTag.putInt("z", hub.getZ());
            hubsTag.add(hubsTag.size(), hubTag);
        }
        tag.put("road_hubs", hubsTag);
        return tag;
    }

    public static UrbanPlan load(CompoundTag tag) {
        UrbanPlan plan = new UrbanPlan();
        plan.lastPlannedAt = tag.getLong("last_planned_at");
        plan.planningGeneration = tag.getInt("planning_generation");

        // Replaces the defaults only when the saved entry exists as a list. Otherwise the
        // constructor defaults remain.
        if (tag.contains("architecture", Tag.TAG_LIST)) {
            plan.architecture.clear();
            plan.architecture.putAll(loadDoubleMap(tag.getList("architecture", Tag.TAG_COMPOUND)));
        }
        if (tag.contains("planning_priorities", Tag.TAG_LIST)) {
            plan.planningPriorities.clear();
            plan.planningPriorities.putAll(loadDoubleMap(tag.getList("planning_priorities", Tag.TAG_COMPOUND)));
        }

        // A missing list yields no entries, so a plan saved without districts or hubs loads with
        // empty lists.
        ListTag districtsTag = tag.getList("districts", Tag.TAG_COMPOUND);
        for (int i = 0; i < districtsTag.size(); i++) {
            plan.districts.add(District.load(districtsTag.getCompound(i)));
        }

        ListTag hubsTag = tag.getList("road_hubs", Tag.TAG_COMPOUND);
        for (int i = 0; i < hubsTag.size(); i++) {
            CompoundTag hubTag = hubsTag.getCompound(i);
            // Hubs are added directly rather than through addRoadHub, so the saved order is kept
            // and the spacing check is not applied again.
            plan.roadHubs.add(new BlockPos(hubTag.getInt("x"), hubTag.getInt("y"), hubTag.getInt("z")));
        }
        return plan;
    }

    private static ListTag saveDoubleMap(Map<String, Double> map) {
        ListTag list = new ListTag();
        map.forEach((key, value) -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString("key", key);
            entryTag.putDouble("value", value);
            list.add(list.size(), entryTag);
        });
        return list;
    }

    private static Map<String, Double> loadDoubleMap(ListTag list) {
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.getCompound(i);
            // If a key repeats, the later value wins but the key keeps its first position in the
            // map.
            result.put(entryTag.getString("key"), entryTag.getDouble("value"));
        }
        return result;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A typed circular zone inside the plan whose intensity can be raised or lowered later with
     * reinforce.
     */
    public static final class District {
        private final UUID id;
        private final DistrictType type;
        private final BlockPos center;
        private final int radius;
        private final long createdAt;
        private double intensity;

        public District(UUID id, DistrictType type, BlockPos center, int radius, double intensity, long createdAt) {
            this.id = id;
            this.type = type;
            this.center = center.immutable();
            // The radius has no upper bound here, only a floor of 6.
            this.radius = Math.max(6, radius);
            // Keeps the intensity within 0.1 to 2.0, so 3.0 becomes 2.0 and 0 becomes 0.1.
            this.intensity = Math.max(0.1, Math.min(2.0, intensity));
            this.createdAt = createdAt;
        }

        public UUID id() {
            return id;
        }

        public DistrictType type() {
            return type;
        }

        public BlockPos center() {
            return center;
        }

        public int radius() {
            return radius;
        }

        public double intensity() {
            return intensity;
        }

        public long createdAt() {
            return createdAt;
        }

        /**
         * A negative amount weakens the district, but the intensity never drops below 0.1 or rises
         * above 2.0.
         */
        public void reinforce(double amount) {
            this.intensity = Math.max(0.1, Math.min(2.0, intensity + amount));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("type", type.name());
            tag.putInt("x", center.getX());
            tag.putInt("y", center.getY());
            tag.putInt("z", center.getZ());
            tag.putInt("radius", radius);
            tag.putDouble("intensity", intensity);
            tag.putLong("created_at", createdAt);
            return tag;
        }

        /**
         * The type is stored by its enum name. Rebuilding through the constructor reapplies the
         * radius and intensity clamps.
         */
        static District load(CompoundTag tag) {
            return new District(
                    tag.getUUID("id"),
                    DistrictType.valueOf(tag.getString("type")),
                    new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                    tag.getInt("radius"),
                    tag.getDouble("intensity"),
                    tag.getLong("created_at"));
        }
    }

    public enum DistrictType {
        RESIDENTIAL, MIXED_USE, COMMERCIAL, INDUSTRIAL, CIVIC, MILITARY,
        LOGISTICS, AGRICULTURAL, OLD_TOWN, EXPANSION
    }
}
