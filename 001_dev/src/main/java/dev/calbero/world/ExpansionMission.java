/*
 * Records one expansion from a parent settlement toward a target position in a dimension, linked
 * to an outpost project. It holds the settler ids and a status that starts at BUILDING_OUTPOST.
 * Callers advance the status, and recording the founded settlement id also marks the mission
 * FOUNDED. save and load round-trip every field through an NBT compound.
 */
package dev.calbero.world;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A persisted expansion: an outpost is built at a target, settlers move in and a new settlement is founded. */
public final class ExpansionMission {
	public enum Status { BUILDING_OUTPOST, MOVING_SETTLERS, FOUNDED, CANCELLED }
	private final UUID id; private final UUID realmId; private final UUID parentSettlementId;
	private final String dimension; private final BlockPos target; private final UUID outpostProjectId;
	private final long createdAt; private final Set<UUID> settlers = new LinkedHashSet<>();
	private Status status = Status.BUILDING_OUTPOST; private UUID foundedSettlementId;
	/**
	 * The target is stored via immutable(), so a mutable position passed in cannot later shift the
	 * mission's target.
	 */
	public ExpansionMission(UUID id,UUID realm,UUID parent,String dim,BlockPos pos,UUID outpost,long created){this.id=id;this.realmId=realm;this.parentSettlementId=parent;this.dimension=dim;target=pos.immutable();this.outpostProjectId=outpost;createdAt=created;}
	public UUID id(){return id;} public UUID realmId(){return realmId;} public UUID parentSettlementId(){return parentSettlementId;}
	public String dimension(){return dimension;} public BlockPos target(){return target;} public UUID outpostProjectId(){return outpostProjectId;}
	public long createdAt(){return createdAt;} public Set<UUID> settlers(){return settlers;} public Status status(){return status;} public UUID foundedSettlementId(){return foundedSettlementId;}
	/**
	 * setStatus changes only the status, while setFoundedSettlementId both stores the id and
	 * forces FOUNDED. Settler ids are kept once each, in the order added.
	 */
	public void setStatus(Status newStatus){status=newStatus;} public void addSettler(UUID id){settlers.add(id);} public void setFoundedSettlementId(UUID id){foundedSettlementId=id;status=Status.FOUNDED;}
	/**
	 * The target is split into separate x, y and z ints, and the founded id is written only when
	 * present.
	 */
	public CompoundTag save(){CompoundTag tag=new CompoundTag();tag.putUUID("id",id);tag.putUUID("realm_id",realmId);tag.putUUID("parent_settlement_id",parentSettlementId);tag.putString("dimension",dimension);tag.putInt("x",target.getX());tag.putInt("y",target.getY());tag.putInt("z",target.getZ());tag.putUUID("outpost_project_id",outpostProjectId);tag.putLong("created_at",createdAt);tag.putString("status",status.name());if(foundedSettlementId!=null)tag.putUUID("founded_settlement_id",foundedSettlementId);ListTag settlerTags=new ListTag();for(UUID settler:settlers){CompoundTag entry=new CompoundTag();entry.putUUID("id",settler);settlerTags.add(settlerTags.size(),entry);}tag.put("settlers",settlerTags);return tag;}
	/**
	 * A missing status key leaves BUILDING_OUTPOST, but a present name that is not in Status makes
	 * valueOf throw IllegalArgumentException. Settlers are read back in their saved order.
	 */
	public static ExpansionMission load(CompoundTag tag){ExpansionMission mission=new ExpansionMission(tag.getUUID("id"),tag.getUUID("realm_id"),tag.getUUID("parent_settlement_id"),tag.getString("dimension"),new BlockPos(tag.getInt("x"),tag.getInt("y"),tag.getInt("z")),tag.getUUID("outpost_project_id"),tag.getLong("created_at"));if(tag.contains("status"))mission.status=Status.valueOf(tag.getString("status"));if(tag.hasUUID("founded_settlement_id"))mission.foundedSettlementId=tag.getUUID("founded_settlement_id");ListTag settlerTags=tag.getList("settlers",10);for(int i=0;i<settlerTags.size();i++)mission.settlers.add(settlerTags.getCompound(i).getUUID("id"));return mission;}
}
