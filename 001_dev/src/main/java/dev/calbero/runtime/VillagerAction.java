/*
 * Contract for one action step: called once per runtime tick for the citizen's head ticket until
 * it stops returning RUNNING.
 */
package dev.calbero.runtime;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public interface VillagerAction {
    ActionResult tick(ServerLevel level, Villager villager, CitizenData citizen, ActionTicket action, CalbeRoSavedData data);
}
