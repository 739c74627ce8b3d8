// Stand-in for Minecraft's VillagerProfession: the vanilla professions by name.
package net.minecraft.world.entity.npc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only a name; Minecraft's record also carries job-site predicates, requested items,
 * secondary POI blocks and a work sound.
 */
public record VillagerProfession(String name) {
    private static final Map<String, VillagerProfession> BY_NAME = new LinkedHashMap<>();
    public static final VillagerProfession NONE = register("none");
    public static final VillagerProfession ARMORER = register("armorer");
    public static final VillagerProfession BUTCHER = register("butcher");
    public static final VillagerProfession CARTOGRAPHER = register("cartographer");
    public static final VillagerProfession CLERIC = register("cleric");
    public static final VillagerProfession FARMER = register("farmer");
    public static final VillagerProfession FISHERMAN = register("fisherman");
    public static final VillagerProfession FLETCHER = register("fletcher");
    public static final VillagerProfession LEATHERWORKER = register("leatherworker");
    public static final VillagerProfession LIBRARIAN = register("librarian");
    public static final VillagerProfession MASON = register("mason");
    public static final VillagerProfession NITWIT = register("nitwit");
    public static final VillagerProfession SHEPHERD = register("shepherd");
    public static final VillagerProfession TOOLSMITH = register("toolsmith");
    public static final VillagerProfession WEAPONSMITH = register("weaponsmith");

    /**
     * Keeps professions in this class's own map, not in Minecraft's profession registry.
     */
    private static VillagerProfession register(String name) {
        VillagerProfession profession = new VillagerProfession(name);
        BY_NAME.put(name, profession);
        return profession;
    }

    /** Host side: the profession saved under a name ("minecraft:" prefix optional), or NONE. */
    public static VillagerProfession byName(String name) {
        return BY_NAME.getOrDefault(name.startsWith("minecraft:") ? name.substring(10) : name, NONE);
    }

    @Override
    public String toString() {
        return name;
    }
}
