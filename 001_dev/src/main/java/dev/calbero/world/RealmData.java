/*
 * Holds one realm's mutable state: member settlements anchored on a fixed capital, four weights,
 * one governor per settlement, and when each settlement last attended council. Scalar weights
 * change through setters that clamp into fixed ranges, while the collections are handed out live.
 * save writes everything into one compound tag, and load rebuilds an instance through the
 * constructor and then re-adds the capital, so a loaded realm's settlement set always holds its
 * capital.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A domain made of settlements around a capital, with governors and council attendance.
 */
public final class RealmData {
    private final UUID id;
    private String name;
    private final UUID capitalSettlementId;
    private final long foundedAt;
    /**
     * Insertion-ordered, so saved order follows joining order, with the capital first from the
     * constructor.
     */
    private final Set<UUID> settlements = new LinkedHashSet<>();
    /**
     * These defaults apply to a new realm, and load keeps them when the matching key is absent.
     */
    private double cohesion = 0.65;
    private double expansionDrive = 0.35;
    private double administrativeCapacity = 0.25;
    private double centralization = 0.35;
    private long lastCouncilAt;
    /**
     * Maps settlement id to governing citizen id; a later setGovernor for the same settlement
     * replaces the earlier one.
     */
    private final Map<UUID, UUID> governors = new LinkedHashMap<>();
    /**
     * Maps settlement id to the game time of its latest council attendance.
     */
    private final Map<UUID, Long> lastAttendance = new LinkedHashMap<>();

    public RealmData(UUID id, String name, UUID capitalSettlementId, long foundedAt) {
        this.id = id;
        this.name = name;
        this.capitalSettlementId = capitalSettlementId;
        this.foundedAt = foundedAt;
        settlements.add(capitalSettlementId);
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public UUID capitalSettlementId() { return capitalSettlementId; }
    public long foundedAt() { return foundedAt; }
    /**
     * The collection accessors return live objects, so callers can change membership, governors
     * and attendance without the null checks and clamping of the methods below.
     */
    public Set<UUID> settlements() { return settlements; }
    public double cohesion() { return cohesion; }
    public double expansionDrive() { return expansionDrive; }
    public double administrativeCapacity() { return administrativeCapacity; }
    public double centralization() { return centralization; }
    public long lastCouncilAt() { return lastCouncilAt; }
    public Map<UUID, UUID> governors() { return governors; }
    public Map<UUID, Long> lastAttendance() { return lastAttendance; }

    public void addSettlement(UUID settlementId) { settlements.add(settlementId); }
    /**
     * Clamped to [0.05, 1.5]: 2.0 stores 1.5 and 0 stores 0.05.
     */
    public void setExpansionDrive(double value) { expansionDrive = Math.max(0.05, Math.min(1.5, value)); }
    /**
     * Adds to the current value rather than replacing it, then clamps to [0, 1.5]: 1.4 plus 0.3
     * stores 1.5.
     */
    public void reinforceCohesion(double amount) { cohesion = Math.max(0.0, Math.min(1.5, cohesion + amount)); }
    /**
     * Clamped to [0, 2]; centralization below is clamped to [0, 1].
     */
    public void setAdministrativeCapacity(double value) { administrativeCapacity = Math.max(0.0, Math.min(2.0, value)); }
    public void setCentralization(double value) { centralization = Math.max(0.0, Math.min(1.0, value)); }
    /**
     * Skips the call when either id is null, so this method never puts a null key or value into
     * the map.
     */
    public void setGovernor(UUID settlementId, UUID citizenId) { if (settlementId != null && citizenId != null) governors.put(settlementId, citizenId); }
    /**
     * The council time is updated even when settlementId is null, in which case no attendance
     * entry is written.
     */
    public void recordAttendance(UUID settlementId, long time) { if (settlementId != null) lastAttendance.put(settlementId, time); lastCouncilAt = time; }

    /**
     * Each collection becomes a list of compound entries appended at the current list size, so
     * insertion order is kept.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id); t.putString("name", name); t.putUUID("capital", capitalSettlementId);
        t.putLong("founded_at", foundedAt); t.putDouble("cohesion", cohesion); t.putDouble("expansion_drive", expansionDrive);
        t.putDouble("administrative_capacity", administrativeCapacity); t.putDouble("centralization", centralization); t.putLong("last_council_at", lastCouncilAt);
        ListTag list = new ListTag();
        for (UUID settlementId : settlements) { CompoundTag entry = new CompoundTag(); entry.putUUID("id", settlementId); list.add(list.size(), entry); }
        t.put("settlements", list);
        ListTag governorList = new ListTag();
        governors.forEach((settlementId, citizenId) -> { CompoundTag entry = new CompoundTag(); entry.putUUID("settlement", settlementId); entry.putUUID("citizen", citizenId); governorList.add(governorList.size(), entry); });
        t.put("governors", governorList);
        ListTag attendance = new ListTag();
        lastAttendance.forEach((settlementId, time) -> { CompoundTag entry = new CompoundTag(); entry.putUUID("settlement", settlementId); entry.putLong("time", time); attendance.add(attendance.size(), entry); });
        t.put("last_attendance", attendance);
        return t;
    }

    /**
     * Weights are overwritten only when their key exists, but last_council_at is read without a
     * check.
     */
    public static RealmData load(CompoundTag t) {
        RealmData realm = new RealmData(t.getUUID("id"), t.getString("name"), t.getUUID("capital"), t.getLong("founded_at"));
        if (t.contains("cohesion")) realm.cohesion = t.getDouble("cohesion");
        if (t.contains("expansion_drive")) realm.expansionDrive = t.getDouble("expansion_drive");
        if (t.contains("administrative_capacity")) realm.administrativeCapacity = t.getDouble("administrative_capacity");
        if (t.contains("centralization")) realm.centralization = t.getDouble("centralization");
        realm.lastCouncilAt = t.getLong("last_council_at");
        // Clearing drops the capital the constructor added, so the saved list sets the order; the
        // capital is added back afterwards, and if it was already listed the set ignores the
        // duplicate.
        realm.settlements.clear();
        // Type 10 selects compound entries, matching how save writes each item.
        ListTag list = t.getList("settlements", 10);
        for (int i = 0; i < list.size(); i++) realm.settlements.add(list.getCompound(i).getUUID("id"));
        realm.settlements.add(realm.capitalSettlementId);
        ListTag governorList = t.getList("governors", 10);
        for (int i = 0; i < governorList.size(); i++) { CompoundTag entry = governorList.getCompound(i); realm.governors.put(entry.getUUID("settlement"), entry.getUUID("citizen")); }
        ListTag attendance = t.getList("last_attendance", 10);
        for (int i = 0; i < attendance.size(); i++) { CompoundTag entry = attendance.getCompound(i); realm.lastAttendance.put(entry.getUUID("settlement"), entry.getLong("time")); }
        return realm;
    }
}
