// Stand-in for Minecraft's VillagerData: profession and level of a villager, immutable.
package net.minecraft.world.entity.npc;

/**
 * Holds only profession and level; Minecraft's VillagerData also carries a villager type.
 */
public final class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData setLevel(int level) {
        return new VillagerData(profession, level);
    }
}
