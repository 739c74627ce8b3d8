/*
 * Bridges server events to the settlement simulation. Villager join events are not handled inline:
 * they push a dimension key and entity UUID onto one of two static queues, and the post-tick
 * handler drains each queue with a budget of 64 entries before running the service ticks in a
 * fixed order. While automatic conversion is allowed, vanilla villagers with a resolvable citizen
 * identity are queued for replacement by the mod's citizen entity. Citizen entities are queued for
 * registration, and so are other villagers inside a village when the overlay is enabled. Death,
 * damage and trade events are passed to the family, justice and economy services.
 */
package dev.calbero.event;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.CalbeRoRuntime;
import dev.calbero.service.BuiltEnvironmentService;
import dev.calbero.service.CitizenPersistenceService;
import dev.calbero.service.CognitionService;
import dev.calbero.service.CommerceService;
import dev.calbero.service.ConstructionService;
import dev.calbero.service.ConsumerService;
import dev.calbero.service.CultureService;
import dev.calbero.service.DefenseService;
import dev.calbero.service.DevelopmentService;
import dev.calbero.service.DimensionOutpostService;
import dev.calbero.service.EconomyService;
import dev.calbero.service.EducationService;
import dev.calbero.service.EmergencyService;
import dev.calbero.service.EnterpriseService;
import dev.calbero.service.ExpansionService;
import dev.calbero.service.FamilyService;
import dev.calbero.service.FiscalService;
import dev.calbero.service.HouseholdService;
import dev.calbero.service.IdleActivityService;
import dev.calbero.service.InformationService;
import dev.calbero.service.InfrastructureService;
import dev.calbero.service.InstitutionService;
import dev.calbero.service.JusticeService;
import dev.calbero.service.LaborService;
import dev.calbero.service.LogisticsService;
import dev.calbero.service.MigrationService;
import dev.calbero.service.MineColoniesAutonomyService;
import dev.calbero.service.MunicipalService;
import dev.calbero.service.PoliticalFactionService;
import dev.calbero.service.PoliticsService;
import dev.calbero.service.PostalService;
import dev.calbero.service.ProcurementService;
import dev.calbero.service.ProductionService;
import dev.calbero.service.PropertyService;
import dev.calbero.service.RealmAdministrationService;
import dev.calbero.service.ResearchService;
import dev.calbero.service.SettlementService;
import dev.calbero.service.SocialService;
import dev.calbero.service.TerritoryService;
import dev.calbero.service.TradeService;
import dev.calbero.service.WarService;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "calbero")
public final class CalbeRoEvents {
    /**
     * Filled by onEntityJoin and drained by processRegistrations. Entries hold only the dimension
     * key and UUID, so an entity that is gone by the time its entry is polled is simply dropped.
     */
    private static final Deque<PendingVillagerRegistration> PENDING_REGISTRATIONS = new ArrayDeque<>();
    /**
     * Filled only while automatic vanilla conversion is allowed. processVanillaReplacements
     * empties it whenever the policy is off, and puts an entry back at the tail when its chunk is
     * not loaded or spawning the replacement fails.
     */
    private static final Deque<PendingVanillaReplacement> PENDING_REPLACEMENTS = new ArrayDeque<>();
    /**
     * Applies to each queue separately, so one tick handles at most 64 replacements plus 64
     * registrations; the rest wait for later ticks in arrival order.
     */
    private static final int MAX_REGISTRATIONS_PER_TICK = 64;

    private CalbeRoEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        final Level level = event.getLevel();
        // Client-side joins are ignored because the queues and saved data are server-only.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        final Entity entity = event.getEntity();
        if (entity instanceof Villager villager) {
            // Exact vanilla type check: subclasses and the mod's own citizen type fall through to
            // the branches below.
            if (villager.getType() == EntityType.VILLAGER) {
                if (CoreFeaturePolicy.canAutomaticallyConvertVanilla()) {
                    final CalbeRoSavedData data = CalbeRoSavedData.get(serverLevel.getServer());
                    // A vanilla villager with no resolvable citizen identity is neither converted
                    // nor registered here, even when the overlay is enabled.
                    if (SettlementService.resolveCitizenIdentity(villager, data) == null) {
                        return;
                    }
                    PENDING_REPLACEMENTS.addLast(new PendingVanillaReplacement(serverLevel.dimension().location().toString(), villager.getUUID()));
                    return;
                }
                // Reached only when automatic conversion is off. The villager then stays vanilla
                // and, with the overlay on, is registered in place if it stands in a village.
                if (CoreFeaturePolicy.externalVillagerOverlayEnabled() && serverLevel.isVillage(villager.blockPosition())) {
                    PENDING_REGISTRATIONS.addLast(new PendingVillagerRegistration(serverLevel.dimension().location().toString(), villager.getUUID()));
                }
                return;
            }
            // A mod citizen whose identity resolves to null is left unregistered.
            if (villager instanceof LivingVillager || villager.getType() == ModEntityTypes.CITIZEN.get()) {
                final CalbeRoSavedData data = CalbeRoSavedData.get(villager.getServer());
                final UUID citizenId = SettlementService.resolveCitizenIdentity(villager, data);
                if (citizenId == null) {
                    return;
                }
                final CitizenData citizen = data.citizens().get(citizenId);
                // Duplicate guard: when the citizen record already links a different
                // LivingVillager that is loaded in this level, this second copy is cancelled and
                // never joins. If the linked entity is not loaded, the newcomer is queued for
                // registration instead.
                if (citizen != null && citizen.runtimeEntityId() != null
                        && !citizen.runtimeEntityId().equals(villager.getUUID())
                        && serverLevel.getEntity(citizen.runtimeEntityId()) instanceof LivingVillager) {
                    event.setCanceled(true);
                    return;
                }
                PENDING_REGISTRATIONS.addLast(new PendingVillagerRegistration(serverLevel.dimension().location().toString(), villager.getUUID()));
                return;
            }
            // Other Villager subclasses follow the same village overlay rule as vanilla villagers
            // when conversion is off.
            if (CoreFeaturePolicy.externalVillagerOverlayEnabled() && serverLevel.isVillage(villager.blockPosition())) {
                PENDING_REGISTRATIONS.addLast(new PendingVillagerRegistration(serverLevel.dimension().location().toString(), villager.getUUID()));
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Saved data is fetched once and shared by the registration step and every service below.
        final CalbeRoSavedData data = CalbeRoSavedData.get(event.getServer());
        // Both queues are drained before any service tick, so this tick's services already see
        // villagers registered in this tick.
        processVanillaReplacements(event);
        processRegistrations(event, data);
        CitizenPersistenceService.tick(event.getServer(), data);
        CalbeRoRuntime.tick(event.getServer(), data);
        SocialService.tick(event.getServer(), data);
        PropertyService.tick(event.getServer(), data);
        BuiltEnvironmentService.tick(event.getServer(), data);
        InstitutionService.tick(event.getServer(), data);
        JusticeService.tick(event.getServer(), data);
        InformationService.tick(event.getServer(), data);
        LogisticsService.tick(event.getServer(), data);
        ProductionService.tick(event.getServer(), data);
        ProcurementService.tick(event.getServer(), data);
        ConstructionService.tick(event.getServer(), data);
        TradeService.tick(event.getServer(), data);
        DevelopmentService.tick(event.getServer(), data);
        CognitionService.tick(event.getServer(), data);
        EducationService.tick(event.getServer(), data);
        PostalService.tick(event.getServer(), data);
        EmergencyService.tick(event.getServer(), data);
        HouseholdService.tick(event.getServer(), data);
        FamilyService.tick(event.getServer(), data);
        EnterpriseService.tick(event.getServer(), data);
        LaborService.tick(event.getServer(), data);
        FiscalService.tick(event.getServer(), data);
        ConsumerService.tick(event.getServer(), data);
        CommerceService.tick(event.getServer(), data);
        ResearchService.tick(event.getServer(), data);
        PoliticalFactionService.tick(event.getServer(), data);
        RealmAdministrationService.tick(event.getServer(), data);
        // TerritoryService takes the overworld game time instead of the server.
        TerritoryService.tick(data, event.getServer().overworld().getGameTime());
        DimensionOutpostService.tick(event.getServer(), data);
        WarService.tick(event.getServer(), data);
        CultureService.tick(event.getServer(), data);
        MigrationService.tick(event.getServer(), data);
        InfrastructureService.tick(event.getServer(), data);
        DefenseService.tick(event.getServer(), data);
        ExpansionService.tick(event.getServer(), data);
        MineColoniesAutonomyService.tick(event.getServer());
        // Overworld game time limits PoliticsService to every 20th tick: times 40 and 60 run it,
        // 41 to 59 do not. Every other service here runs on each tick.
        final long time = event.getServer().overworld().getGameTime();
        if (time % 20L == 0L) {
            PoliticsService.tick(event.getServer(), data);
        }
        EconomyService.tick(event.getServer(), data);
        MunicipalService.tick(event.getServer(), data);
        IdleActivityService.tick(event.getServer(), data);
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        // Any server-side Villager subclass counts, not only citizens. Client copies and entities
        // without a server are skipped.
        if (!(event.getEntity() instanceof Villager villager) || villager.level().isClientSide() || villager.getServer() == null) {
            return;
        }
        final CalbeRoSavedData data = CalbeRoSavedData.get(villager.getServer());
        FamilyService.onVillagerDeath(villager, data);
    }

    @SubscribeEvent
    public static void onLivingDamage(final LivingDamageEvent.Post event) {
        // Post event: only damage that actually landed with an amount above zero is considered.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof Villager victim)) {
            return;
        }
        // getSource().getEntity() is the entity responsible for the damage, so a player's
        // projectile also counts. Spectators and non-player sources are ignored.
        if (!(victim.level() instanceof ServerLevel level) || victim.getServer() == null
                || !(event.getSource().getEntity() instanceof Player attacker) || attacker.isSpectator()) {
            return;
        }
        final CalbeRoSavedData data = CalbeRoSavedData.get(victim.getServer());
        // The attacker gets a chat message only when JusticeService returns a non-null result for
        // the witnessed assault.
        if (JusticeService.reportWitnessedAssault(level, attacker, victim, data) != null) {
            attacker.sendSystemMessage(Component.literal(
                    "Dein Angriff wurde von einem Einwohner beobachtet; ein Rechtsfall wegen Koerperverletzung wurde vermerkt."));
        }
    }

    @SubscribeEvent
    public static void onTrade(final TradeWithVillagerEvent event) {
        // Only Villager merchants are recorded, so trades with other AbstractVillager types such
        // as wandering traders are skipped.
        if (event.getAbstractVillager() instanceof Villager villager) {
            if (villager.level().isClientSide()) {
                return;
            }
            final CalbeRoSavedData data = CalbeRoSavedData.get(villager.getServer());
            EconomyService.recordPlayerTrade(villager, event.getMerchantOffer(), data);
        }
    }

    private static void processVanillaReplacements(final ServerTickEvent.Post event) {
        // With conversion switched off, the backlog is discarded rather than kept until the policy
        // is enabled again.
        if (!CoreFeaturePolicy.canAutomaticallyConvertVanilla()) {
            PENDING_REPLACEMENTS.clear();
            return;
        }
        int budget = MAX_REGISTRATIONS_PER_TICK;
        // Bounding the loop by the starting size as well as the budget keeps entries put back at
        // the tail during this pass from being retried in the same tick. Example: with 3 queued
        // and one put back for an unloaded chunk, the loop stops after 3 polls and the returned
        // entry waits. With 100 queued, 64 are polled and 36 remain.
        int original = PENDING_REPLACEMENTS.size();
        while (budget-- > 0 && original-- > 0 && !PENDING_REPLACEMENTS.isEmpty()) {
            final PendingVanillaReplacement pending = PENDING_REPLACEMENTS.pollFirst();
            ServerLevel level = null;
            // Dimensions are matched by their resource-location string, the same form onEntityJoin
            // stores.
            for (final ServerLevel candidate : event.getServer().getAllLevels()) {
                if (candidate.dimension().location().toString().equals(pending.dimension())) {
                    level = candidate;
                    break;
                }
            }
            // Entries whose dimension or entity no longer exists, or whose entity is no longer a
            // plain vanilla villager, are dropped rather than retried.
            if (level == null) {
                continue;
            }
            final Entity entity = level.getEntity(pending.sourceId());
            if (!(entity instanceof Villager source) || source.getType() != EntityType.VILLAGER) {
                continue;
            }
            // When the chunk is not loaded, the entry is retried on a later tick instead of
            // spawning into it.
            if (!level.hasChunkAt(source.blockPosition())) {
                PENDING_REPLACEMENTS.addLast(pending);
                continue;
            }
            final CalbeRoSavedData data = CalbeRoSavedData.get(event.getServer());
            final UUID citizenId = SettlementService.resolveCitizenIdentity(source, data);
            if (citizenId == null) {
                continue;
            }
            final CitizenData citizenData = data.citizens().get(citizenId);
            // Deceased citizens and citizens already linked to a different runtime entity are not
            // converted. A citizen with no record, or one linked to this very source, passes.
            if (citizenData != null && (citizenData.deceased()
                    || (citizenData.runtimeEntityId() != null && !citizenData.runtimeEntityId().equals(source.getUUID())))) {
                continue;
            }
            // A null result from create puts the entry back for another try.
            final LivingVillager replacement = ModEntityTypes.CITIZEN.get().create(level);
            if (replacement == null) {
                PENDING_REPLACEMENTS.addLast(pending);
                continue;
            }
            // The copy keeps the source UUID in persistent data under calbero_conversion_source,
            // which CitizenConversionCommitService compares before it discards the source. A new
            // random UUID is then assigned so the copy does not reuse the source's UUID.
            replacement.restoreFrom(source);
            replacement.getPersistentData().putUUID("calbero_conversion_source", source.getUUID());
            replacement.setUUID(UUID.randomUUID());
            replacement.moveTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
            // A rejected spawn also puts the entry back, and the source stays in the level either
            // way.
            if (!level.addFreshEntity(replacement)) {
                PENDING_REPLACEMENTS.addLast(pending);
                continue;
            }
            // The original is deliberately retained until the next data snapshot
            // proves the replacement identity and runtime link.
        }
    }

    private static void processRegistrations(final ServerTickEvent.Post event, final CalbeRoSavedData data) {
        int budget = MAX_REGISTRATIONS_PER_TICK;
        // No starting-size bound is needed here because entries are never put back.
        while (budget-- > 0 && !PENDING_REGISTRATIONS.isEmpty()) {
            final PendingVillagerRegistration pending = PENDING_REGISTRATIONS.pollFirst();
            for (final ServerLevel level : event.getServer().getAllLevels()) {
                if (!level.dimension().location().toString().equals(pending.dimension())) {
                    continue;
                }
                final Entity entity = level.getEntity(pending.entityId());
                if (entity instanceof Villager villager) {
                    // Citizen entities get enforceCalbeRoAutonomy before
                    // SettlementService.registerVillager sees them.
                    if (villager instanceof LivingVillager livingVillager) {
                        livingVillager.enforceCalbeRoAutonomy();
                    }
                    SettlementService.registerVillager(level, villager, data);
                }
                // The loop stops at the first matching dimension whether or not the entity was
                // found, so a missing entity drops its entry.
                break;
            }
        }
    }

    /**
     * dimension holds the level's resource-location string and is matched by string equality.
     */
    private record PendingVillagerRegistration(String dimension, UUID entityId) {
    }

    private record PendingVanillaReplacement(String dimension, UUID sourceId) {
    }
}
