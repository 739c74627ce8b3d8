/*
 * Keeps the persistent record of one villager citizen: identity, settlement and property links,
 * family ties, the last known position and full entity NBT of its live villager, social relations,
 * a queue of pending action tickets, and nested skill, mind and economy state. Game code changes
 * it through the setters and updateEntitySnapshot, and changes the returned live collections
 * directly. It calls actionHasStalled repeatedly on a ticket to detect a villager that stopped
 * making progress. save writes the persistent fields to an NBT compound and load rebuilds them,
 * while the stall-tracking fields stay in memory only.
 */
package dev.calbero.world;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.npc.Villager;

public final class CitizenData {
    private final UUID citizenId;
    private UUID settlementId;
    private final String firstName;
    private final String familyName;
    private String lastDimension;
    private long lastSeen;
    private UUID runtimeEntityId;
    private double lastX;
    private double lastY;
    private double lastZ;
    private float lastYRot;
    private float lastXRot;
    /**
     * Full NBT of the villager captured by updateEntitySnapshot. It is null until the first
     * capture, and the getter hands out copies.
     */
    private CompoundTag entitySnapshot;
    private UUID homePropertyId;
    private UUID workplacePropertyId;
    private UUID householdId;
    private UUID enterpriseId;
    private UUID employmentContractId;
    private UUID politicalFactionId;
    private UUID parentOneId;
    private UUID parentTwoId;
    private UUID spouseId;
    /**
     * Insertion-ordered, so children save and load in the order they were added; the set keeps a
     * repeated id once.
     */
    private final Set<UUID> children = new LinkedHashSet<>();
    private boolean deceased;
    private long diedAt;
    /**
     * Keyed by the other citizen's id; insertion order is the order save writes them in.
     */
    private final Map<UUID, SocialRelation> relationships = new LinkedHashMap<>();
    private final Deque<ActionTicket> pendingActions = new ArrayDeque<>();
    /**
     * Stall-tracking baseline for actionHasStalled: the watched ticket, when it last showed
     * progress, and the position, stage and work progress seen then. None of these are saved, so
     * after a load the first check on any ticket starts a fresh baseline.
     */
    private UUID trackedActionId;
    /**
     * Long.MIN_VALUE marks that no baseline exists; clearActionTracking restores it together with
     * a null tracked id.
     */
    private long trackedActionLastProgressAt = Long.MIN_VALUE;
    private double trackedActionX;
    private double trackedActionY;
    private double trackedActionZ;
    private int trackedActionStage;
    private int trackedActionWorkProgress;
    /**
     * These defaults remain when load finds no matching nested compound.
     */
    private SkillProfile skills = new SkillProfile();
    private CitizenMind mind = new CitizenMind();
    private PersonalEconomy personalEconomy = new PersonalEconomy();

    public CitizenData(UUID citizenId, UUID settlementId, String firstName, String familyName) {
        this.citizenId = citizenId;
        this.settlementId = settlementId;
        this.firstName = firstName;
        this.familyName = familyName;
    }

    public UUID citizenId() {
        return citizenId;
    }
    public UUID settlementId() {
        return settlementId;
    }
    public String firstName() {
        return firstName;
    }
    public String familyName() {
        return familyName;
    }
    public String displayName() {
        return firstName + " " + familyName;
    }

    public String lastDimension() {
        return lastDimension;
    }
    public long lastSeen() {
        return lastSeen;
    }
    public UUID runtimeEntityId() {
        return runtimeEntityId;
    }
    public double lastX() {
        return lastX;
    }
    public double lastY() {
        return lastY;
    }
    public double lastZ() {
        return lastZ;
    }
    public float lastYRot() {
        return lastYRot;
    }
    public float lastXRot() {
        return lastXRot;
    }

    /**
     * Returns a copy, so callers cannot alter the stored snapshot; returns null when none has been
     * captured.
     */
    public CompoundTag entitySnapshot() {
        return entitySnapshot == null ? null : entitySnapshot.copy();
    }

    public UUID homePropertyId() {
        return homePropertyId;
    }
    public UUID workplacePropertyId() {
        return workplacePropertyId;
    }
    public UUID householdId() {
        return householdId;
    }
    public UUID enterpriseId() {
        return enterpriseId;
    }
    public UUID employmentContractId() {
        return employmentContractId;
    }
    public UUID politicalFactionId() {
        return politicalFactionId;
    }
    public UUID parentOneId() {
        return parentOneId;
    }
    public UUID parentTwoId() {
        return parentTwoId;
    }
    public UUID spouseId() {
        return spouseId;
    }
    /**
     * children, relationships and pendingActions hand out the live collections, so whatever
     * callers change there is what save later writes.
     */
    public Set<UUID> children() {
        return children;
    }
    public boolean deceased() {
        return deceased;
    }
    public long diedAt() {
        return diedAt;
    }
    public Map<UUID, SocialRelation> relationships() {
        return relationships;
    }
    public Deque<ActionTicket> pendingActions() {
        return pendingActions;
    }
    public SkillProfile skills() {
        return skills;
    }
    public CitizenMind mind() {
        return mind;
    }
    public PersonalEconomy personalEconomy() {
        return personalEconomy;
    }

    public void setSettlementId(UUID id) {
        this.settlementId = id;
    }
    public void setHomePropertyId(UUID id) {
        this.homePropertyId = id;
    }
    public void setWorkplacePropertyId(UUID id) {
        this.workplacePropertyId = id;
    }
    public void setHouseholdId(UUID id) {
        this.householdId = id;
    }
    public void setEnterpriseId(UUID id) {
        this.enterpriseId = id;
    }
    public void setEmploymentContractId(UUID id) {
        this.employmentContractId = id;
    }
    public void setPoliticalFactionId(UUID id) {
        this.politicalFactionId = id;
    }
    public void setParentOneId(UUID id) {
        this.parentOneId = id;
    }
    public void setParentTwoId(UUID id) {
        this.parentTwoId = id;
    }
    public void setSpouseId(UUID id) {
        this.spouseId = id;
    }
    /**
     * Null ids are ignored.
     */
    public void addChild(UUID id) {
        if (id != null) {
            this.children.add(id);
        }
    }

    /**
     * Clearing the queue leaves a deceased citizen with no pending work; links, relations and the
     * rest of the record stay as they were.
     */
    public void markDeceased(long timestamp) {
        this.deceased = true;
        this.diedAt = timestamp;
        this.pendingActions.clear();
    }

    /**
     * Updates only dimension and time, keeping the position and snapshot from the last
     * updateEntitySnapshot call.
     */
    public void markSeen(String dimension, long timestamp) {
        this.lastDimension = dimension;
        this.lastSeen = timestamp;
    }

    /**
     * Refreshes every last-known field from the live villager and replaces the snapshot with a
     * fresh compound, so nothing from an earlier capture remains.
     */
    public void updateEntitySnapshot(Villager villager, String dimension, long timestamp) {
        this.lastDimension = dimension;
        this.lastSeen = timestamp;
        this.runtimeEntityId = villager.getUUID();
        this.lastX = villager.getX();
        this.lastY = villager.getY();
        this.lastZ = villager.getZ();
        this.lastYRot = villager.getYRot();
        this.lastXRot = villager.getXRot();
        CompoundTag compoundTag = new CompoundTag();
        // saveWithoutId writes the entity's data without the entity type id.
        villager.saveWithoutId(compoundTag);
        this.entitySnapshot = compoundTag;
    }

    /**
     * An empty compound counts as no snapshot, the same as null.
     */
    public boolean hasEntitySnapshot() {
        return this.entitySnapshot != null && !this.entitySnapshot.isEmpty();
    }

    /**
     * Looking up an unknown id creates and stores an empty relation, so even a read adds an entry
     * that save will persist.
     */
    public SocialRelation relationshipTo(UUID otherId) {
        return this.relationships.computeIfAbsent(otherId, id -> new SocialRelation());
    }

    public boolean hasQueuedAction(ActionTicket.Type type) {
        return this.pendingActions.stream().anyMatch(actionTicket -> actionTicket.type() == type);
    }

    public boolean hasQueuedLogisticsAction() {
        return this.pendingActions.stream().anyMatch(actionTicket ->
                actionTicket.type() == ActionTicket.Type.HAUL_ITEM
                        || actionTicket.type() == ActionTicket.Type.DEPOSIT_TO_STORAGE
                        || actionTicket.type() == ActionTicket.Type.WITHDRAW_FROM_STORAGE);
    }

    /**
     * Besides the three production ticket types, any ticket whose context starts with production:
     * counts, whatever its type. A null context never matches.
     */
    public boolean hasQueuedProductionAction() {
        return this.pendingActions.stream().anyMatch(actionTicket ->
                actionTicket.type() == ActionTicket.Type.PROCESS_AT_STATION
                        || actionTicket.type() == ActionTicket.Type.CRAFT_RECIPE
                        || actionTicket.type() == ActionTicket.Type.STUDY_RECIPE
                        || (actionTicket.context() != null && actionTicket.context().startsWith("production:")));
    }

    public boolean hasQueuedConstructionAction() {
        return this.pendingActions.stream().anyMatch(actionTicket ->
                actionTicket.type() == ActionTicket.Type.BUILD_BLOCK);
    }

    /**
     * context must be non-null because equals is called on it; tickets with a null context never
     * match.
     */
    public boolean hasQueuedContext(String context) {
        return this.pendingActions.stream().anyMatch(actionTicket -> context.equals(actionTicket.context()));
    }

    /**
     * Watches one ticket across calls. It returns true once the villager has neither moved half a
     * block nor changed the ticket's stage or work progress for at least max(20, timeoutTicks)
     * ticks. With timeoutTicks 100 and a first sighting at tick 1000, an unchanged villager gives
     * false at 1099 and true at 1100. With timeoutTicks 5, the floor of 20 applies instead.
     */
    public boolean actionHasStalled(ActionTicket actionTicket, Villager villager, long gameTime, long timeoutTicks) {
        // A missing ticket or villager resets tracking, so the next real call starts a fresh
        // baseline.
        if (actionTicket == null || villager == null) {
            this.clearActionTracking();
            return false;
        }
        // A new ticket id records a baseline and never reports a stall on that first call. This
        // includes any id after clearActionTracking has left the tracked id null.
        if (!actionTicket.id().equals(this.trackedActionId)) {
            this.trackedActionId = actionTicket.id();
            this.trackedActionLastProgressAt = gameTime;
            this.trackedActionX = villager.getX();
            this.trackedActionY = villager.getY();
            this.trackedActionZ = villager.getZ();
            this.trackedActionStage = actionTicket.stage();
            this.trackedActionWorkProgress = actionTicket.workProgress();
            return false;
        }
        double dx = villager.getX() - this.trackedActionX;
        double dy = villager.getY() - this.trackedActionY;
        double dz = villager.getZ() - this.trackedActionZ;
        // A squared distance of 0.25 is a move of half a block from the baseline. For example, dx
        // 0.3 and dz 0.4 give exactly 0.25 and count as moved.
        boolean moved = (dx * dx + dy * dy + dz * dz) >= 0.25D;
        boolean advanced = actionTicket.stage() != this.trackedActionStage || actionTicket.workProgress() != this.trackedActionWorkProgress;
        // Any progress, or game time behind the stored tick, moves the baseline to now, so the
        // timeout always counts from the latest progress.
        if (moved || advanced || gameTime < this.trackedActionLastProgressAt) {
            this.trackedActionLastProgressAt = gameTime;
            this.trackedActionX = villager.getX();
            this.trackedActionY = villager.getY();
            this.trackedActionZ = villager.getZ();
            this.trackedActionStage = actionTicket.stage();
            this.trackedActionWorkProgress = actionTicket.workProgress();
            return false;
        }
        // The baseline is always set before this point, so the subtraction never starts from the
        // Long.MIN_VALUE sentinel.
        return gameTime - this.trackedActionLastProgressAt >= Math.max(20L, timeoutTicks);
    }

    /**
     * Only the id and time are reset; the next ticket's baseline overwrites the old position and
     * progress values.
     */
    public void clearActionTracking() {
        this.trackedActionId = null;
        this.trackedActionLastProgressAt = Long.MIN_VALUE;
    }

    /**
     * Nullable links are written only when set. Lists are always written, even when empty.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("citizen_id", this.citizenId);
        if (this.settlementId != null) {
            tag.putUUID("settlement_id", this.settlementId);
        }
        tag.putString("first_name", this.firstName);
        tag.putString("family_name", this.familyName);
        if (this.lastDimension != null) {
            tag.putString("last_dimension", this.lastDimension);
        }
        tag.putLong("last_seen", this.lastSeen);
        if (this.runtimeEntityId != null) {
            tag.putUUID("runtime_entity_id", this.runtimeEntityId);
        }
        tag.putDouble("last_x", this.lastX);
        tag.putDouble("last_y", this.lastY);
        tag.putDouble("last_z", this.lastZ);
        tag.putFloat("last_y_rot", this.lastYRot);
        tag.putFloat("last_x_rot", this.lastXRot);
        // A copy is stored, so later edits to the returned tag do not reach the held snapshot.
        if (this.entitySnapshot != null) {
            tag.put("entity_snapshot", this.entitySnapshot.copy());
        }
        if (this.homePropertyId != null) {
            tag.putUUID("home_property_id", this.homePropertyId);
        }
        if (this.workplacePropertyId != null) {
            tag.putUUID("workplace_property_id", this.workplacePropertyId);
        }
        if (this.householdId != null) {
            tag.putUUID("household_id", this.householdId);
        }
        if (this.enterpriseId != null) {
            tag.putUUID("enterprise_id", this.enterpriseId);
        }
        if (this.employmentContractId != null) {
            tag.putUUID("employment_contract_id", this.employmentContractId);
        }
        if (this.politicalFactionId != null) {
            tag.putUUID("political_faction_id", this.politicalFactionId);
        }
        if (this.parentOneId != null) {
            tag.putUUID("parent_one_id", this.parentOneId);
        }
        if (this.parentTwoId != null) {
            tag.putUUID("parent_two_id", this.parentTwoId);
        }
        if (this.spouseId != null) {
            tag.putUUID("spouse_id", this.spouseId);
        }
        tag.putBoolean("deceased", this.deceased);
        tag.putLong("died_at", this.diedAt);
        // Each child id is wrapped in its own compound under the key id, matching what load reads
        // back.
        ListTag childTags = new ListTag();
        for (UUID childId : this.children) {
            CompoundTag childTag = new CompoundTag();
            childTag.putUUID("id", childId);
            // Adding at index size appends, so the list keeps set order.
            childTags.add(childTags.size(), childTag);
        }
        tag.put("children", childTags);
        ListTag relationTags = new ListTag();
        this.relationships.forEach((otherId, relation) -> {
            CompoundTag relationTag = new CompoundTag();
            relationTag.putUUID("other", otherId);
            relationTag.put("relation", relation.save());
            relationTags.add(relationTags.size(), relationTag);
        });
        tag.put("relationships", relationTags);
        ListTag actionTags = new ListTag();
        // Tickets are written from the head of the deque to its tail.
        this.pendingActions.forEach(actionTicket -> actionTags.add(actionTags.size(), actionTicket.save()));
        tag.put("pending_actions", actionTags);
        tag.put("skills", this.skills.save());
        tag.put("mind", this.mind.save());
        tag.put("personal_economy", this.personalEconomy.save());
        return tag;
    }

    /**
     * Absent optional keys leave fields null, and absent scalars read as 0, false or the empty
     * string under the CompoundTag getters.
     */
    public static CitizenData load(CompoundTag tag) {
        CitizenData data = new CitizenData(
                tag.getUUID("citizen_id"),
                tag.hasUUID("settlement_id") ? tag.getUUID("settlement_id") : null,
                tag.getString("first_name"),
                tag.getString("family_name")
        );
        if (tag.contains("last_dimension")) {
            data.lastDimension = tag.getString("last_dimension");
        }
        data.lastSeen = tag.getLong("last_seen");
        if (tag.hasUUID("runtime_entity_id")) {
            data.runtimeEntityId = tag.getUUID("runtime_entity_id");
        }
        data.lastX = tag.getDouble("last_x");
        data.lastY = tag.getDouble("last_y");
        data.lastZ = tag.getDouble("last_z");
        data.lastYRot = tag.getFloat("last_y_rot");
        data.lastXRot = tag.getFloat("last_x_rot");
        // Type 10 is the NBT compound tag; a snapshot stored under any other type is ignored.
        if (tag.contains("entity_snapshot", 10)) {
            data.entitySnapshot = tag.getCompound("entity_snapshot");
        }
        if (tag.hasUUID("home_property_id")) {
            data.homePropertyId = tag.getUUID("home_property_id");
        }
        if (tag.hasUUID("workplace_property_id")) {
            data.workplacePropertyId = tag.getUUID("workplace_property_id");
        }
        if (tag.hasUUID("household_id")) {
            data.householdId = tag.getUUID("household_id");
        }
        if (tag.hasUUID("enterprise_id")) {
            data.enterpriseId = tag.getUUID("enterprise_id");
        }
        if (tag.hasUUID("employment_contract_id")) {
            data.employmentContractId = tag.getUUID("employment_contract_id");
        }
        if (tag.hasUUID("political_faction_id")) {
            data.politicalFactionId = tag.getUUID("political_faction_id");
        }
        if (tag.hasUUID("parent_one_id")) {
            data.parentOneId = tag.getUUID("parent_one_id");
        }
        if (tag.hasUUID("parent_two_id")) {
            data.parentTwoId = tag.getUUID("parent_two_id");
        }
        if (tag.hasUUID("spouse_id")) {
            data.spouseId = tag.getUUID("spouse_id");
        }
        data.deceased = tag.getBoolean("deceased");
        data.diedAt = tag.getLong("died_at");
        // getList returns an empty list when the key is missing or holds another type, so such
        // data loads with no children.
        ListTag childTags = tag.getList("children", 10);
        for (int index = 0; index < childTags.size(); index++) {
            data.children.add(childTags.getCompound(index).getUUID("id"));
        }
        ListTag relationTags = tag.getList("relationships", 10);
        for (int index = 0; index < relationTags.size(); index++) {
            CompoundTag relationTag = relationTags.getCompound(index);
            // A repeated other id overwrites the earlier relation.
            data.relationships.put(relationTag.getUUID("other"), SocialRelation.load(relationTag.getCompound("relation")));
        }
        // Each nested state is replaced only when its compound is present; otherwise the field's
        // default stays.
        if (tag.contains("skills", 10)) {
            data.skills = SkillProfile.load(tag.getCompound("skills"));
        }
        if (tag.contains("mind", 10)) {
            data.mind = CitizenMind.load(tag.getCompound("mind"));
        }
        if (tag.contains("personal_economy", 10)) {
            data.personalEconomy = PersonalEconomy.load(tag.getCompound("personal_economy"));
        }
        ListTag actionTags = tag.getList("pending_actions", 10);
        for (int index = 0; index < actionTags.size(); index++) {
            // addLast keeps the saved order, so the first saved ticket is at the head again.
            data.pendingActions.addLast(ActionTicket.load(actionTags.getCompound(index)));
        }
        return data;
    }
}
