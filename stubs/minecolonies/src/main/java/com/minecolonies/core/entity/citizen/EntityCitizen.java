// Stand-in for MineColonies' EntityCitizen: the minecolonies:citizen entity (an ageable pathfinding mob, not a
// vanilla Villager) carrying its CitizenData and a navigator with walkTo(BlockPos, double).
package com.minecolonies.core.entity.citizen;

import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.entity.pathfinding.navigation.MinecoloniesAdvancedPathNavigate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * Builds its CitizenData in its own constructor, so getCitizenData here never returns null; in
 * MineColonies the colony attaches the data to the entity after it spawns, and the getter can
 * return null before that.
 */
public class EntityCitizen extends AgeableMob {
    private final CitizenData citizenData = new CitizenData(this);

    public EntityCitizen(EntityType<? extends EntityCitizen> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    /** Base attributes: 20 health, villager walking speed, 64-block path range. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0).add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    public CitizenData getCitizenData() {
        return citizenData;
    }

    public CitizenData getCivilianData() {
        return citizenData;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new MinecoloniesAdvancedPathNavigate(this, level);
    }

    @Override
    public MinecoloniesAdvancedPathNavigate getNavigation() {
        return (MinecoloniesAdvancedPathNavigate) super.getNavigation();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive()) {
            citizenData.update();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("citizen", citizenData.write());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        citizenData.read(tag.getCompound("citizen"));
    }
}
