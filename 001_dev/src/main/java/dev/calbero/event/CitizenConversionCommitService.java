/*
 * Finishes the vanilla-to-citizen conversions started in CalbeRoEvents by discarding each original
 * villager once its replacement is confirmed. While automatic conversion is allowed, each post
 * tick scans all entities in every level and pairs vanilla villagers with citizen entities that
 * read the same citizen identity. A pair is committed only when the saved citizen record has an
 * entity snapshot linked to the replacement's UUID and the replacement's conversion marker names
 * that source. Chunks are saved before any source is discarded.
 */
package dev.calbero.event;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.service.SettlementService;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "calbero")
public final class CitizenConversionCommitService {
    /**
     * Game time of the last tick that found pairs to commit, with Long.MIN_VALUE meaning none yet.
     * It stops a second attempt within the same overworld game tick.
     */
    private static long lastCommitAttempt = Long.MIN_VALUE;

    private CitizenConversionCommitService() {
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        if (!CoreFeaturePolicy.canAutomaticallyConvertVanilla()) {
            return;
        }
        final MinecraftServer server = event.getServer();
        final long currentTick = server.overworld().getGameTime();
        if (currentTick == lastCommitAttempt) {
            return;
        }
        final CalbeRoSavedData data = CalbeRoSavedData.get(server);
        final List<Pair> committed = new ArrayList<>();
        for (final ServerLevel level : server.getAllLevels()) {
            // Rebuilt for each level, so a source and its replacement are paired only when both
            // are in the same level. If two replacements share a citizen identity, the one seen
            // last wins.
            final Map<UUID, LivingVillager> replacements = new HashMap<>();
            final List<Villager> vanillaSources = new ArrayList<>();
            for (final Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingVillager replacement) {
                    final UUID citizenId = SettlementService.readCitizenIdentity(replacement);
                    if (citizenId != null) {
                        replacements.put(citizenId, replacement);
                    }
                } else if (entity instanceof Villager villager && villager.getType() == EntityType.VILLAGER) {
                    vanillaSources.add(villager);
                }
            }
            for (final Villager source : vanillaSources) {
                final UUID citizenId = SettlementService.readCitizenIdentity(source);
                if (citizenId == null) {
                    continue;
                }
                final LivingVillager replacement = replacements.get(citizenId);
                final CitizenData citizen = data.citizens().get(citizenId);
                // Every check must pass. The record's runtime link shows the replacement is the
                // citizen's linked entity, and the marker shows that this particular source
                // produced it, so an unrelated vanilla villager with the same identity is not
                // removed.
                if (replacement != null && citizen != null && citizen.hasEntitySnapshot()
                        && citizen.runtimeEntityId() != null
                        && citizen.runtimeEntityId().equals(replacement.getUUID())
                        && replacement.getPersistentData().hasUUID("calbero_conversion_source")
                        && source.getUUID().equals(replacement.getPersistentData().getUUID("calbero_conversion_source"))) {
                    committed.add(new Pair(source, replacement));
                }
            }
        }
        if (committed.isEmpty()) {
            return;
        }
        // Set before saving, so after a failed save the next attempt comes on a later game tick,
        // not again in this one.
        lastCommitAttempt = currentTick;
        // Flush all chunks first so the replacements are persisted before the originals are discarded.
        if (!server.saveAllChunks(true, true, false)) {
            // If the save fails, no source is discarded.
            return;
        }
        for (final Pair pair : committed) {
            pair.source().discard();
        }
    }

    private record Pair(Villager source, LivingVillager replacement) {
    }
}
