/*
 * Defines a villager subclass whose vanilla server AI step, profession assignment on spawn,
 * restocking and item pickup are switched off whenever CoreFeaturePolicy.ownsPhysicalAutonomy
 * reports that this mod controls it. That happens when living_villages is absent.
 * enforceCalbeRoAutonomy runs from the constructor and again after save data loads, clearing the
 * profession and job-site memories each time; the entity is kept persistent in both cases.
 */
package dev.calbero.entity;

import dev.calbero.config.CoreFeaturePolicy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class LivingVillager extends Villager {
    /** Persistent-data flag marking this citizen so external villager mods do not replace it. */
    public static final String EXTERNAL_REPLACEMENT_BYPASS_TAG = "slimpatch_forced";

    public LivingVillager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        // Runs during construction, so the gate is applied before the entity ever ticks.
        enforceCalbeRoAutonomy();
    }

    /**
     * While Living World owns physical autonomy, the vanilla server AI step is skipped.
     */
    @Override
    protected void customServerAiStep() {
        // Returning early skips the whole vanilla brain update, so vanilla behaviours do not move
        // this entity while the gate holds.
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return;
        }
        super.customServerAiStep();
    }

    @Override
    public boolean assignProfessionWhenSpawned() {
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return false;
        }
        return super.assignProfessionWhenSpawned();
    }

    @Override
    public boolean canRestock() {
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return false;
        }
        return super.canRestock();
    }

    @Override
    public boolean shouldRestock() {
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return false;
        }
        return super.shouldRestock();
    }

    @Override
    public void restock() {
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return;
        }
        super.restock();
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
        if (CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            return false;
        }
        return super.wantsToPickUp(stack);
    }

    /**
     * Prevent vanilla goals from choosing a workstation or profession while Living World owns
     * physical autonomy; the citizen is always kept persistent.
     */
    public void enforceCalbeRoAutonomy() {
        if (!CoreFeaturePolicy.ownsPhysicalAutonomy(this)) {
            setPersistenceRequired();
            return;
        }
        // Written into the entity's persistent data under the fixed key declared above, where
        // other mods can read it.
        getPersistentData().putBoolean(EXTERNAL_REPLACEMENT_BYPASS_TAG, true);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        // Releases both the claimed and the candidate job sites, then forgets the last worked
        // position, so no workstation link is left for vanilla goals to reuse.
        releasePoi(MemoryModuleType.JOB_SITE);
        releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE);
        getBrain().eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
        // The profession is rewritten only when it is not already NONE, which avoids a redundant
        // villager-data update on every load.
        if (getVillagerData().getProfession() != VillagerProfession.NONE) {
            setVillagerData(getVillagerData().setProfession(VillagerProfession.NONE));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Must come after super, because the vanilla read restores the saved profession and brain
        // state, which would otherwise undo the reset.
        enforceCalbeRoAutonomy();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CalbeRoCitizen", true);
        tag.putBoolean("CalbeRoAutonomy", true);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Never despawns by distance, in every mode, matching the persistence flag set in
        // enforceCalbeRoAutonomy.
        return false;
    }
}
