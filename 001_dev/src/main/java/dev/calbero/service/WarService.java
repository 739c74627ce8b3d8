/*
 * Runs war campaigns between realms. Declaring a war checks the realms, their settlements and a
 * supply warehouse. Mobilizing checks the warehouse for enough bread and arrows, then arms a
 * pending supply commit. The periodic tick rechecks that stock, removes it and activates the
 * campaign. Arming is kept only in a static set, so a commit left pending from an earlier runtime
 * is suspended on the next tick instead of consuming items. Signing peace ends a campaign and lets
 * the same realm pair declare again; the diagnostic overrides skip the feature-policy check on
 * every entry point except tick.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.DiplomaticTreaty;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.RealmData;
import dev.calbero.world.WarCampaign;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WarService {
    /**
     * Limits how many pending campaigns one processPendingNow call handles, whether they get
     * suspended, resumed or activated; with 10 pending, 8 are handled now and 2 on a later call.
     */
    private static final int CAMPAIGN_BUDGET = 8;
    /**
     * Declaration is refused once the stored map holds this many campaigns; campaigns at peace
     * still count because nothing here removes them.
     */
    private static final int MAX_CAMPAIGNS = 128;
    // In-memory only: a pending supply commit that was not armed in this runtime gets suspended.
    private static final Set<UUID> ARMED_SUPPLY_COMMITS = new HashSet<>();
    private WarService() {}

    /**
     * Same as the full overload with diagnosticOverride false, so the feature policy applies.
     */
    public static WarCampaign declareWar(
            UUID attackerRealmId,
            UUID defenderRealmId,
            UUID stagingSettlementId,
            UUID targetSettlementId,
            UUID supplyPropertyId,
            int requiredFood,
            int requiredAmmunition,
            long gameTime,
            CalbeRoSavedData data) {
        return declareWar(attackerRealmId, defenderRealmId, stagingSettlementId, targetSettlementId,
                supplyPropertyId, requiredFood, requiredAmmunition, gameTime, data, false);
    }

    public static WarCampaign declareWar(
            UUID attackerRealmId,
            UUID defenderRealmId,
            UUID stagingSettlementId,
            UUID targetSettlementId,
            UUID supplyPropertyId,
            int requiredFood,
            int requiredAmmunition,
            long gameTime,
            CalbeRoSavedData data,
            boolean diagnosticOverride) {
        if (!diagnosticOverride && !CoreFeaturePolicy.warAndPeaceEnabled()) return null;
        RealmData attacker = data.realms().get(attackerRealmId);
        RealmData defender = data.realms().get(defenderRealmId);
        PropertyData supply = data.properties().get(supplyPropertyId);
        // Returns null unless both realms exist and differ, the staging settlement is the
        // attacker's, the target is the defender's, and the supply is an active warehouse in the
        // staging settlement. The map must also be below the cap, and no campaign between the pair
        // that is not at peace may exist in either direction.
        if (attacker == null || defender == null || attackerRealmId.equals(defenderRealmId)
                || !attacker.settlements().contains(stagingSettlementId)
                || !defender.settlements().contains(targetSettlementId) || supply == null || !supply.active()
                || supply.type() != PropertyData.Type.WAREHOUSE || !supply.settlementId().equals(stagingSettlementId)
                || data.warCampaigns().size() >= MAX_CAMPAIGNS
                || data.warCampaigns().values().stream().anyMatch(value -> ((value.attackerRealmId().equals(attackerRealmId)
                        && value.defenderRealmId().equals(defenderRealmId))
                        || (value.attackerRealmId().equals(defenderRealmId)
                        && value.defenderRealmId().equals(attackerRealmId))) && value.status() != WarCampaign.Status.PEACE))
            return null;
        WarCampaign campaign = new WarCampaign(UUID.randomUUID(), attackerRealmId, defenderRealmId,
                stagingSettlementId, targetSettlementId, supplyPropertyId, requiredFood, requiredAmmunition,
                gameTime);
        data.putWarCampaign(campaign);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.WAR_DECLARED, stagingSettlementId,
                "War was declared, but cannot become active without real logistics."));
        // Records the declaration in the diplomatic history of the two realms as well as in the
        // world event log.
        DiplomacyService.recordEvent(attackerRealmId, defenderRealmId, DiplomaticTreaty.EventKind.WAR_DECLARED,
                stagingSettlementId, null, gameTime, data);
        return campaign;
    }

    public static boolean requestMobilization(MinecraftServer server, UUID campaignId, CalbeRoSavedData data) {
        return requestMobilization(server, campaignId, data, false);
    }

    public static boolean requestMobilization(MinecraftServer server, UUID campaignId, CalbeRoSavedData data,
            boolean diagnosticOverride) {
        if (!diagnosticOverride && !CoreFeaturePolicy.warAndPeaceEnabled()) return false;
        WarCampaign campaign = data.warCampaigns().get(campaignId);
        // Only a campaign that is neither active nor at peace may mobilize; beginSupplyCommit can
        // still refuse it for its own reasons.
        if (campaign == null || campaign.status() == WarCampaign.Status.ACTIVE
                || campaign.status() == WarCampaign.Status.PEACE) return false;
        PropertyData supply = data.properties().get(campaign.supplyPropertyId());
        Container container = supply == null ? null : StorageService.loadedContainer(server, supply);
        // This check only decides whether to arm; nothing is removed until the tick, which checks
        // again. For example, requiredFood 20 passes with bread stacks of 12 and 10 in separate
        // slots.
        if (container == null || count(container, Items.BREAD) < campaign.requiredFood()
                || count(container, Items.ARROW) < campaign.requiredAmmunition()) return false;
        long gameTime = server.overworld().getGameTime();
        if (!campaign.beginSupplyCommit(gameTime)) return false;
        // Marks the commit as armed in this runtime; the next processPendingNow consumes the mark.
        ARMED_SUPPLY_COMMITS.add(campaign.id());
        data.changed();
        return true;
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        if (!CoreFeaturePolicy.warAndPeaceEnabled()) return;
        processPendingNow(server, data, server.overworld().getGameTime());
    }

    /**
     * Does not check the feature policy itself and returns the number of pending campaigns
     * handled, at most CAMPAIGN_BUDGET.
     */
    public static int processPendingNow(MinecraftServer server, CalbeRoSavedData data, long gameTime) {
        int processed = 0;
        for (WarCampaign campaign : data.warCampaigns().values()) {
            if (processed >= CAMPAIGN_BUDGET) break;
            if (campaign.status() != WarCampaign.Status.SUPPLY_COMMIT_PENDING) continue;
            processed++;
            // The removal also uses up the mark, so one arming leads to at most one supply
            // attempt; a campaign with no mark, such as one loaded from a save, is suspended.
            if (!ARMED_SUPPLY_COMMITS.remove(campaign.id())) {
                campaign.suspend(gameTime);
                data.changed();
                continue;
            }
            PropertyData supply = data.properties().get(campaign.supplyPropertyId());
            Container container = supply == null ? null : StorageService.loadedContainer(server, supply);
            // The stock may have changed since arming; on a shortfall the campaign goes back to
            // mobilizing without losing items, and it must be re-armed through
            // requestMobilization.
            if (container == null || count(container, Items.BREAD) < campaign.requiredFood()
                    || count(container, Items.ARROW) < campaign.requiredAmmunition()) {
                campaign.resumeMobilizing(gameTime);
                data.changed();
                continue;
            }
            // Items are removed only after both counts pass, so bread is never taken while arrows
            // are short.
            remove(container, Items.BREAD, campaign.requiredFood());
            remove(container, Items.ARROW, campaign.requiredAmmunition());
            // Marks the container dirty so the shrunk stacks are saved.
            container.setChanged();
            campaign.activate(gameTime);
            data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.WAR_SUPPLIED, campaign.stagingSettlementId(),
                    "A war campaign consumed " + campaign.requiredFood() + " bread and "
                            + campaign.requiredAmmunition() + " arrows from a real warehouse."));
            data.changed();
        }
        return processed;
    }

    public static boolean signPeace(UUID campaignId, long gameTime, CalbeRoSavedData data) {
        return signPeace(campaignId, gameTime, data, false);
    }

    public static boolean signPeace(UUID campaignId, long gameTime, CalbeRoSavedData data,
            boolean diagnosticOverride) {
        if (!diagnosticOverride && !CoreFeaturePolicy.warAndPeaceEnabled()) return false;
        WarCampaign campaign = data.warCampaigns().get(campaignId);
        if (campaign == null || campaign.status() == WarCampaign.Status.PEACE) return false;
        HistoricalEvent peace = HistoricalEvent.of(gameTime, HistoricalEvent.Type.PEACE_SIGNED,
                campaign.stagingSettlementId(), "A persistent peace ended the campaign.");
        // The peace event is built first so its id can be stored on the campaign before the event
        // is logged.
        campaign.signPeace(peace.id(), gameTime); data.addEvent(peace);
        DiplomacyService.recordEvent(campaign.attackerRealmId(), campaign.defenderRealmId(),
                DiplomaticTreaty.EventKind.PEACE_SIGNED, campaign.stagingSettlementId(), null, gameTime, data);
        data.changed();
        return true;
    }

    /**
     * Clears all arming marks so a test starts like a fresh runtime; campaigns still pending are
     * then suspended when next processed.
     */
    public static void resetRuntimeCommitGuardsForTests() {
        ARMED_SUPPLY_COMMITS.clear();
    }

    /**
     * Sums the stack sizes of every slot holding the item.
     */
    private static int count(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Shrinks matching stacks in slot order until the amount is taken; callers check the total
     * first. With amount 20 and stacks of 12 and 10, the first becomes empty and the second drops
     * to 2.
     */
    private static void remove(Container container, Item item, int amount) {
        for (int slot = 0; slot < container.getContainerSize() && amount > 0; slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                int moved = Math.min(amount, stack.getCount());
                stack.shrink(moved); amount -= moved;
            }
        }
    }
}
