// Stand-in for Minecraft's Villager: villager data (profession), POI memories, restocking and its brain.
package net.minecraft.world.entity.npc;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private long lastRestockGameTime;
    private int numberOfRestocksToday;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    /** Frees the POI held under the memory (if any) and forgets it. */
    public void releasePoi(MemoryModuleType<GlobalPos> type) {
        getBrain().getMemory(type).ifPresent(pos -> level().releasePoi(pos));
        getBrain().eraseMemory(type);
    }

    public boolean assignProfessionWhenSpawned() {
        return true;
    }

    public boolean canRestock() {
        return villagerData.getProfession() != VillagerProfession.NONE && villagerData.getProfession() != VillagerProfession.NITWIT;
    }

    public boolean shouldRestock() {
        return canRestock() && level().getGameTime() > lastRestockGameTime + 2400L && numberOfRestocksToday < 2;
    }

    public void restock() {
        lastRestockGameTime = level().getGameTime();
        numberOfRestocksToday++;
    }

    @Override
    public boolean wantsToPickUp(ItemStack stack) {
        return canPickUpLoot() && !stack.isEmpty();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", "minecraft:" + villagerData.getProfession().name());
        data.putInt("level", villagerData.getLevel());
        tag.put("VillagerData", data);
        tag.putLong("LastRestock", lastRestockGameTime);
        tag.putInt("RestocksToday", numberOfRestocksToday);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData", 10)) {
            CompoundTag data = tag.getCompound("VillagerData");
            villagerData = new VillagerData(VillagerProfession.byName(data.getString("profession")), data.getInt("level"));
        }
        lastRestockGameTime = tag.getLong("LastRestock");
        numberOfRestocksToday = tag.getInt("RestocksToday");
    }
}
