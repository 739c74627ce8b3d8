/*
 * An unchangeable record of one event in the world: when it happened, a type from the Type enum,
 * an optional settlement, the ids of the citizens involved and free-text details. of() builds one
 * with a fresh random id from varargs participants, and the constructor is used directly by
 * load(). save() and load() convert it to and from an NBT tag. A type name that matches no
 * constant at load time becomes DEVELOPMENT_ADVANCED.
 */
package dev.calbero.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class HistoricalEvent {
    private final UUID id;
    private final long gameTime;
    private final Type type;
    private final UUID settlementId;
    private final List<UUID> participants;
    private final String details;

    public HistoricalEvent(
            UUID id,
            long gameTime,
            Type type,
            UUID settlementId,
            List<UUID> participants,
            String details
    ) {
        this.id = id;
        this.gameTime = gameTime;
        this.type = type;
        this.settlementId = settlementId;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the event; it throws on a null list or a null element.
        this.participants = List.copyOf(participants);
        this.details = details;
    }

    public static HistoricalEvent of(
            long gameTime,
            Type type,
            UUID settlementId,
            String details,
            UUID... participants
    ) {
        // Each call gets a new random id. List.of likewise rejects null participants, and passing
        // none gives an empty list.
        return new HistoricalEvent(UUID.randomUUID(), gameTime, type, settlementId, List.of(participants), details);
    }

    public UUID id() {
        return id;
    }

    public long gameTime() {
        return gameTime;
    }

    public Type type() {
        return type;
    }

    public UUID settlementId() {
        return settlementId;
    }

    public List<UUID> participants() {
        return participants;
    }

    public String details() {
        return details;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putLong("game_time", gameTime);
        // The type is stored by its constant name, not its position in the enum, so renaming a
        // constant changes what load can match.
        tag.putString("type", type.name());
        // A null settlement is left out; load turns its absence back into null.
        if (settlementId != null) {
            tag.putUUID("settlement_id", settlementId);
        }
        // Null details are saved as an empty string, so after a reload details() returns "" rather
        // than null.
        tag.putString("details", details == null ? "" : details);
        ListTag participantTags = new ListTag();
        for (UUID participant : participants) {
            CompoundTag participantTag = new CompoundTag();
            participantTag.putUUID("id", participant);
            participantTags.add(participantTags.size(), participantTag);
        }
        tag.put("participants", participantTags);
        return tag;
    }

    public static HistoricalEvent load(CompoundTag tag) {
        // Participants come back in the order they were saved.
        List<UUID> participants = new ArrayList<>();
        ListTag participantTags = tag.getList("participants", 10);
        for (int index = 0; index < participantTags.size(); index++) {
            participants.add(participantTags.getCompound(index).getUUID("id"));
        }
        Type type;
        try {
            // valueOf throws for a name that is missing or not recognized, and that case falls
            // back to a fixed type.
            type = Type.valueOf(tag.getString("type"));
        } catch (IllegalArgumentException exception) {
            type = Type.DEVELOPMENT_ADVANCED;
        }
        return new HistoricalEvent(
                tag.getUUID("id"),
                tag.getLong("game_time"),
                type,
                tag.hasUUID("settlement_id") ? tag.getUUID("settlement_id") : null,
                participants,
                tag.getString("details")
        );
    }

    /**
     * Only the constant names are written to saves, so these names form part of the stored format
     * while their order does not.
     */
    public enum Type {
        SETTLEMENT_FOUNDED,
        REALM_FOUNDED,
        EXPANSION_STARTED,
        COLONY_FOUNDED,
        CITIZEN_REGISTERED,
        SOCIAL_INTERACTION,
        ELECTION_STARTED,
        VOTE_CAST,
        ELECTION_FINISHED,
        PLAYER_TRADE,
        PROPERTY_DISCOVERED,
        HOME_ASSIGNED,
        WORKPLACE_ASSIGNED,
        WAREHOUSE_DISCOVERED,
        HAUL_STARTED,
        HAUL_PICKUP,
        HAUL_COMPLETED,
        PRODUCTION_STARTED,
        PRODUCTION_COMPLETED,
        CONSTRUCTION_STARTED,
        BLOCK_BUILT,
        TRADE_ROUTE_STARTED,
        TRADE_ROUTE_COMPLETED,
        NEED_IDENTIFIED,
        RESOURCE_GATHERED,
        RECIPE_LEARNED,
        SKILL_LEVEL_UP,
        INNOVATION_DISCOVERED,
        PERSONAL_IDEA_FORMED,
        MENTORSHIP_STARTED,
        KNOWLEDGE_SHARED,
        PLANNING_STARTED,
        CITY_PLAN_CREATED,
        DISTRICT_FOUNDED,
        PROJECT_COMPLETED,
        DEVELOPMENT_ADVANCED,
        HOUSEHOLD_FOUNDED,
        HOUSEHOLD_MERGED,
        HOUSEHOLD_MOVED,
        ENTERPRISE_FOUNDED,
        WORKER_ASSIGNED,
        ENTERPRISE_LEARNED,
        BUILT_ASSET_REGISTERED,
        INFRASTRUCTURE_PLANNED,
        INFRASTRUCTURE_COMPLETED,
        THREAT_OBSERVED,
        PATROL_STARTED,
        PATROL_COMPLETED,
        CIVIC_SERVICE_ASSESSED,
        EMPLOYMENT_CONTRACT_SIGNED,
        WAGE_DUE,
        WAGE_PAID,
        WAGE_ARREARS,
        TAX_ASSESSED,
        TAX_PAID,
        TREASURY_DESIGNATED,
        GOODS_PURCHASED,
        GOOD_CONSUMED,
        RENT_ASSESSED,
        RENT_PAID,
        ENTERPRISE_SALE,
        BUSINESS_TAX_ASSESSED,
        BUSINESS_TAX_PAID,
        MARRIAGE_FORMED,
        LINEAGE_RECORDED,
        CITIZEN_DIED,
        INHERITANCE_TRANSFERRED,
        SCHOOL_FOUNDED,
        UNIVERSITY_FOUNDED,
        INSTITUTION_ACTIVATED,
        INSTITUTION_DEACTIVATED,
        INFORMATION_PUBLISHED,
        INFORMATION_TRANSMITTED,
        POSTAL_DELIVERY_STARTED,
        POSTAL_DELIVERY_COMPLETED,
        EMERGENCY_REPORTED,
        EMERGENCY_RESOLVED,
        RESEARCH_PROPOSED,
        RESEARCH_SESSION,
        TECHNOLOGY_DISCOVERED,
        POLITICAL_FACTION_FOUNDED,
        POLITICAL_FACTION_JOINED,
        POLICY_ADAPTED,
        REALM_ADMINISTRATION_REFORMED,
        TERRITORY_CLAIMED,
        MIGRATION_STARTED,
        MIGRATION_COMPLETED,
        CARAVAN_REGISTERED,
        DIPLOMATIC_EVENT,
        DIMENSION_OUTPOST_ESTABLISHED,
        CRIME_REPORTED,
        VERDICT_RECORDED,
        RESTITUTION_COMPLETED,
        WAR_DECLARED,
        WAR_SUPPLIED,
        PEACE_SIGNED,
        TRADITION_FOUNDED,
        MONUMENT_DEDICATED,
        DYNASTY_FOUNDED,
        DYNASTIC_SUCCESSION,
        CHRONICLE_RECORDED
    }
}
