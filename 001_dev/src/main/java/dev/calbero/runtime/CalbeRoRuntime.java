/*
 * Advances each citizen's queued actions by one tick per call. For every citizen it peeks the head
 * ticket of the pending queue, finds the loaded villager, maps the ticket type to one shared
 * action instance and ticks it with the level, citizen, ticket and saved data. COMPLETE or FAILED
 * pops the ticket and clears action tracking; RUNNING keeps it unless the citizen reports the
 * action stalled past a timeout. Only the head ticket is touched per call, so a citizen's tickets
 * run strictly in queue order, and the saved data is marked changed whenever a queue is altered.
 */
package dev.calbero.runtime;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.runtime.actions.AttendElectionAction;
import dev.calbero.runtime.actions.BuildBlockAction;
import dev.calbero.runtime.actions.BuyGoodsAction;
import dev.calbero.runtime.actions.ClaimWageAction;
import dev.calbero.runtime.actions.ConsumeGoodAction;
import dev.calbero.runtime.actions.CraftRecipeAction;
import dev.calbero.runtime.actions.GatherBlockAction;
import dev.calbero.runtime.actions.HaulItemAction;
import dev.calbero.runtime.actions.MoveToAction;
import dev.calbero.runtime.actions.PatrolAction;
import dev.calbero.runtime.actions.PayRentAction;
import dev.calbero.runtime.actions.PayTaxAction;
import dev.calbero.runtime.actions.PlanDevelopmentAction;
import dev.calbero.runtime.actions.ProcessAtStationAction;
import dev.calbero.runtime.actions.RealmCouncilAction;
import dev.calbero.runtime.actions.RemitBusinessTaxAction;
import dev.calbero.runtime.actions.ResearchAction;
import dev.calbero.runtime.actions.SocializeAction;
import dev.calbero.runtime.actions.StudyRecipeAction;
import dev.calbero.runtime.actions.WithdrawItemAction;
import dev.calbero.service.CitizenEntityService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.CalbeRoSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

public final class CalbeRoRuntime {
    /**
     * Passed to CitizenData.actionHasStalled as the stall limit: 200 game ticks, which is 10
     * seconds at the standard 20 ticks per second.
     */
    private static final long STALLED_ACTION_TIMEOUT = 200L;
    /**
     * These instances are shared by every citizen, so anything that must persist between ticks of
     * one action has to live on the ticket, the citizen or the saved data rather than on the
     * instance.
     */
    private static final MoveToAction MOVE_TO = new MoveToAction(1.75);
    private static final SocializeAction SOCIALIZE = new SocializeAction();
    private static final AttendElectionAction ATTEND_ELECTION = new AttendElectionAction();
    private static final HaulItemAction HAUL_ITEM = new HaulItemAction();
    private static final GatherBlockAction GATHER_BLOCK = new GatherBlockAction();
    private static final WithdrawItemAction WITHDRAW_ITEM = new WithdrawItemAction();
    private static final ProcessAtStationAction PROCESS = new ProcessAtStationAction();
    private static final BuildBlockAction BUILD = new BuildBlockAction();
    private static final CraftRecipeAction CRAFT_RECIPE = new CraftRecipeAction();
    private static final StudyRecipeAction STUDY_RECIPE = new StudyRecipeAction();
    private static final PlanDevelopmentAction PLAN_DEVELOPMENT = new PlanDevelopmentAction();
    private static final PatrolAction PATROL = new PatrolAction();
    private static final ClaimWageAction CLAIM_WAGE = new ClaimWageAction();
    private static final PayTaxAction PAY_TAX = new PayTaxAction();
    private static final BuyGoodsAction BUY_GOODS = new BuyGoodsAction();
    private static final ConsumeGoodAction CONSUME_GOOD = new ConsumeGoodAction();
    private static final PayRentAction PAY_RENT = new PayRentAction();
    private static final RemitBusinessTaxAction REMIT_BUSINESS_TAX = new RemitBusinessTaxAction();
    private static final ResearchAction RESEARCH = new ResearchAction();
    private static final RealmCouncilAction REALM_COUNCIL = new RealmCouncilAction();

    private CalbeRoRuntime() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        for (CitizenData citizen : data.citizens().values()) {
            ActionTicket action = citizen.pendingActions().peekFirst();
            // An empty queue also clears action tracking, so nothing from a finished ticket
            // lingers once the citizen is idle.
            if (action == null) {
                citizen.clearActionTracking();
                continue;
            }

            // Citizens whose villager is not loaded are skipped without touching the queue; their
            // tickets wait until the entity is found again.
            Villager villager = CitizenEntityService.findLoaded(server, citizen);
            if (villager == null) {
                continue;
            }
            // When the policy denies physical autonomy the whole queue is discarded, not just the
            // head ticket.
            if (!CoreFeaturePolicy.ownsPhysicalAutonomy(villager)) {
                citizen.pendingActions().clear();
                citizen.clearActionTracking();
                data.changed();
                continue;
            }

            // The cast holds because this runs on the server, where a villager's level is a
            // ServerLevel.
            ServerLevel level = (ServerLevel) villager.level();
            // The switch expression has no default, so adding a ticket type will not compile until
            // it gets a case here; HAUL_ITEM and DEPOSIT_TO_STORAGE share the haul action and
            // WITHDRAW_FROM_STORAGE maps to the withdraw action.
            VillagerAction runtimeAction = switch (action.type()) {
                case MOVE_TO -> MOVE_TO;
                case SOCIALIZE -> SOCIALIZE;
                case ATTEND_ELECTION -> ATTEND_ELECTION;
                case HAUL_ITEM, DEPOSIT_TO_STORAGE -> HAUL_ITEM;
                case GATHER_BLOCK -> GATHER_BLOCK;
                case WITHDRAW_FROM_STORAGE -> WITHDRAW_ITEM;
                case PROCESS_AT_STATION -> PROCESS;
                case CRAFT_RECIPE -> CRAFT_RECIPE;
                case STUDY_RECIPE -> STUDY_RECIPE;
                case PLAN_DEVELOPMENT -> PLAN_DEVELOPMENT;
                case BUILD_BLOCK -> BUILD;
                case PATROL -> PATROL;
                case CLAIM_WAGE -> CLAIM_WAGE;
                case PAY_TAX -> PAY_TAX;
                case BUY_GOODS -> BUY_GOODS;
                case CONSUME_GOOD -> CONSUME_GOOD;
                case PAY_RENT -> PAY_RENT;
                case REMIT_BUSINESS_TAX -> REMIT_BUSINESS_TAX;
                case RESEARCH -> RESEARCH;
                case REALM_COUNCIL -> REALM_COUNCIL;
            };

            ActionResult result = runtimeAction.tick(level, villager, citizen, action, data);
            // A RUNNING ticket stays queued; only the stall check removes it here, and navigation
            // is stopped first so the villager does not keep walking toward an abandoned target.
            if (result == ActionResult.RUNNING) {
                if (citizen.actionHasStalled(action, villager, level.getGameTime(), STALLED_ACTION_TIMEOUT)) {
                    villager.getNavigation().stop();
                    citizen.pendingActions().pollFirst();
                    citizen.clearActionTracking();
                    data.changed();
                }
                continue;
            }

            // COMPLETE and FAILED are handled alike: the ticket is popped and tracking cleared, so
            // a failed action is never retried by this loop.
            citizen.pendingActions().pollFirst();
            citizen.clearActionTracking();
            data.changed();
        }
    }
}
