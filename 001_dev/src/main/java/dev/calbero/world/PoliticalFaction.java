/*
 * Holds a faction within a settlement: a set of members, an optional leader, a platform of issue
 * stances in [-1, 1] and a cohesion score in [0, 1] that starts at 0.5. The mutators clamp values
 * and ignore a null member or issue. save writes the members and the platform as lists of small
 * compounds, and load rebuilds both and clamps cohesion again.
 */
package dev.calbero.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PoliticalFaction {
	private final UUID id;
	private final UUID settlementId;
	private String name;
	private final long foundedAt;
	/**
	 * Insertion-ordered set, so adding the same member twice leaves one entry.
	 */
	private final Set<UUID> members = new LinkedHashSet<>();
	/**
	 * Maps an issue name to a stance. setPlatform clamps each stance into [-1, 1].
	 */
	private final Map<String, Double> platform = new LinkedHashMap<>();
	/**
	 * Null until it is set. save leaves out leader_id when it is null, and load leaves it null
	 * when the key is absent.
	 */
	private UUID leaderId;
	/**
	 * Starts at the neutral 0.5. This value is also kept when a loaded tag has no cohesion key.
	 */
	private double cohesion = 0.5D;

	public PoliticalFaction(
		final UUID id,
		final UUID settlementId,
		final String name,
		final long foundedAt
	) {
		this.id = id;
		this.settlementId = settlementId;
		this.name = name;
		this.foundedAt = foundedAt;
	}

	public UUID id() {
		return this.id;
	}

	public UUID settlementId() {
		return this.settlementId;
	}

	public String name() {
		return this.name;
	}

	public long foundedAt() {
		return this.foundedAt;
	}

	public Set<UUID> members() {
		return this.members;
	}

	public Map<String, Double> platform() {
		return this.platform;
	}

	public UUID leaderId() {
		return this.leaderId;
	}

	public double cohesion() {
		return this.cohesion;
	}

	public void setLeaderId(final UUID leaderId) {
		this.leaderId = leaderId;
	}

	public void addMember(final UUID memberId) {
		if (memberId != null) {
			this.members.add(memberId);
		}
	}

	public void removeMember(final UUID memberId) {
		this.members.remove(memberId);
	}

	public void setPlatform(final String issue, final double value) {
		if (issue != null) {
			// Clamps the stance, so 1.7 becomes 1.0 and -3 becomes -1.0. Setting an existing issue
			// overwrites its stance.
			this.platform.put(issue, Math.max(-1.0D, Math.min(1.0D, value)));
		}
	}

	public void reinforceCohesion(final double delta) {
		// Adds the delta and clamps the result, so 0.9 plus 0.3 gives 1.0 and 0.2 minus 0.5 gives
		// 0.0.
		this.cohesion = Math.max(0.0D, Math.min(1.0D, this.cohesion + delta));
	}

	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.putUUID("id", this.id);
		tag.putUUID("settlement_id", this.settlementId);
		tag.putString("name", this.name);
		tag.putLong("founded_at", this.foundedAt);

		// Written only when set, which lets load detect it with hasUUID.
		if (this.leaderId != null) {
			tag.putUUID("leader_id", this.leaderId);
		}

		tag.putDouble("cohesion", this.cohesion);

		final ListTag memberList = new ListTag();
		for (final UUID memberId : this.members) {
			final CompoundTag entry = new CompoundTag();
			entry.putUUID("id", memberId);
			// Each member goes in its own compound under "id". Appending at size() keeps the set's
			// order.
			memberList.add(memberList.size(), entry);
		}
		tag.put("members", memberList);

		final ListTag platformList = new ListTag();
		this.platform.forEach((issue, value) -> {
			final CompoundTag entry = new CompoundTag();
			entry.putString("issue", issue);
			entry.putDouble("value", value);
			platformList.add(platformList.size(), entry);
		});
		tag.put("platform", platformList);

		return tag;
	}

	public static PoliticalFaction load(final CompoundTag tag) {
		final PoliticalFaction faction = new PoliticalFaction(
			tag.getUUID("id"),
			tag.getUUID("settlement_id"),
			tag.getString("name"),
			tag.getLong("founded_at")
		);

		if (tag.hasUUID("leader_id")) {
			faction.leaderId = tag.getUUID("leader_id");
		}

		if (tag.contains("cohesion")) {
			// Stored cohesion is clamped again on load, so an out-of-range value becomes 0 or 1.
			faction.cohesion = Math.max(0.0D, Math.min(1.0D, tag.getDouble("cohesion")));
		}

		final ListTag memberList = tag.getList("members", Tag.TAG_COMPOUND);
		for (int i = 0; i < memberList.size(); i++) {
			// Duplicate ids in the saved list collapse into one entry in the set.
			faction.members.add(memberList.getCompound(i).getUUID("id"));
		}

		final ListTag platformList = tag.getList("platform", Tag.TAG_COMPOUND);
		for (int i = 0; i < platformList.size(); i++) {
			final CompoundTag entry = platformList.getCompound(i);
			faction.platform.put(entry.getString("issue"), entry.getDouble("value"));
		}

		return faction;
	}
}
