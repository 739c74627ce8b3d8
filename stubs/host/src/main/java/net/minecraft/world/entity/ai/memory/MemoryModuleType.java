// Stand-in for Minecraft's MemoryModuleType: the keys of a brain's memories.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>("meeting_point");
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = new MemoryModuleType<>("last_worked_at_poi");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
