package dev.calbero.service;

import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

/**
 * Resolves persisted citizens to their physical entity actually present in the world.
 *
 * A deceased citizen or a body whose identity does not match is never returned.
 */
public final class CitizenEntityService {
    private CitizenEntityService() {}

    public static Villager findLoaded(MinecraftServer server, CitizenData citizen) {
        if (server == null || citizen == null || citizen.deceased()) return null;
        // The remembered dimension is tried first. The full scan that follows checks it again.
        if (citizen.lastDimension() != null) {
            ServerLevel remembered = PropertyService.findLevel(server, citizen.lastDimension());
            Villager candidate = findLoaded(remembered, citizen);
            if (candidate != null) return candidate;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Villager candidate = findLoaded(level, citizen);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Looks up only by the stored runtime entity id. A dead entity, or one whose identity tag
     * names another citizen, is rejected.
     */
    public static Villager findLoaded(ServerLevel level, CitizenData citizen) {
        if (level == null || citizen == null || citizen.deceased()) return null;

        UUID runtimeId = citizen.runtimeEntityId();
        if (runtimeId == null) return null;

        Entity runtime = level.getEntity(runtimeId);
        if (runtime instanceof Villager villager && villager.isAlive()
                && citizen.citizenId().equals(SettlementService.readCitizenIdentity(villager))) {
            return villager;
        }
        return null;
    }

    /**
     * Returns the citizen only when the supplied villager is that citizen's current physical body.
     * A copied or otherwise stale identity is rejected.
     */
    public static CitizenData citizenForEntity(Villager villager, CalbeRoSavedData data) {
        if (villager == null || data == null) return null;
        UUID id = SettlementService.readCitizenIdentity(villager);
        CitizenData citizen = id == null ? null : data.citizens().get(id);
        // Both links must agree: the villager's identity tag names the citizen, and the citizen's
        // runtime id names this villager.
        return citizen != null && villager.getUUID().equals(citizen.runtimeEntityId())
                ? citizen : null;
    }

    /**
     * Calls ensureCitizenIdentity, where citizenForEntity only reads the identity.
     */
    public static UUID stableId(Villager villager) {
        if (villager == null) return null;
        return SettlementService.ensureCitizenIdentity(villager);
    }
}
