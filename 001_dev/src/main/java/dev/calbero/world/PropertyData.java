/*
 * Describes one registered structure in a settlement. It holds a type, a dimension and an anchor
 * block, plus an optional owner, station kind, building kind and source project, a capacity, and
 * sets of occupants and workers. validate stamps lastValidatedAt and sets active to true, while
 * deactivate only clears the flag. save writes the optional fields only when they are non-null.
 * load checks for each optional key and otherwise uses a default: createdAt for lastValidatedAt,
 * true for active, 1 for capacity and WORKPLACE for an unknown type.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PropertyData {
	private final UUID id;
	private final UUID settlementId;
	private final Type type;
	private final String dimension;
	/**
	 * Stored as an immutable copy, so a mutable position passed in cannot move it later.
	 */
	private final BlockPos anchor;
	private final long createdAt;
	private UUID ownerCitizenId;
	private long lastValidatedAt;
	private boolean active = true;
	private String stationKind;
	private UUID sourceProjectId;
	private String buildingKind;
	/**
	 * Always at least 1, which both setCapacity and load enforce.
	 */
	private int capacity = 1;
	/**
	 * Neither set is limited by capacity in this class, and both keep insertion order.
	 */
	private final Set<UUID> occupants = new LinkedHashSet<>();
	private final Set<UUID> workers = new LinkedHashSet<>();

	public PropertyData(
		final UUID id,
		final UUID settlementId,
		final Type type,
		final String dimension,
		final BlockPos anchor,
		final long createdAt
	) {
		this.id = id;
		this.settlementId = settlementId;
		this.type = type;
		this.dimension = dimension;
		this.anchor = anchor.immutable();
		this.createdAt = createdAt;
		this.lastValidatedAt = createdAt;
	}

	public UUID id() {
		return this.id;
	}

	public UUID settlementId() {
		return this.settlementId;
	}

	public Type type() {
		return this.type;
	}

	public String dimension() {
		return this.dimension;
	}

	public BlockPos anchor() {
		return this.anchor;
	}

	public long createdAt() {
		return this.createdAt;
	}

	public UUID ownerCitizenId() {
		return this.ownerCitizenId;
	}

	public long lastValidatedAt() {
		return this.lastValidatedAt;
	}

	public boolean active() {
		return this.active;
	}

	public String stationKind() {
		return this.stationKind;
	}

	public UUID sourceProjectId() {
		return this.sourceProjectId;
	}

	public String buildingKind() {
		return this.buildingKind;
	}

	public int capacity() {
		return this.capacity;
	}

	/**
	 * Returns the live set, so adding or removing through it changes what is saved.
	 */
	public Set<UUID> occupants() {
		return this.occupants;
	}

	public Set<UUID> workers() {
		return this.workers;
	}

	public void setOwnerCitizenId(final UUID ownerCitizenId) {
		this.ownerCitizenId = ownerCitizenId;
	}

	/**
	 * Also reactivates a property that was deactivated.
	 */
	public void validate(final long gameTime) {
		this.lastValidatedAt = gameTime;
		this.active = true;
	}

	public void deactivate() {
		this.active = false;
	}

	public void setStationKind(final String stationKind) {
		this.stationKind = stationKind;
	}

	public void setSourceProjectId(final UUID sourceProjectId) {
		this.sourceProjectId = sourceProjectId;
	}

	public void setBuildingKind(final String buildingKind) {
		this.buildingKind = buildingKind;
	}

	public void setCapacity(final int capacity) {
		// Zero or a negative capacity becomes 1.
		this.capacity = Math.max(1, capacity);
	}

	public void addOccupant(final UUID occupantId) {
		this.occupants.add(occupantId);
	}

	public void removeOccupant(final UUID occupantId) {
		this.occupants.remove(occupantId);
	}

	public void addWorker(final UUID workerId) {
		this.workers.add(workerId);
	}

	public void removeWorker(final UUID workerId) {
		this.workers.remove(workerId);
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.putUUID("id", this.id);
		tag.putUUID("settlement_id", this.settlementId);
		tag.putString("type", this.type.name());
		tag.putString("dimension", this.dimension);
		// The anchor is saved as three separate ints, and load rebuilds it from them.
		tag.putInt("x", this.anchor.getX());
		tag.putInt("y", this.anchor.getY());
		tag.putInt("z", this.anchor.getZ());
		tag.putLong("created_at", this.createdAt);
		tag.putLong("last_validated_at", this.lastValidatedAt);
		tag.putBoolean("active", this.active);

		// Null optional fields are left out, and load detects them with contains or hasUUID.
		if (this.ownerCitizenId != null) {
			tag.putUUID("owner_citizen_id", this.ownerCitizenId);
		}

		if (this.stationKind != null) {
			tag.putString("station_kind", this.stationKind);
		}

		if (this.sourceProjectId != null) {
			tag.putUUID("source_project_id", this.sourceProjectId);
		}

		if (this.buildingKind != null) {
			tag.putString("building_kind", this.buildingKind);
		}

		tag.putInt("capacity", this.capacity);
		tag.put("occupants", saveUuidSet(this.occupants));
		tag.put("workers", saveUuidSet(this.workers));
		return tag;
	}

	public static PropertyData load(final CompoundTag tag) {
		final PropertyData property = new PropertyData(
			tag.getUUID("id"),
			tag.getUUID("settlement_id"),
			readType(tag.getString("type")),
			tag.getString("dimension"),
			new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
			tag.getLong("created_at")
		);
		// A tag without this key falls back to the creation time.
		property.lastValidatedAt = tag.contains("last_validated_at")
			? tag.getLong("last_validated_at")
			: property.createdAt;
		// A missing active flag counts as active, and only an explicit false deactivates.
		property.active = !tag.contains("active") || tag.getBoolean("active");

		if (tag.hasUUID("owner_citizen_id")) {
			property.ownerCitizenId = tag.getUUID("owner_citizen_id");
		}

		if (tag.contains("station_kind")) {
			property.stationKind = tag.getString("station_kind");
		}

		if (tag.hasUUID("source_project_id")) {
			property.sourceProjectId = tag.getUUID("source_project_id");
		}

		if (tag.contains("building_kind")) {
			property.buildingKind = tag.getString("building_kind");
		}

		if (tag.contains("capacity")) {
			// A stored capacity below 1 is raised to 1.
			property.capacity = Math.max(1, tag.getInt("capacity"));
		}

		readUuidSet(tag.getList("occupants", Tag.TAG_COMPOUND), property.occupants);
		readUuidSet(tag.getList("workers", Tag.TAG_COMPOUND), property.workers);
		return property;
	}

	private static Type readType(final String value) {
		try {
			return Type.valueOf(value);
		} catch (final IllegalArgumentException ignored) {
			// A type name that is not a constant maps to WORKPLACE.
			return Type.WORKPLACE;
		}
	}

	private static ListTag saveUuidSet(final Set<UUID> ids) {
		final ListTag list = new ListTag();

		for (final UUID id : ids) {
			final CompoundTag tag = new CompoundTag();
			tag.putUUID("id", id);
			// Appending at size() keeps the set's iteration order.
			list.add(list.size(), tag);
		}

		return list;
	}

	private static void readUuidSet(final ListTag list, final Set<UUID> output) {
		for (int i = 0; i < list.size(); i++) {
			// Adds into the set the caller passes in, so repeated ids collapse into one entry.
			output.add(list.getCompound(i).getUUID("id"));
		}
	}

	public enum Type {
		HOME,
		WORKPLACE,
		WAREHOUSE,
		PRODUCTION_STATION,
		RESIDENTIAL_BUILDING,
		COMMERCIAL_BUILDING,
		INDUSTRIAL_BUILDING,
		CIVIC_BUILDING,
		MILITARY_FACILITY
	}
}
