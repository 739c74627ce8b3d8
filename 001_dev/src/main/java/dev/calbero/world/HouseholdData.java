/*
 * A mutable household in one settlement: its member ids, optional dwelling property and project
 * ids, a stability score held between 0 and 1, and a preferred capacity. Each change to membership
 * or dwelling stamps lastChangedAt with the given game time. save() and load() convert it to and
 * from an NBT tag, and missing optional values keep their defaults.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HouseholdData {
    private final UUID id;
    private final UUID settlementId;
    private final long foundedAt;
    /**
     * Keeps join order and ignores duplicate ids; members() hands out this set directly, so
     * changes made through it update neither lastChangedAt nor preferredCapacity.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private UUID dwellingPropertyId;
    private UUID dwellingProjectId;
    private long lastChangedAt;
    private double stability = 0.5;
    /**
     * addMember only ever raises this value and removeMember never lowers it, so it records the
     * largest size the household has reached.
     */
    private int preferredCapacity = 2;

    public HouseholdData(UUID id, UUID settlementId, long foundedAt) {
        this.id = id;
        this.settlementId = settlementId;
        this.foundedAt = foundedAt;
        this.lastChangedAt = foundedAt;
    }

    public UUID id() { return id; }
    public UUID settlementId() { return settlementId; }
    public long foundedAt() { return foundedAt; }
    public Set<UUID> members() { return members; }
    public UUID dwellingPropertyId() { return dwellingPropertyId; }
    public UUID dwellingProjectId() { return dwellingProjectId; }
    public long lastChangedAt() { return lastChangedAt; }
    public double stability() { return stability; }
    public int preferredCapacity() { return preferredCapacity; }

    public void addMember(UUID citizenId, long gameTime) {
        // Adding someone already present leaves the timestamp unchanged.
        if (members.add(citizenId)) {
            lastChangedAt = gameTime;
        }
        // For example, a third member joining with capacity 2 raises capacity to 3.
        preferredCapacity = Math.max(preferredCapacity, Math.max(1, members.size()));
    }

    public void removeMember(UUID citizenId, long gameTime) {
        if (members.remove(citizenId)) {
            lastChangedAt = gameTime;
        }
    }

    public void setDwellingPropertyId(UUID propertyId, long gameTime) {
        // The timestamp is stamped even when the id is unchanged or null.
        this.dwellingPropertyId = propertyId;
        this.lastChangedAt = gameTime;
    }

    public void setDwellingProjectId(UUID projectId, long gameTime) {
        this.dwellingProjectId = projectId;
        this.lastChangedAt = gameTime;
    }

    public void reinforceStability(double amount) {
        // Clamped to 0–1; for example, 0.9 + 0.3 gives 1.0, and a negative amount lowers
        // stability.
        stability = Math.max(0.0D, Math.min(1.0D, stability + amount));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("settlement_id", settlementId);
        tag.putLong("founded_at", foundedAt);
        tag.putLong("last_changed_at", lastChangedAt);
        tag.putDouble("stability", stability);
        tag.putInt("preferred_capacity", preferredCapacity);
        if (dwellingPropertyId != null) {
            tag.putUUID("dwelling_property_id", dwellingPropertyId);
        }
        if (dwellingProjectId != null) {
            tag.putUUID("dwelling_project_id", dwellingProjectId);
        }
        ListTag memberTags = new ListTag();
        for (UUID memberId : members) {
            CompoundTag member = new CompoundTag();
            member.putUUID("id", memberId);
            memberTags.add(memberTags.size(), member);
        }
        tag.put("members", memberTags);
        return tag;
    }

    public static HouseholdData load(CompoundTag tag) {
        HouseholdData data = new HouseholdData(
                tag.getUUID("id"),
                tag.getUUID("settlement_id"),
                tag.getLong("founded_at")
        );
        // This overwrites the foundedAt value the constructor set.
        data.lastChangedAt = tag.getLong("last_changed_at");
        // Absent stability keeps 0.5 and absent capacity keeps 2; loaded values are clamped to 0–1
        // and to at least 1 respectively.
        if (tag.contains("stability")) {
            data.stability = Math.max(0.0D, Math.min(1.0D, tag.getDouble("stability")));
        }
        if (tag.contains("preferred_capacity")) {
            data.preferredCapacity = Math.max(1, tag.getInt("preferred_capacity"));
        }
        if (tag.hasUUID("dwelling_property_id")) {
            data.dwellingPropertyId = tag.getUUID("dwelling_property_id");
        }
        if (tag.hasUUID("dwelling_project_id")) {
            data.dwellingProjectId = tag.getUUID("dwelling_project_id");
        }
        ListTag memberTags = tag.getList("members", 10);
        for (int index = 0; index < memberTags.size(); index++) {
            data.members.add(memberTags.getCompound(index).getUUID("id"));
        }
        return data;
    }
}
