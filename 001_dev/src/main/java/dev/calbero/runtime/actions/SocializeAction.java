/*
 * Brings a villager next to the loaded entity of the citizen named on its ticket. Once they are
 * within 3 blocks, both turn to face each other and each records a friendly interaction with the
 * other. Knowledge is exchanged, information is shared in both directions, and a social
 * interaction event is logged. It all happens in the single tick they meet, which completes the
 * action.
 */
package dev.calbero.runtime.actions;

import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.VillagerAction;
import dev.calbero.service.CitizenEntityService;
import dev.calbero.service.InformationService;
import dev.calbero.service.LearningService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class SocializeAction implements VillagerAction {
    @Override
    public ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket ticket, CalbeRoSavedData data) {
        UUID targetId = ticket.targetCitizen();
        if (targetId == null) return ActionResult.FAILED;
        CitizenData target = data.citizens().get(targetId);
        Villager other = CitizenEntityService.findLoaded(level, target);
        // While the other villager's entity is not loaded, it waits up to 1200 game ticks from
        // ticket creation, then fails.
        if (other == null) return level.getGameTime() - ticket.createdAt() > 1200L ? ActionResult.FAILED : ActionResult.RUNNING;
        // 9.0 is a squared distance, so the meeting range is 3 blocks.
        if (villager.distanceToSqr(other) > 9.0) {
            if (villager.getNavigation().isDone() && villager.tickCount % 20 == 0) villager.getNavigation().moveTo(other, 0.55D);
            return ActionResult.RUNNING;
        }
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(other, 30.0F, 30.0F);
        other.getLookControl().setLookAt(villager, 30.0F, 30.0F);
        citizen.relationshipTo(targetId).friendlyInteraction(level.getGameTime());
        // The reverse relationship, knowledge exchange and information sharing run only if the
        // target's record is in data; the acting citizen's own relationship is updated either way.
        data.citizen(targetId).ifPresent(otherData -> {
            otherData.relationshipTo(citizen.citizenId()).friendlyInteraction(level.getGameTime());
            LearningService.exchangeKnowledge(citizen, otherData, level.getGameTime(), data);
            // Called twice with the roles swapped, so each citizen passes its information to the
            // other.
            InformationService.shareAllByContact(level, citizen, otherData, data);
            InformationService.shareAllByContact(level, otherData, citizen, data);
        });
        data.addEvent(HistoricalEvent.of(level.getGameTime(), HistoricalEvent.Type.SOCIAL_INTERACTION, citizen.settlementId(),
                "Villagers met physically and socialized.", citizen.citizenId(), targetId));
        data.changed();
        return ActionResult.COMPLETE;
    }
}
