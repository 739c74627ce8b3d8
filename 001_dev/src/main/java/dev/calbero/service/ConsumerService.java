/*
 * Drives the everyday spending of villager citizens on a fixed cadence. Each run first assesses
 * rent for households living in dwellings that none of their members own. It then gives each
 * loaded citizen with an empty action queue at most one new ticket: eat, pay rent arrears, buy
 * food, buy a missing tool, or buy discretionary goods, in that priority order. Purchases come
 * from scanning active retail enterprises for stock, scoring them, and pricing through the
 * settlement's price index. The two public record methods take the physical results back into the
 * personal economy, the fiscal ledger and the event history.
 */
package dev.calbero.service;

import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.EnterpriseData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PersonalEconomy;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;

public final class ConsumerService {
    /**
     * The work runs only when overworld game time is an exact multiple of this, so the rent and
     * food periods below are checked on 400-tick steps.
     */
    private static final long INTERVAL = 400L;
    /**
     * Periods are measured in game ticks; 24,000 ticks is one Minecraft day, so rent is assessed
     * at most daily per payer.
     */
    private static final long RENT_PERIOD = 24_000L;
    private static final long FOOD_USE_PERIOD = 6_000L;
    private static final long DISCRETIONARY_PERIOD = 12_000L;
    /**
     * One budget is shared across all settlements in a run. Citizens left over once it is spent
     * wait for a later run.
     */
    private static final int ACTION_BUDGET = 8;
    /**
     * Order is priority: the first held entry is eaten, and the first affordable stocked entry is
     * bought. The list also defines what foodUnits counts as food.
     */
    private static final List<String> FOOD_PREFERENCE = List.of(
            "minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:cooked_chicken",
            "minecraft:baked_potato", "minecraft:bread", "minecraft:apple", "minecraft:carrot",
            "minecraft:potato", "minecraft:beetroot", "minecraft:dried_kelp"
    );
    private static final List<String> DISCRETIONARY = List.of(
            "minecraft:book", "minecraft:paper", "minecraft:torch", "minecraft:lantern",
            "minecraft:glass", "minecraft:leather", "minecraft:white_wool"
    );

    private ConsumerService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime % INTERVAL != 0L) {
            return;
        }
        int budget = ACTION_BUDGET;
        // The citizen loop's break leaves this outer loop running, so rent is still assessed for
        // every settlement after the budget is exhausted.
        for (SettlementData settlement : data.settlements().values()) {
            // Assessed before the level lookup, so households in unloaded dimensions still accrue
            // rent.
            assessPublicRent(settlement, gameTime, data);
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            if (level == null) {
                continue;
            }
            // Without a configured or existing treasury, rent collection is skipped, but shopping
            // continues.
            PropertyData treasury = settlement.fiscalLedger().treasuryPropertyId() == null
                    ? null : data.properties().get(settlement.fiscalLedger().treasuryPropertyId());
            for (UUID citizenId : settlement.citizens()) {
                if (budget <= 0) {
                    break;
                }
                CitizenData citizen = data.citizens().get(citizenId);
                // A citizen gets a new ticket only after earlier ones are done, which prevents
                // duplicate eat, rent or purchase tickets.
                if (citizen == null || citizen.deceased() || !citizen.pendingActions().isEmpty()) {
                    continue;
                }
                // Only loaded villagers are handled, because every decision below reads the
                // entity's actual inventory.
                Villager villager = CitizenEntityService.findLoaded(level, citizen);
                if (villager == null) {
                    continue;
                }
                if (scheduleFoodConsumption(villager, citizen, gameTime)) {
                    budget--;
                    continue;
                }
                if (treasury != null && treasury.active() && scheduleRent(
                        server, villager, citizen, settlement, treasury, gameTime, data)) {
                    budget--;
                    continue;
                }
                int emeralds = count(villager.getInventory(), "minecraft:emerald");
                if (emeralds <= 0) {
                    continue;
                }
                // Food is bought only while fewer than 4 food items are held. Because of the
                // continue statements, a successful food offer blocks tool and goods shopping for
                // this run.
                Offer food = foodUnits(villager.getInventory()) < 4
                        ? findOffer(server, settlement, data, FOOD_PREFERENCE,
                        PersonalEconomy.Category.FOOD, emeralds) : null;
                if (food != null) {
                    queuePurchase(citizen, food, gameTime);
                    budget--;
                    continue;
                }
                Offer tool = null;
                if (emeralds >= 3) {
                    List<String> wantedTools = preferredTools(citizen);
                    // Any one listed tool satisfies the need; for example, a miner holding only a
                    // wooden_pickaxe buys nothing.
                    boolean missingTool = !wantedTools.isEmpty() && wantedTools.stream()
                            .noneMatch(id -> count(villager.getInventory(), id) > 0);
                    if (missingTool) {
                        tool = findOffer(server, settlement, data, wantedTools, PersonalEconomy.Category.TOOLS, emeralds);
                    }
                }
                if (tool != null) {
                    queuePurchase(citizen, tool, gameTime);
                    budget--;
                    continue;
                }
                Offer discretionary = null;
                // Needs at least 8 emeralds and 12,000 ticks since the last purchase. The spend
                // limit keeps a reserve of 4; for example, 10 emeralds allows offers costing up to
                // 6.
                if (emeralds >= 8 && gameTime - citizen.personalEconomy().lastPurchaseAt() >= DISCRETIONARY_PERIOD) {
                    discretionary = findOffer(server, settlement, data, DISCRETIONARY,
                            PersonalEconomy.Category.GOODS, Math.max(1, emeralds - 4));
                }
                if (discretionary != null) {
                    queuePurchase(citizen, discretionary, gameTime);
                    budget--;
                }
            }
        }
        // Marks the saved data dirty on every run that reaches this point, even if nothing was
        // queued.
        data.changed();
    }

    /**
     * Scans every household for each settlement and keeps only those belonging to this one. The
     * payer is the living member whose UUID string sorts first, so the choice is stable between
     * runs.
     */
    private static void assessPublicRent(SettlementData settlement, long gameTime, CalbeRoSavedData data) {
        for (HouseholdData household : data.households().values()) {
            if (!household.settlementId().equals(settlement.id()) || household.members().isEmpty()
                    || household.dwellingPropertyId() == null) {
                continue;
            }
            PropertyData dwelling = data.properties().get(household.dwellingPropertyId());
            // Households living in a dwelling owned by one of their own members pay no rent.
            if (dwelling == null || !dwelling.active()
                    || dwelling.ownerCitizenId() != null && household.members().contains(dwelling.ownerCitizenId())) {
                continue;
            }
            CitizenData payer = household.members().stream()
                    .map(data.citizens()::get)
                    .filter(candidate -> candidate != null && !candidate.deceased())
                    .min(Comparator.comparing(candidate -> candidate.citizenId().toString()))
                    .orElse(null);
            if (payer == null) {
                continue;
            }
            long lastRent = payer.personalEconomy().lastRentAssessmentAt();
            // A non-positive timestamp means no earlier assessment, so the first rent is charged
            // immediately.
            if (lastRent <= 0L || gameTime - lastRent >= RENT_PERIOD) {
                // Base rent plus one emerald per two extra members, with a minimum of 1. For
                // example, base 2 with 5 members gives 2 + 4/2 = 4; base 0 with 2 members gives 0,
                // raised to 1.
                int rent = Math.max(1, settlement.fiscalLedger().publicHousingRentEmeralds()
                        + Math.max(0, household.members().size() - 1) / 2);
                payer.personalEconomy().assessRent(rent, gameTime);
                data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.RENT_ASSESSED, settlement.id(),
                        "Household " + household.id() + " incurred " + rent
                                + " emeralds of rent for municipally managed physical housing.", payer.citizenId()));
            }
        }
    }

    /**
     * Returns true only when a pay-rent ticket was queued. It repeats the ownership test from
     * assessPublicRent so that owner-occupiers never get a ticket.
     */
    private static boolean scheduleRent(
            MinecraftServer server,
            Villager villager,
            CitizenData citizen,
            SettlementData settlement,
            PropertyData treasury,
            long gameTime,
            CalbeRoSavedData data
    ) {
        int debt = citizen.personalEconomy().rentArrearsEmeralds();
        if (debt <= 0 || citizen.householdId() == null) {
            return false;
        }
        HouseholdData household = data.households().get(citizen.householdId());
        if (household == null || household.dwellingPropertyId() == null) {
            return false;
        }
        PropertyData dwelling = data.properties().get(household.dwellingPropertyId());
        if (dwelling == null || !dwelling.active()
                || dwelling.ownerCitizenId() != null && household.members().contains(dwelling.ownerCitizenId())) {
            return false;
        }
        int emeralds = count(villager.getInventory(), "minecraft:emerald");
        // The treasury container must be loaded so that the walk to pay has a real destination.
        if (emeralds <= 0 || StorageService.loadedContainer(server, treasury) == null) {
            return false;
        }
        // One trip pays at most 8 emeralds. For example, 12 arrears with 20 held pays 8 now, and
        // the remaining 4 is paid on a later run once this ticket clears.
        int amount = Math.min(8, Math.min(debt, emeralds));
        if (amount <= 0) {
            return false;
        }
        citizen.pendingActions().addLast(ActionTicket.payRent(
                treasury.anchor(), dwelling.id(), settlement.id(), amount, gameTime
        ));
        return true;
    }

    /**
     * Eats at most once per 6,000 ticks, using the most preferred food held. The timestamp is
     * updated only by recordPhysicalConsumption, after the item is actually used.
     */
    private static boolean scheduleFoodConsumption(Villager villager, CitizenData citizen, long gameTime) {
        if (gameTime - citizen.personalEconomy().lastFoodConsumptionAt() < FOOD_USE_PERIOD) {
            return false;
        }
        String food = FOOD_PREFERENCE.stream()
                .filter(id -> count(villager.getInventory(), id) > 0)
                .findFirst()
                .orElse(null);
        if (food == null) {
            return false;
        }
        citizen.pendingActions().addLast(ActionTicket.consumeGood(food, 1, 30, gameTime, "food"));
        return true;
    }

    /**
     * The ticket's category tag is the lowercase enum name, and the citizen's goal is set to
     * "buy:" plus the item id.
     */
    private static void queuePurchase(CitizenData citizen, Offer offer, long gameTime) {
        citizen.pendingActions().addLast(ActionTicket.buyGoods(
                offer.storefront().anchor(), offer.enterprise().id(), offer.itemId(), offer.amount(),
                offer.price(), gameTime, offer.category().name().toLowerCase()
        ));
        citizen.mind().setCurrentGoal("buy:" + offer.itemId(), gameTime);
    }

    /**
     * Items are tried in preference order, and the first one that yields an affordable offer is
     * returned. An earlier item therefore always beats a cheaper later one, and null means nothing
     * on the list was both stocked and affordable.
     */
    private static Offer findOffer(
            MinecraftServer server,
            SettlementData settlement,
            CalbeRoSavedData data,
            List<String> preference,
            PersonalEconomy.Category category,
            int emeralds
    ) {
        for (String candidate : preference) {
            EnterpriseData enterprise = null;
            PropertyData storefront = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (EnterpriseData candidateEnterprise : data.enterprises().values()) {
                if (!candidateEnterprise.active() || !candidateEnterprise.settlementId().equals(settlement.id())
                        || !CommerceService.isRetailEnterprise(candidateEnterprise.type())) {
                    continue;
                }
                PropertyData candidateStore = CommerceService.storefrontFor(
                        server, candidateEnterprise, settlement, data, candidate
                );
                if (candidateStore == null) {
                    continue;
                }
                Container inventory = StorageService.loadedContainer(server, candidateStore);
                if (inventory == null) {
                    continue;
                }
                long stock = StorageService.count(inventory, candidate);
                if (stock <= 0L) {
                    continue;
                }
                // Prefer shops with affinity for the item and deep stock, penalised by the local price level.
                double score = candidateEnterprise.affinity(candidate) + Math.log1p(stock)
                        - settlement.priceIndex().getOrDefault(candidate, 1.0) * 0.2D;
                // A strict comparison means that on a tied score the enterprise met first in map
                // iteration is kept.
                if (score > bestScore) {
                    bestScore = score;
                    enterprise = candidateEnterprise;
                    storefront = candidateStore;
                }
            }
            if (enterprise == null || storefront == null) {
                continue;
            }
            // The winning storefront's stock is read again to size the order, capped at 64.
            Container inventory = StorageService.loadedContainer(server, storefront);
            int available = inventory == null ? 0 : (int) Math.min(64L, StorageService.count(inventory, candidate));
            // Food is bought in lots of up to 4, and every other category one item at a time.
            int amount = category == PersonalEconomy.Category.FOOD ? Math.min(4, available) : Math.min(1, available);
            if (amount <= 0) {
                continue;
            }
            int price = price(settlement, candidate, amount, category);
            // The lot shrinks until it is affordable. For example, food at index 2.0 costs 2 for 4
            // items and 2 for 3, then 1 for 2, so a citizen with 1 emerald buys 2.
            while (amount > 1 && price > emeralds) {
                amount--;
                price = price(settlement, candidate, amount, category);
            }
            // If even a single unit is too expensive, the next preferred item is tried.
            if (price <= 0 || price > emeralds) {
                continue;
            }
            return new Offer(enterprise, storefront, candidate, amount, price, category);
        }
        return null;
    }

    /**
     * Returns the total price for the quantity. The price index is clamped to the range 0.35 to
     * 4.0, food is priced per 4 units, tools use a material base, and the result is rounded up
     * with a floor of 1. For example, an iron_pickaxe at index 1.3 costs ceil(5 × 1.3) = 7.
     */
    private static int price(SettlementData settlement, String itemId, int quantity,
                             PersonalEconomy.Category category) {
        double index = Math.max(0.35D, Math.min(4.0D, settlement.priceIndex().getOrDefault(itemId, 1.0D)));
        int base;
        int reference;
        if (category == PersonalEconomy.Category.FOOD) {
            base = 1;
            reference = 4;
        } else if (category == PersonalEconomy.Category.TOOLS) {
            base = toolBasePrice(itemId);
            reference = 1;
        } else {
            base = 1;
            reference = 1;
        }
        return Math.max(1, (int) Math.ceil(base * index * quantity / reference));
    }

    /**
     * Matches by substring of the item id; anything without a listed material prefix, such as
     * wooden tools, costs 1.
     */
    private static int toolBasePrice(String itemId) {
        if (itemId.contains("diamond_")) {
            return 12;
        }
        if (itemId.contains("iron_")) {
            return 5;
        }
        if (itemId.contains("golden_")) {
            return 4;
        }
        if (itemId.contains("stone_")) {
            return 2;
        }
        return 1;
    }

    /**
     * Picks the tool list for the highest of four skills, with ties going to mining, then
     * woodcutting, then farming. When every skill is equal, the citizen wants pickaxes. List order
     * is purchase preference, so iron is tried first.
     */
    private static List<String> preferredTools(CitizenData citizen) {
        double mining = citizen.skills().level(SkillProfile.Skill.MINING);
        double woodcutting = citizen.skills().level(SkillProfile.Skill.WOODCUTTING);
        double farming = citizen.skills().level(SkillProfile.Skill.FARMING);
        double building = citizen.skills().level(SkillProfile.Skill.BUILDING);
        if (mining >= woodcutting && mining >= farming && mining >= building) {
            return List.of("minecraft:iron_pickaxe", "minecraft:stone_pickaxe", "minecraft:wooden_pickaxe");
        }
        if (woodcutting >= farming && woodcutting >= building) {
            return List.of("minecraft:iron_axe", "minecraft:stone_axe", "minecraft:wooden_axe");
        }
        if (farming >= building) {
            return List.of("minecraft:iron_hoe", "minecraft:stone_hoe", "minecraft:wooden_hoe");
        }
        return List.of("minecraft:iron_pickaxe", "minecraft:stone_pickaxe", "minecraft:iron_axe", "minecraft:stone_axe");
    }

    private static int foodUnits(SimpleContainer inventory) {
        int total = 0;
        for (String food : FOOD_PREFERENCE) {
            total += count(inventory, food);
        }
        return total;
    }

    /**
     * Sums stack sizes across every slot whose registry key string equals the id. Ids must
     * therefore be namespaced, such as "minecraft:emerald".
     */
    private static int count(SimpleContainer inventory, String itemId) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Records a completed physical rent payment in three places: the payer's economy, the
     * settlement ledger under "public_rent", and a RENT_PAID event. It does nothing for a null
     * citizen, an unknown settlement or a non-positive amount. The dwelling id is used only in the
     * event text.
     */
    public static void recordPhysicalRentPayment(
            CitizenData citizen,
            UUID settlementId,
            UUID dwellingPropertyId,
            int amount,
            long gameTime,
            CalbeRoSavedData data
    ) {
        SettlementData settlement = data.settlements().get(settlementId);
        if (citizen == null || settlement == null || amount <= 0) {
            return;
        }
        citizen.personalEconomy().recordRentPayment(amount, gameTime);
        settlement.fiscalLedger().recordPhysicalRevenue("public_rent", amount);
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.RENT_PAID, settlement.id(),
                citizen.displayName() + " physically paid " + amount
                        + " emeralds of housing rent into the civic treasury for property "
                        + dwellingPropertyId + ".", citizen.citizenId()));
        data.changed();
    }

    /**
     * Only a "food" category, compared case-insensitively, resets the food timestamp that gates
     * scheduleFoodConsumption. Every other category just logs a GOOD_CONSUMED event under the
     * citizen's own settlement.
     */
    public static void recordPhysicalConsumption(
            CitizenData citizen,
            String itemId,
            int amount,
            String category,
            long gameTime,
            CalbeRoSavedData data
    ) {
        if (citizen == null || amount <= 0) {
            return;
        }
        if ("food".equalsIgnoreCase(category)) {
            citizen.personalEconomy().recordFoodConsumption(gameTime);
        }
        data.addEvent(HistoricalEvent.of(gameTime, HistoricalEvent.Type.GOOD_CONSUMED, citizen.settlementId(),
                citizen.displayName() + " physically consumed/used " + amount + "x " + itemId + ".",
                citizen.citizenId()));
        data.changed();
    }

    /**
     * The price field is the total for the whole amount, not a per-unit price, and the storefront
     * is the property whose anchor the buy ticket targets.
     */
    private record Offer(
            EnterpriseData enterprise,
            PropertyData storefront,
            String itemId,
            int amount,
            int price,
            PersonalEconomy.Category category
    ) {
    }
}
