// Stand-in for MineColonies' CitizenData: the colony data of one citizen entity: its colony (joined when it
// first stands within 200 blocks of a colony center), job, home, sleep at night; saved with the entity.
package com.minecolonies.core.colony;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.jobs.Job;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class CitizenData implements ICitizenData {
    /** How far from a colony center a citizen without colony joins it. */
    public static final double JOIN_DISTANCE = 200.0;
    /** Night, when citizens sleep: day time 13000..22999 of each 24000-tick day. */
    private static final long NIGHT_START = 13_000L;
    private static final long NIGHT_END = 23_000L;
    private final EntityCitizen entity;
    private int colonyId;
    private Job job;
    private BlockPos homeBuilding;
    private boolean asleep;

    public CitizenData(EntityCitizen entity) {
        this.entity = entity;
    }

    public EntityCitizen getEntity() {
        return entity;
    }

    @Override
    public String getName() {
        return "Citizen " + entity.getUUID().toString().substring(0, 8);
    }

    @Override
    public int getColonyId() {
        return colonyId;
    }

    public void setColonyId(int colonyId) {
        if (this.colonyId != colonyId) {
            this.colonyId = colonyId;
            job = null;
            homeBuilding = null;
        }
    }

    @Override
    public IColony getColony() {
        return colonyId == 0 ? null : ColonyManager.INSTANCE.getColony(colonyId);
    }

    @Override
    public boolean isChild() {
        return entity.isBaby();
    }

    @Override
    public boolean isAsleep() {
        return asleep;
    }

    @Override
    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * True with a job and nothing to do at it: a builder while its colony keeps no work orders (the stand-in has
     * no builder AI that takes them); every other job always, as the stand-in gives those jobs no work.
     */
    @Override
    public boolean isIdleAtJob() {
        if (job == null) {
            return false;
        }
        if (!"builder".equals(job.getName())) {
            return true;
        }
        IColony colony = getColony();
        return colony == null || colony.getWorkManager().getWorkOrders().isEmpty();
    }

    @Override
    public BlockPos getWorkBuilding() {
        return job == null ? null : job.getWorkBuilding();
    }

    @Override
    public BlockPos getHomeBuilding() {
        return homeBuilding;
    }

    public void setHomeBuilding(BlockPos homeBuilding) {
        this.homeBuilding = homeBuilding == null ? null : homeBuilding.immutable();
    }

    /** Server tick of the entity: sleeps at night (stopping its walk), joins or leaves a colony every 20 ticks. */
    public void update() {
        long time = Math.floorMod(entity.level().getDayTime(), 24_000L);
        boolean night = time >= NIGHT_START && time < NIGHT_END;
        if (night && !asleep) {
            entity.getNavigation().stop();
        }
        asleep = night;
        if (entity.tickCount % 20 != 0) {
            return;
        }
        if (colonyId != 0 && getColony() == null && ColonyManager.INSTANCE.getServer() != null) {
            setColonyId(0);
        }
        if (colonyId == 0) {
            IColony colony = ColonyManager.INSTANCE.getClosestColony(entity.level(), entity.blockPosition(), JOIN_DISTANCE);
            if (colony != null) {
                setColonyId(colony.getID());
            }
        }
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("colony", colonyId);
        tag.putBoolean("asleep", asleep);
        if (job != null) {
            tag.putString("job", job.getName());
            tag.putLong("workBuilding", job.getWorkBuilding().asLong());
        }
        if (homeBuilding != null) {
            tag.putLong("homeBuilding", homeBuilding.asLong());
        }
        return tag;
    }

    public void read(CompoundTag tag) {
        colonyId = tag.getInt("colony");
        asleep = tag.getBoolean("asleep");
        job = tag.contains("job") ? new Job(tag.getString("job"), BlockPos.of(tag.getLong("workBuilding"))) : null;
        homeBuilding = tag.contains("homeBuilding") ? BlockPos.of(tag.getLong("homeBuilding")) : null;
    }

    @Override
    public String toString() {
        return getName() + " " + entity.getUUID() + " at " + entity.blockPosition().toShortString() + " colony=" + colonyId
                + (isChild() ? " child" : " adult") + (asleep ? " asleep" : " awake") + " job=" + (job == null ? "none" : job)
                + (job == null ? "" : isIdleAtJob() ? " (idle)" : " (working)")
                + " home=" + (homeBuilding == null ? "none" : homeBuilding.toShortString());
    }
}
