/*
 * Keeps a realm's dynasty as a founder, a current ruler, a capped roster of member ids and a count
 * of successions, persisted as NBT. The roster is a LinkedHashSet, so duplicates are dropped and
 * insertion order is kept for save. addMember and succeed both respect the 512-member cap. load
 * rebuilds the roster so that the founder and ruler are in it.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class DynastyRecord {
    private static final int MAX_MEMBERS = 512;
    private final UUID id;
    private final UUID realmId;
    private final String name;
    private final UUID founderId;
    private final long foundedAt;
    private final Set<UUID> members = new LinkedHashSet<>();
    private UUID rulerId;
    private long lastSuccessionAt;
    private int successions;

    public DynastyRecord(UUID id, UUID realmId, String name, UUID founderId, long foundedAt) {
        this.id = id;
        this.realmId = realmId;
        // sanitize turns null into an empty string, strips surrounding whitespace and cuts the
        // result to 96 characters, so "  House  " becomes "House".
        this.name = sanitize(name, 96);
        this.founderId = founderId;
        this.rulerId = founderId;
        this.foundedAt = foundedAt;
        this.lastSuccessionAt = foundedAt;
        members.add(founderId);
    }

    public UUID id() { return id; }
    public UUID realmId() { return realmId; }
    public String name() { return name; }
    public UUID founderId() { return founderId; }
    public UUID rulerId() { return rulerId; }
    public long foundedAt() { return foundedAt; }
    public long lastSuccessionAt() { return lastSuccessionAt; }
    public int successions() { return successions; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the roster directly.
     */
    public Set<UUID> members() { return Set.copyOf(members); }

    public boolean addMember(UUID citizenId) {
        // Returns false when the roster is full or the id is already present; the size check runs
        // first, so at 512 members nothing is added.
        return members.size() < MAX_MEMBERS && members.add(citizenId);
    }

    public boolean succeed(UUID newRulerId, long gameTime) {
        // An existing member can always become ruler. A newcomer is rejected only when the roster
        // is full, and then the ruler, time and count stay unchanged.
        if (!members.contains(newRulerId) && members.size() >= MAX_MEMBERS) {
            return false;
        }
        members.add(newRulerId);
        rulerId = newRulerId;
        lastSuccessionAt = gameTime;
        // The count saturates at 1,000,000 instead of growing further.
        successions = Math.min(1_000_000, successions + 1);
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("realm_id", realmId);
        tag.putString("name", name);
        tag.putUUID("founder_id", founderId);
        tag.putUUID("ruler_id", rulerId);
        tag.putLong("founded_at", foundedAt);
        tag.putLong("last_succession_at", lastSuccessionAt);
        tag.putInt("successions", successions);
        ListTag membersTag = new ListTag();
        for (UUID memberId : members) {
            CompoundTag member = new CompoundTag();
            member.putUUID("id", memberId);
            membersTag.add(member);
        }
        tag.put("members", membersTag);
        return tag;
    }

    public static DynastyRecord load(CompoundTag tag) {
        DynastyRecord result = new DynastyRecord(
                tag.getUUID("id"),
                tag.getUUID("realm_id"),
                tag.getString("name"),
                tag.getUUID("founder_id"),
                tag.getLong("founded_at"));
        result.rulerId = tag.hasUUID("ruler_id") ? tag.getUUID("ruler_id") : result.founderId;
        result.lastSuccessionAt = tag.getLong("last_succession_at");
        result.successions = Math.max(0, tag.getInt("successions"));
        // The constructor put the founder in the roster, so it is cleared and rebuilt from the
        // tag, reading at most 512 entries. Founder and ruler are then added back so both are
        // members even if the list lacked them. A missing ruler_id falls back to the founder.
        result.members.clear();
        ListTag members = tag.getList("members", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < members.size() && i < MAX_MEMBERS; i++) {
            result.members.add(members.getCompound(i).getUUID("id"));
        }
        result.members.add(result.founderId);
        result.members.add(result.rulerId);
        return result;
    }

    private static String sanitize(String value, int maxLength) {
        String result = value == null ? "" : value.strip();
        return result.length() <= maxLength ? result : result.substring(0, maxLength);
    }
}
