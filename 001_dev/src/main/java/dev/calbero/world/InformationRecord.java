/*
 * A piece of information tied to a settlement, such as knowledge, a rumor or public news, together
 * with the set of citizens who carry it. The source citizen is its first carrier. addCarrier
 * spreads it to others and knows() checks whether someone carries it. Content is never null.
 * load() replaces the carrier set with exactly the saved list.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class InformationRecord {
    private final UUID id;
    private final UUID settlementId;
    private final Type type;
    private final UUID sourceCitizenId;
    private final String content;
    private final long createdAt;
    private final Set<UUID> carriers = new LinkedHashSet<>();

    public InformationRecord(
            UUID id,
            UUID settlementId,
            Type type,
            UUID sourceCitizenId,
            String content,
            long createdAt
    ) {
        this.id = id;
        this.settlementId = settlementId;
        this.type = type;
        this.sourceCitizenId = sourceCitizenId;
        // Null content becomes "", so save always has a string to write.
        this.content = content == null ? "" : content;
        this.createdAt = createdAt;
        // The citizen who created the information counts as knowing it.
        if (sourceCitizenId != null) {
            carriers.add(sourceCitizenId);
        }
    }

    public UUID id() {
        return id;
    }

    public UUID settlementId() {
        return settlementId;
    }

    public Type type() {
        return type;
    }

    public UUID sourceCitizenId() {
        return sourceCitizenId;
    }

    public String content() {
        return content;
    }

    public long createdAt() {
        return createdAt;
    }

    public Set<UUID> carriers() {
        return carriers;
    }

    public boolean knows(UUID citizenId) {
        return citizenId != null && carriers.contains(citizenId);
    }

    public boolean addCarrier(UUID citizenId) {
        // Returns true only when the citizen is newly added; it returns false for null or for
        // someone who already carries it.
        return citizenId != null && carriers.add(citizenId);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        if (settlementId != null) {
            tag.putUUID("settlement_id", settlementId);
        }
        tag.putString("type", type.name());
        if (sourceCitizenId != null) {
            tag.putUUID("source_citizen_id", sourceCitizenId);
        }
        tag.putString("content", content);
        tag.putLong("created_at", createdAt);
        ListTag carrierTags = new ListTag();
        for (UUID carrier : carriers) {
            CompoundTag carrierTag = new CompoundTag();
            carrierTag.putUUID("id", carrier);
            carrierTags.add(carrierTags.size(), carrierTag);
        }
        tag.put("carriers", carrierTags);
        return tag;
    }

    public static InformationRecord load(CompoundTag tag) {
        Type recordType;
        try {
            recordType = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException exception) {
            // A missing or unrecognized type name loads as KNOWLEDGE.
            recordType = Type.KNOWLEDGE;
        }
        InformationRecord record = new InformationRecord(
                tag.getUUID("id"),
                tag.hasUUID("settlement_id") ? tag.getUUID("settlement_id") : null,
                recordType,
                tag.hasUUID("source_citizen_id") ? tag.getUUID("source_citizen_id") : null,
                tag.getString("content"),
                tag.getLong("created_at")
        );
        // This drops the source the constructor added, so the saved list alone decides who carries
        // the information.
        record.carriers.clear();
        ListTag carrierTags = tag.getList("carriers", 10);
        for (int index = 0; index < carrierTags.size(); index++) {
            record.carriers.add(carrierTags.getCompound(index).getUUID("id"));
        }
        return record;
    }

    public enum Type {
        KNOWLEDGE,
        RUMOR,
        PUBLIC_NEWS
    }
}
