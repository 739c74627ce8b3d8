/*
 * Records one item shipment between two settlements, tying together a carrier citizen, the source
 * and target properties, and the action ticket that moves it. A shipment starts as AWAITING_PICKUP
 * and moves to IN_TRANSIT through pickedUp. It ends through delivered or cancel, and each of these
 * calls stamps updatedAt with the time passed in. The transition methods do not check the current
 * status, so callers must keep that order. save and load round-trip every field through NBT under
 * fixed keys.
 */
package dev.calbero.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CaravanShipment {
	private final UUID id;
	private final UUID actionTicketId;
	private final UUID sourceSettlementId;
	private final UUID targetSettlementId;
	private final UUID sourcePropertyId;
	private final UUID targetPropertyId;
	private final UUID carrierCitizenId;
	private final String itemId;
	private final int requestedAmount;
	private final long createdAt;
	/**
	 * The only mutable amount. pickedUp sets it, delivered resets it to 0, and cancel leaves it
	 * unchanged.
	 */
	private int carriedAmount;
	private long updatedAt;
	private Status status;

	public CaravanShipment(UUID id, UUID actionTicketId, UUID sourceSettlementId, UUID targetSettlementId,
			UUID sourcePropertyId, UUID targetPropertyId, UUID carrierCitizenId, String itemId, int requestedAmount,
			long createdAt) {
		this.id = id;
		this.actionTicketId = actionTicketId;
		this.sourceSettlementId = sourceSettlementId;
		this.targetSettlementId = targetSettlementId;
		this.sourcePropertyId = sourcePropertyId;
		this.targetPropertyId = targetPropertyId;
		this.carrierCitizenId = carrierCitizenId;
		this.itemId = itemId;
		// A requested amount of 0 or less becomes 1.
		this.requestedAmount = Math.max(1, requestedAmount);
		this.createdAt = createdAt;
		this.updatedAt = createdAt;
		// updatedAt starts equal to createdAt, and every new shipment begins awaiting pickup.
		this.status = Status.AWAITING_PICKUP;
	}

	public UUID id() {
		return this.id;
	}

	public UUID actionTicketId() {
		return this.actionTicketId;
	}

	public UUID sourceSettlementId() {
		return this.sourceSettlementId;
	}

	public UUID targetSettlementId() {
		return this.targetSettlementId;
	}

	public UUID sourcePropertyId() {
		return this.sourcePropertyId;
	}

	public UUID targetPropertyId() {
		return this.targetPropertyId;
	}

	public UUID carrierCitizenId() {
		return this.carrierCitizenId;
	}

	public String itemId() {
		return this.itemId;
	}

	public int requestedAmount() {
		return this.requestedAmount;
	}

	public int carriedAmount() {
		return this.carriedAmount;
	}

	public long createdAt() {
		return this.createdAt;
	}

	public long updatedAt() {
		return this.updatedAt;
	}

	public Status status() {
		return this.status;
	}

	/**
	 * Negative amounts store 0; for example, pickedUp(-4, now) carries nothing but still marks the
	 * shipment in transit.
	 */
	public void pickedUp(int amount, long now) {
		this.carriedAmount = Math.max(0, amount);
		this.status = Status.IN_TRANSIT;
		this.updatedAt = now;
	}

	public void delivered(long now) {
		this.carriedAmount = 0;
		this.status = Status.DELIVERED;
		this.updatedAt = now;
	}

	/**
	 * Keeps carriedAmount as it was, unlike delivered.
	 */
	public void cancel(long now) {
		this.status = Status.CANCELLED;
		this.updatedAt = now;
	}

	/**
	 * Writes every field without the null checks that ActionTicket.save uses, and stores the
	 * status by its enum name.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", this.id);
		tag.putUUID("action_ticket_id", this.actionTicketId);
		tag.putUUID("source_settlement_id", this.sourceSettlementId);
		tag.putUUID("target_settlement_id", this.targetSettlementId);
		tag.putUUID("source_property_id", this.sourcePropertyId);
		tag.putUUID("target_property_id", this.targetPropertyId);
		tag.putUUID("carrier_citizen_id", this.carrierCitizenId);
		tag.putString("item_id", this.itemId);
		tag.putInt("requested_amount", this.requestedAmount);
		tag.putInt("carried_amount", this.carriedAmount);
		tag.putLong("created_at", this.createdAt);
		tag.putLong("updated_at", this.updatedAt);
		tag.putString("status", this.status.name());
		return tag;
	}

	/**
	 * Goes through the constructor, so a stored requested_amount below 1 loads as 1. The default
	 * AWAITING_PICKUP status is then overwritten from the tag.
	 */
	public static CaravanShipment load(CompoundTag tag) {
		CaravanShipment shipment = new CaravanShipment(tag.getUUID("id"), tag.getUUID("action_ticket_id"),
				tag.getUUID("source_settlement_id"), tag.getUUID("target_settlement_id"),
				tag.getUUID("source_property_id"), tag.getUUID("target_property_id"),
				tag.getUUID("carrier_citizen_id"), tag.getString("item_id"), tag.getInt("requested_amount"),
				tag.getLong("created_at"));
		shipment.carriedAmount = tag.getInt("carried_amount");
		shipment.updatedAt = tag.getLong("updated_at");
		// An unrecognized status name loads as CANCELLED instead of failing, unlike
		// ActionTicket.load, which lets an unknown type throw.
		try {
			shipment.status = Status.valueOf(tag.getString("status"));
		} catch (IllegalArgumentException ignored) {
			shipment.status = Status.CANCELLED;
		}
		return shipment;
	}

	public enum Status {
		AWAITING_PICKUP, IN_TRANSIT, DELIVERED, CANCELLED
	}
}
