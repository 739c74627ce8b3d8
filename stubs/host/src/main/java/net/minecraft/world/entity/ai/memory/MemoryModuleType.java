// Stand-in for Minecraft's MemoryModuleType: the keys of a brain's memories, registered in
// BuiltInRegistries.MEMORY_MODULE_TYPE; the ones marked saved are written with the entity.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Each constant is created with a saved flag and registered under its name in the default
 * namespace when the class loads, and toString reads that name back from the registry.
 */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = register("home", true);
    public static final MemoryModuleType<GlobalPos> JOB_SITE = register("job_site", true);
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = register("potential_job_site", true);
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = register("meeting_point", true);
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = register("last_worked_at_poi", true);
    public static final MemoryModuleType<Long> LAST_SLEPT = register("last_slept", true);
    public static final MemoryModuleType<Long> LAST_WOKEN = register("last_woken", true);
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = register("walk_target", false);
    public static final MemoryModuleType<Long> CANT_REACH_WALK_TARGET_SINCE = register("cant_reach_walk_target_since", false);
    public static final MemoryModuleType<Path> PATH = register("path", false);
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = register("look_target", false);
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = register("attack_target", false);
    public static final MemoryModuleType<DamageSource> HURT_BY = register("hurt_by", false);
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = register("hurt_by_entity", false);

    private final boolean saved;

    /** Host form of the real constructor: saved = written with the entity (the real one takes a codec). */
    public MemoryModuleType(boolean saved) {
        this.saved = saved;
    }

    private static <U> MemoryModuleType<U> register(String name, boolean saved) {
        MemoryModuleType<U> type = new MemoryModuleType<>(saved);
        BuiltInRegistries.MEMORY_MODULE_TYPE.register(
                ResourceKey.create(Registries.MEMORY_MODULE_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }

    /** Host side: whether values of this memory are written when the entity is saved. */
    public boolean isSaved() {
        return saved;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.MEMORY_MODULE_TYPE.getKey(this);
        return id == null ? "unregistered memory" : id.toString();
    }
}
