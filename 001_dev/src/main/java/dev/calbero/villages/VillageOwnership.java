/*
 * Decides which villager entities a village may use as actors. Alive vanilla villagers and
 * citizens in the given level qualify outright. The two slimpatch types qualify only when
 * reflection finds their command state is NONE and they have no command owner. Reflective
 * accessors are resolved once per runtime class and cached, and any reflection failure counts as
 * "not unbound". protectedSettlement looks for nearby villagers whose type is claimed by
 * calbeRoOwnsPhysicalAutonomy.
 */
package dev.calbero.villages;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

/** Determines which villager entities a village may use as actors. */
final class VillageOwnership {
    private static final ResourceLocation VANILLA_VILLAGER = ResourceLocation.fromNamespaceAndPath("minecraft", "villager");
    private static final ResourceLocation LIVING_WORLD_CITIZEN = ResourceLocation.fromNamespaceAndPath("calbero", "citizen");

    /**
     * These types need the reflective binding check in available; the two constants above are
     * accepted without it.
     */
    private static final Set<ResourceLocation> SLIMPATCH_VILLAGERS = Set.of(
            ResourceLocation.fromNamespaceAndPath("slimpatch", "male_villager"),
            ResourceLocation.fromNamespaceAndPath("slimpatch", "female_villager"));

    /**
     * Dead or removed villagers, and villagers belonging to another level, are rejected before the
     * type is resolved through the entity registry.
     */
    static boolean available(ServerLevel level, Villager villager) {
        if (!villager.isAlive() || villager.isRemoved() || villager.level() != level) return false;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(villager.getType());
        if (VANILLA_VILLAGER.equals(type) || LIVING_WORLD_CITIZEN.equals(type)) return true;
        return SLIMPATCH_VILLAGERS.contains(type) && slimpatchActorUnbound(villager);
    }

    /**
     * Checks the type only; unlike available, it ignores liveness and slimpatch binding state.
     */
    static boolean supportedActorType(ResourceLocation type) {
        return VANILLA_VILLAGER.equals(type)
                || LIVING_WORLD_CITIZEN.equals(type)
                || SLIMPATCH_VILLAGERS.contains(type);
    }

    static boolean slimpatchActorUnbound(Object villager) {
        return SlimpatchAccess.unbound(villager);
    }

    static boolean protectedSettlement(ServerLevel level, BlockPos center) {
        // The box inflated by 160 is narrowed to a sphere of radius 160. A villager counts only
        // when calbeRoOwnsPhysicalAutonomy accepts its type.
        return level.getEntitiesOfClass(Villager.class, new AABB(center).inflate(160), v -> v.isAlive() && isPhysicalCalbeRoCitizen(v))
                .stream().anyMatch(v -> v.blockPosition().distSqr(center) <= 160D * 160D);
    }

    /** No entity type currently has its physical autonomy owned by Living World. */
    static boolean calbeRoOwnsPhysicalAutonomy(ResourceLocation type) { return false; }

    /**
     * Resolves the registry key and passes it to calbeRoOwnsPhysicalAutonomy.
     */
    private static boolean isPhysicalCalbeRoCitizen(Villager villager) {
        return calbeRoOwnsPhysicalAutonomy(BuiltInRegistries.ENTITY_TYPE.getKey(villager.getType()));
    }

    /**
     * Reflective access to the Villagers Reborn command fields. A villager is
     * unbound only while it has no command and no command owner; actors
     * lacking the expected API are never treated as unbound.
     */
    private static final class SlimpatchAccess {
        /**
         * All eleven getters must resolve as public, parameterless methods for a class to get an
         * accessor. If any one is missing, the whole class is treated as incompatible.
         */
        private record Accessor(Method commandState, Method commandOwnerUuid, Method commandOwnerName,
                                Method spousePlayerUuid, Method spousePlayerName,
                                Method expectingParentPlayerUuid, Method expectingParentPlayerName,
                                Method parentPlayerUuid, Method parentPlayerName,
                                Method familyOwnerPlayerUuid, Method familyOwnerPlayerName) {
            /**
             * The command state must be an enum constant named "NONE"; null, a non-enum value or
             * any other constant returns false. The owner must then have an absent UUID and a
             * blank name.
             */
            boolean unbound(Object villager) throws ReflectiveOperationException {
                if (!(commandState.invoke(villager) instanceof Enum<?> command && "NONE".equals(command.name()))) return false;
                return absentUuid(commandOwnerUuid.invoke(villager)) && blank(commandOwnerName.invoke(villager));
            }
            /**
             * A null value or an empty Optional counts as absent; any other value, such as a bare
             * UUID, counts as present.
             */
            private static boolean absentUuid(Object value) { return value == null || value instanceof Optional<?> o && o.isEmpty(); }
            private static boolean blank(Object value) { return value == null || value instanceof String s && s.isBlank(); }
        }

        /**
         * ClassValue computes the lookup at most once per runtime class, so the warning is logged
         * once and an empty result is cached for incompatible classes.
         */
        private static final ClassValue<Optional<Accessor>> ACCESSORS = new ClassValue<>() {
            @Override protected Optional<Accessor> computeValue(Class<?> type) {
                try {
                    return Optional.of(new Accessor(
                            method(type, "getCommandState"), method(type, "getCommandOwnerUuid"), method(type, "getCommandOwnerName"),
                            method(type, "getSpousePlayerUuid"), method(type, "getSpousePlayerName"),
                            method(type, "getExpectingParentPlayerUuid"), method(type, "getExpectingParentPlayerName"),
                            method(type, "getParentPlayerUuid"), method(type, "getParentPlayerName"),
                            method(type, "getFamilyOwnerPlayerUuid"), method(type, "getFamilyOwnerPlayerName")));
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    LivingVillages.LOGGER.warn("Villagers Reborn actor {} is not API-compatible; Living Villages will leave it untouched", type.getName());
                    return Optional.empty();
                }
            }
        };

        /**
         * Exceptions thrown inside a getter arrive as InvocationTargetException, which is a
         * ReflectiveOperationException. These, along with runtime and linkage errors, all give
         * false, so a failure never makes a villager usable.
         */
        static boolean unbound(Object villager) {
            try {
                var accessor = ACCESSORS.get(villager.getClass());
                return accessor.isPresent() && accessor.get().unbound(villager);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        /**
         * getMethod searches public methods, inherited ones included; a NoSuchMethodException
         * propagates to computeValue, which turns it into an empty accessor.
         */
        private static Method method(Class<?> type, String name) throws NoSuchMethodException {
            Method method = type.getMethod(name);
            if (method.getParameterCount() != 0) throw new NoSuchMethodException(name + " must have zero parameters");
            return method;
        }
    }
}
