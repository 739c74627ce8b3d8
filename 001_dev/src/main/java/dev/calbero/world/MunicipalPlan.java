/*
 * Keeps a settlement's demand and capacity figures for each service and picks the service with the
 * largest relative shortfall. Callers feed each service's figures through assess, then call
 * finishAssessment to stamp the time and recompute the most critical service from gap. Until
 * finishAssessment runs, mostCriticalService still reflects the previous assessment. save and load
 * persist all figures through NBT.
 */
package dev.calbero.world;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class MunicipalPlan {
    public enum Service {HOUSING, FOOD_RESERVE, LOGISTICS, ROADS, PUBLIC_SAFETY,
        CIVIC_ADMINISTRATION, EDUCATION, HEALTHCARE, FIRE_RESPONSE, POSTAL, JUSTICE, RESEARCH}

    /**
     * The constructor fills both EnumMaps with 0.0 for every service, so lookups always find a
     * value and getOrDefault is only a backstop.
     */
    private final Map<Service, Double> demand = new EnumMap<>(Service.class);
    private final Map<Service, Double> capacity = new EnumMap<>(Service.class);
    private long lastAssessmentAt;
    private Service mostCriticalService = Service.HOUSING;

    public MunicipalPlan() {
        for (Service service : Service.values()) {
            demand.put(service, 0.0D);
            capacity.put(service, 0.0D);
        }
    }

    public double demand(Service service) { return demand.getOrDefault(service, 0.0D); }
    public double capacity(Service service) { return capacity.getOrDefault(service, 0.0D); }
    public long lastAssessmentAt() { return lastAssessmentAt; }
    public Service mostCriticalService() { return mostCriticalService; }

    // Unmet share of demand, clamped to [0, 2]; zero when there is no demand.
    public double gap(Service service) {
        double currentDemand = demand(service);
        // Example: demand 10 and capacity 4 give (10 - 4) / 10 = 0.6, while demand 10 and capacity
        // 15 give -0.5, which is clamped to 0.
        return currentDemand <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(2.0D, (currentDemand - capacity(service)) / currentDemand));
    }

    public void assess(Service service, double currentDemand, double currentCapacity) {
        // Negative inputs are stored as 0, so a service given negative demand reports a gap of 0.
        demand.put(service, Math.max(0.0D, currentDemand));
        capacity.put(service, Math.max(0.0D, currentCapacity));
    }

    public void finishAssessment(long gameTime) {
        lastAssessmentAt = gameTime;
        Service critical = Service.HOUSING;
        // Gaps are never below 0, so starting at -1 guarantees a service is chosen. The strict
        // comparison keeps the earlier service in enum order on ties, so when every gap is 0,
        // HOUSING is chosen.
        double maximumGap = -1.0D;
        for (Service service : Service.values()) {
            double serviceGap = gap(service);
            if (serviceGap > maximumGap) { maximumGap = serviceGap; critical = service; }
        }
        mostCriticalService = critical;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("last_assessment_at", lastAssessmentAt);
        tag.putString("most_critical", mostCriticalService.name());
        CompoundTag demandTag = new CompoundTag();
        CompoundTag capacityTag = new CompoundTag();
        for (Service service : Service.values()) {
            demandTag.putDouble(service.name(), demand(service));
            capacityTag.putDouble(service.name(), capacity(service));
        }
        tag.put("demand", demandTag);
        tag.put("capacity", capacityTag);
        return tag;
    }

    public static MunicipalPlan load(CompoundTag tag) {
        MunicipalPlan plan = new MunicipalPlan();
        plan.lastAssessmentAt = tag.getLong("last_assessment_at");
        // A missing key keeps the constructor's HOUSING default, and an unknown name also resets
        // to HOUSING.
        if (tag.contains("most_critical")) {
            try { plan.mostCriticalService = Service.valueOf(tag.getString("most_critical")); }
            catch (IllegalArgumentException ignored) { plan.mostCriticalService = Service.HOUSING; }
        }
        CompoundTag demandTag = tag.getCompound("demand");
        CompoundTag capacityTag = tag.getCompound("capacity");
        for (Service service : Service.values()) {
            // Services absent from the saved compound keep their 0.0 from the constructor, and
            // stored negatives are clamped to 0 as in assess.
            if (demandTag.contains(service.name())) plan.demand.put(service, Math.max(0.0D, demandTag.getDouble(service.name())));
            if (capacityTag.contains(service.name())) plan.capacity.put(service, Math.max(0.0D, capacityTag.getDouble(service.name())));
        }
        return plan;
    }
}
