/*
 * Picks the next building type for a colony in fixed priority order. Stage 0 always gets a meeting
 * place. Next comes housing, when beds fall short of the counted residents plus two. Then a farm,
 * if no farmer workstation exists, and then a workshop, if neither a toolsmith nor an armorer
 * workstation exists. Otherwise the stage-based sequence in VillageProjectType decides.
 */
package dev.calbero.villages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;

/**
 * Explicit, stateless query that translates current citizens and POIs into the
 * next deterministic building objective.
 */
final class VillageNeeds {
    static VillageProjectType choose(ServerLevel level, VillageSavedData.ColonyData data) {
        if (data.stage() == 0) return VillageProjectType.MEETING_PLACE;
        int residents = 0;
        // Residents are villagers that VillageOwnership accepts, strictly within 80 blocks of the
        // center. Every entity in the level is scanned.
        for (var person : level.getAllEntities()) {
            if (person instanceof Villager villager && VillageOwnership.available(level, villager)
                    && villager.blockPosition().distSqr(data.center()) < 80D * 80D) residents++;
        }
        // Takes POIs of every type within 48 blocks, occupied or not, keeping those in loaded
        // chunks; this list feeds all three checks below.
        var pois = level.getPoiManager().getInRange(type -> true, data.center(), 48, PoiManager.Occupancy.ANY)
                .filter(poi -> level.hasChunkAt(poi.getPos()))
                .toList();
        long beds = pois.stream().filter(poi -> poi.getPoiType().is(PoiTypes.HOME)).count();
        // With 3 residents, 4 beds is fewer than 5 and gives COTTAGE, while 5 beds lets the checks
        // continue.
        if (beds < residents + 2) {
            LivingVillages.LOGGER.debug(
                    "BUILDING NEED: Village requires housing ({} beds / {} residents)",
                    beds, residents);
            return VillageProjectType.COTTAGE;
        }
        if (pois.stream().noneMatch(poi -> poi.getPoiType().is(PoiTypes.FARMER))) return VillageProjectType.FARM;
        if (pois.stream().noneMatch(poi -> poi.getPoiType().is(PoiTypes.TOOLSMITH) || poi.getPoiType().is(PoiTypes.ARMORER))) {
            return VillageProjectType.WORKSHOP;
        }
        return VillageProjectType.forStage(data.stage(), data.infrastructureStartStage());
    }
}
