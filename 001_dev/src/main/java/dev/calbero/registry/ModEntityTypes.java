/*
 * Declares the mod's deferred entity-type register and the one citizen entity type it holds, which
 * is built lazily when the register is fired.
 */
package dev.calbero.registry;

import dev.calbero.entity.LivingVillager;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    /**
     * Registers under the calbero namespace, so every id in this class resolves as
     * calbero:<name>.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "calbero");

    /**
     * Citizen entity: LivingVillager instances in the MISC category with a 0.6 by 1.95 block
     * hitbox, tracked for clients within 10 chunks; the id passed to build matches the register's
     * namespace and name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LivingVillager>> CITIZEN = ENTITY_TYPES.register("citizen", () ->
            EntityType.Builder.of(LivingVillager::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("calbero:citizen"));

    private ModEntityTypes() {
    }
}
