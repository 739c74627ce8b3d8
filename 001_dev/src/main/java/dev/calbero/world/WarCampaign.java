/*
 * Tracks one realm's campaign against another realm: the staging and target settlements, a supply
 * property, the food and ammunition it requires, and a status lifecycle. beginSupplyCommit and
 * activate are guarded and move a campaign from MOBILIZING or SUSPENDED through
 * SUPPLY_COMMIT_PENDING to ACTIVE. activate copies the required amounts into the committed ones.
 * suspend, resumeMobilizing and signPeace set the status without checking the current one. Each of
 * these calls that changes the status stamps updatedAt with the given game time. save and load
 * persist the campaign to NBT, and the peace event id is optional.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class WarCampaign {
    private final UUID id;
    private final UUID attackerRealmId;
    private final UUID defenderRealmId;
    private final UUID stagingSettlementId;
    private final UUID targetSettlementId;
    private final UUID supplyPropertyId;
    private final int requiredFood;
    private final int requiredAmmunition;
    private final long createdAt;
    /**
     * Stays at 0 until activate succeeds, then equals requiredFood.
     */
    private int committedFood;
    private int committedAmmunition;
    private long updatedAt;
    private UUID peaceEventId;
    /**
     * Every new campaign starts in MOBILIZING.
     */
    private Status status = Status.MOBILIZING;

    public WarCampaign(
            UUID id,
            UUID attackerRealmId,
            UUID defenderRealmId,
            UUID stagingSettlementId,
            UUID targetSettlementId,
            UUID supplyPropertyId,
            int requiredFood,
            int requiredAmmunition,
            long createdAt) {
        this.id = id;
        this.attackerRealmId = attackerRealmId;
        this.defenderRealmId = defenderRealmId;
        this.stagingSettlementId = stagingSettlementId;
        this.targetSettlementId = targetSettlementId;
        this.supplyPropertyId = supplyPropertyId;
        // Clamps both requirements to 1 to 256, so 0 becomes 1 and 400 becomes 256.
        this.requiredFood = Math.max(1, Math.min(256, requiredFood));
        this.requiredAmmunition = Math.max(1, Math.min(256, requiredAmmunition));
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    public UUID id() {
        return id;
    }

    public UUID attackerRealmId() {
        return attackerRealmId;
    }

    public UUID defenderRealmId() {
        return defenderRealmId;
    }

    public UUID stagingSettlementId() {
        return stagingSettlementId;
    }

    public UUID targetSettlementId() {
        return targetSettlementId;
    }

    public UUID supplyPropertyId() {
        return supplyPropertyId;
    }

    public int requiredFood() {
        return requiredFood;
    }

    public int requiredAmmunition() {
        return requiredAmmunition;
    }

    public int committedFood() {
        return committedFood;
    }

    public int committedAmmunition() {
        return committedAmmunition;
    }

    public long createdAt() {
        return createdAt;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public UUID peaceEventId() {
        return peaceEventId;
    }

    public Status status() {
        return status;
    }

    /**
     * Returns false and changes nothing unless the status is MOBILIZING or SUSPENDED. A repeat
     * call while pending, or a call from ACTIVE or PEACE, is refused, so the true result tells the
     * caller that it made this transition.
     */
    public boolean beginSupplyCommit(long gameTime) {
        if (status != Status.MOBILIZING && status != Status.SUSPENDED) {
            return false;
        }
        status = Status.SUPPLY_COMMIT_PENDING;
        updatedAt = gameTime;
        return true;
    }

    /**
     * Does nothing unless a supply commit is pending, so calling it without beginSupplyCommit
     * first leaves the committed amounts at their old values.
     */
    public void activate(long gameTime) {
        if (status != Status.SUPPLY_COMMIT_PENDING) {
            return;
        }
        committedFood = requiredFood;
        committedAmmunition = requiredAmmunition;
        status = Status.ACTIVE;
        updatedAt = gameTime;
    }

    /**
     * Applies from any status, including PEACE and ACTIVE.
     */
    public void suspend(long gameTime) {
        status = Status.SUSPENDED;
        updatedAt = gameTime;
    }

    public void resumeMobilizing(long gameTime) {
        status = Status.MOBILIZING;
        updatedAt = gameTime;
    }

    /**
     * Stores the event id alongside the PEACE status, and save then writes the id.
     */
    public void signPeace(UUID eventId, long gameTime) {
        peaceEventId = eventId;
        status = Status.PEACE;
        updatedAt = gameTime;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("attacker_realm_id", attackerRealmId);
        tag.putUUID("defender_realm_id", defenderRealmId);
        tag.putUUID("staging_settlement_id", stagingSettlementId);
        tag.putUUID("target_settlement_id", targetSettlementId);
        tag.putUUID("supply_property_id", supplyPropertyId);
        tag.putInt("required_food", requiredFood);
        tag.putInt("required_ammunition", requiredAmmunition);
        tag.putInt("committed_food", committedFood);
        tag.putInt("committed_ammunition", committedAmmunition);
        tag.putLong("created_at", createdAt);
        tag.putLong("updated_at", updatedAt);
        // The key is written only when an id is set, and load checks hasUUID before reading it
        // back.
        if (peaceEventId != null) {
            tag.putUUID("peace_event_id", peaceEventId);
        }
        tag.putString("status", status.name());
        return tag;
    }

    public static WarCampaign load(CompoundTag tag) {
        // The requirements pass through the constructor clamp again. The committed amounts and
        // updatedAt are then set directly without a clamp.
        WarCampaign result = new WarCampaign(
                tag.getUUID("id"),
                tag.getUUID("attacker_realm_id"),
                tag.getUUID("defender_realm_id"),
                tag.getUUID("staging_settlement_id"),
                tag.getUUID("target_settlement_id"),
                tag.getUUID("supply_property_id"),
                tag.getInt("required_food"),
                tag.getInt("required_ammunition"),
                tag.getLong("created_at"));
        result.committedFood = tag.getInt("committed_food");
        result.committedAmmunition = tag.getInt("committed_ammunition");
        result.updatedAt = tag.getLong("updated_at");
        result.peaceEventId = tag.hasUUID("peace_event_id") ? tag.getUUID("peace_event_id") : null;
        // A saved status name that matches no constant becomes SUSPENDED, and beginSupplyCommit
        // can start again from that status.
        try {
            result.status = Status.valueOf(tag.getString("status"));
        } catch (IllegalArgumentException ignored) {
            result.status = Status.SUSPENDED;
        }
        return result;
    }

    public enum Status {
        MOBILIZING, SUPPLY_COMMIT_PENDING, ACTIVE, SUSPENDED, PEACE
    }
}
