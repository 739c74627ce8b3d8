/*
 * Turns settlement shortages into queued worker actions and keeps a record of nearby workstations.
 * Every 600 game ticks discoverStations scans loaded blocks around the settlement center and each
 * district center and records each workstation block as a production-station property. Every 200
 * ticks tick picks each settlement's most urgent unmet need and chooses the recipe plan with the
 * fewest short inputs. It then either raises needs for ingredients or a station, queues recipe
 * study for a learner, or queues withdraw, craft and deposit tickets for the best idle worker.
 * Recipe lookups use an output-keyed index cached per RecipeManager, and all state changes go into
 * the CalbeRoSavedData passed in.
 */
package dev.calbero.service;

import dev.calbero.config.CoreFeaturePolicy;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.HistoricalEvent;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.ProductionNeed;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

/**
 * Demand-driven crafting, cooking, stonecutting, smithing, and material research.
 *
 * <p>Workers withdraw missing ingredients from settlement storage, craft at a loaded workstation
 * (or the settlement center for handcraft recipes), then deposit the result into a loaded
 * warehouse when one is available.</p>
 */
public final class ProductionService {
    /**
     * Station-kind keys stored on properties and action tickets. HANDCRAFT marks crafting recipes
     * with an ingredient list of four or fewer entries; those are worked at the settlement center
     * with no block needed.
     */
    public static final String HANDCRAFT = "handcraft";
    public static final String CRAFTING = "crafting";
    public static final String FURNACE = "furnace";
    public static final String BLAST_FURNACE = "blast_furnace";
    public static final String SMOKER = "smoker";
    public static final String CAMPFIRE = "campfire";
    public static final String STONECUTTER = "stonecutter";
    public static final String SMITHING = "smithing";

    /**
     * Horizontal scan radius around the settlement center; district centers use 12 instead, and
     * both scan from 6 below to 8 above.
     */
    private static final int STATION_RADIUS = 18;
    /**
     * Weak keys let an index be dropped once its RecipeManager is no longer reachable elsewhere.
     * The map is also locked in recipeIndex so that the lookup and the rebuild happen as one step.
     */
    private static final Map<RecipeManager, RecipeIndex> RECIPE_INDEXES = Collections.synchronizedMap(new WeakHashMap<>());

    private ProductionService() {
    }

    public static void tick(MinecraftServer server, CalbeRoSavedData data) {
        long now = server.overworld().getGameTime();
        // Discovery runs before the 200-tick gate, and 600 is a multiple of 200, so stations found
        // on a discovery tick can be used by planning in the same tick.
        if (now % 600L == 0L) discoverStations(server, data, now);
        if (now % 200L != 0L) return;

        for (SettlementData settlement : data.settlements().values()) {
            if (settlement.needs().isEmpty()) continue;
            // Only one production chain per settlement is planned at a time; while any member
            // citizen still has a production action queued, the settlement is skipped.
            boolean productionAlreadyQueued = settlement.citizens().stream()
                    .map(data.citizens()::get)
                    .filter(citizen -> citizen != null)
                    .anyMatch(CitizenData::hasQueuedProductionAction);
            if (productionAlreadyQueued) continue;

            // Highest priority wins, then the largest shortfall. For example, needs at (priority
            // 60, missing 5), (60, 12) and (40, 100) select the one missing 12.
            ProductionNeed need = settlement.needs().values().stream()
                    .filter(candidate -> candidate.missingAmount() > 0L)
                    .sorted(Comparator.comparingInt(ProductionNeed::priority).reversed()
                            .thenComparing(Comparator.comparingLong(ProductionNeed::missingAmount).reversed()))
                    .findFirst().orElse(null);
            if (need == null) continue;

            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            // At least one member's entity must be loaded and allowed physical autonomy by
            // CoreFeaturePolicy; otherwise nothing could carry out the tickets.
            if (level == null || !hasOwnedPhysicalWorker(level, settlement, data)) continue;
            RecipePlan plan = bestPlanFor(level, settlement, need.itemId());
            if (plan == null) continue;

            if (plan.missingInputs() > 0) {
                // Ingredient needs sit slightly below the parent need but never below 20. A need
                // at priority 50 gives 45, and one at priority 10 gives 20.
                propagateIngredientNeeds(settlement, plan, now, data, Math.max(20, need.priority() - 5));
                continue;
            }

            // Handcraft works at the settlement center. Other kinds need a loaded, still-valid
            // station of that kind, whose anchor becomes the work position.
            PropertyData station = HANDCRAFT.equals(plan.stationKind()) ? null : loadedStation(settlement, data, server, plan.stationKind());
            BlockPos workPosition = HANDCRAFT.equals(plan.stationKind())
                    ? settlement.center()
                    : station == null ? null : station.anchor();
            // No usable station exists, so the settlement asks for one station item at priority 84
            // and leans its urban plan toward industry. Campfire has no station item, so campfire
            // plans just wait.
            if (workPosition == null) {
                String stationItem = stationItemId(plan.stationKind());
                if (stationItem == null) {
                    continue;
                }
                upsertNeed(settlement, stationItem, 1L, settlement.observedStock().getOrDefault(stationItem, 0L),
                        84, now, data);
                settlement.urbanPlan().adaptPriority("industry", 0.025D);
                continue;
            }

            // May be null. Then no deposit ticket is queued and the product stays with the worker.
            PropertyData depositWarehouse = firstLoadedWarehouse(server, settlement, data);
            // First choice is an idle, loaded citizen who already knows the recipe, scored partly
            // by how much of the manifest they already carry.
            CitizenData worker = idleLoadedCitizen(level, settlement, data, plan.holder().id().toString(), plan.stationKind(), true, plan.manifest());
            if (worker == null) {
                // No idle citizen knows the recipe, so the best idle citizen is picked for study
                // instead, with curiosity weighted more heavily.
                CitizenData learner = idleLoadedCitizen(level, settlement, data, plan.holder().id().toString(), plan.stationKind(), false, Map.of());
                if (learner != null && !learner.skills().knowsRecipe(plan.holder().id().toString())) {
                    // Study time shrinks by 5 ticks per research level, with a floor of 80. Level
                    // 10 gives 210 ticks, and level 40 would give 60, which is raised to 80.
                    int researchTicks = Math.max(80, 260 - learner.skills().level(SkillProfile.Skill.RESEARCH) * 5);
                    learner.pendingActions().addLast(ActionTicket.studyRecipe(workPosition, plan.stationKind(),
                            plan.holder().id().toString(), researchTicks, now));
                    data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PRODUCTION_STARTED, settlement.id(),
                            learner.displayName() + " began studying " + plan.holder().id() + " because the settlement needs "
                                    + need.itemId() + ".", learner.citizenId()));
                    data.changed();
                }
                continue;
            }
            // This context tags every ticket of this job, so other citizens' queues can be checked
            // for the same recipe and a second worker is not assigned.
            String actionContext = "production:" + plan.holder().id();
            boolean duplicateWorkerQueue = settlement.citizens().stream()
                    .map(data.citizens()::get)
                    .anyMatch(candidate -> candidate != null && candidate.hasQueuedContext(actionContext));
            if (duplicateWorkerQueue) {
                continue;
            }

            boolean sufficientCraftingMaterials = true;
            List<ActionTicket> materialDeliveries = new ArrayList<>();
            // The live entity is needed to count what the worker already carries.
            Villager loadedWorker = CitizenEntityService.findLoaded(level, worker);
            if (loadedWorker == null) {
                continue;
            }
            // Only the part the worker lacks is withdrawn. A need of 3 planks with 1 carried
            // yields a withdrawal of 2, and it must come from a single loaded warehouse that holds
            // all 2.
            for (Map.Entry<String, Integer> ingredient : plan.manifest().entrySet()) {
                int carried = countCarried(loadedWorker, ingredient.getKey());
                int missing = Math.max(0, ingredient.getValue() - carried);
                if (missing == 0) continue;
                PropertyData ingredientSource = warehouseWith(server, settlement, data, ingredient.getKey(), missing);
                // One ingredient that no warehouse can supply aborts the whole plan. The
                // withdrawals gathered so far are dropped, because tickets are queued only after
                // the loop, and the ingredient need is raised to eight crafts' worth.
                if (ingredientSource == null) {
                    sufficientCraftingMaterials = false;
                    upsertNeed(settlement, ingredient.getKey(), ingredient.getValue() * 8L,
                            settlement.observedStock().getOrDefault(ingredient.getKey(), 0L),
                            Math.max(30, need.priority() - 5), now, data);
                    break;
                }
                materialDeliveries.add(ActionTicket.withdrawFromStorage(ingredientSource.anchor(), ingredient.getKey(), missing, now, actionContext));
            }
            if (!sufficientCraftingMaterials) continue;

            // Queue order is withdrawals, then the craft at the work position, then the optional
            // deposit, so the worker holds the inputs before crafting.
            materialDeliveries.forEach(worker.pendingActions()::addLast);
            SkillProfile.Skill skill = skillForStation(plan.stationKind());
            // The input total includes the added fuel unit, so smelting one item counts as 2
            // inputs.
            int baseTicks = baseWorkTicks(plan.stationKind(), plan.manifest().values().stream().mapToInt(Integer::intValue).sum());
            int effectiveTicks = LearningService.effectiveWorkTicks(worker, skill, plan.holder().id().toString(), baseTicks);
            worker.pendingActions().addLast(ActionTicket.craftRecipe(workPosition, plan.stationKind(), plan.holder().id().toString(),
                    plan.manifest(), plan.outputItemId(), plan.outputAmount(), effectiveTicks, now, actionContext));
            if (depositWarehouse != null) {
                worker.pendingActions().addLast(ActionTicket.depositToStorage(depositWarehouse.anchor(), plan.outputItemId(), plan.outputAmount(), now));
            }
            data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PRODUCTION_STARTED, settlement.id(),
                    worker.displayName() + " started " + plan.holder().id() + " for settlement need " + need.itemId() + ".",
                    worker.citizenId()));
            data.changed();
        }
    }

    /**
     * Among all recipes producing the item, prefers the fewest inputs short in observed stock,
     * then the fewest distinct input items. On a full tie the earlier recipe in index order is
     * kept. Returns null when no recipe yields a usable manifest.
     */
    private static RecipePlan bestPlanFor(ServerLevel level, SettlementData settlement, String itemId) {
        RecipePlan best = null;
        for (IndexedRecipe indexed : recipeIndex(level).byOutput().getOrDefault(itemId, List.of())) {
            Recipe<?> recipe = indexed.holder().value();
            // Null means some ingredient could not be resolved; empty means the recipe has no
            // non-empty ingredients. Both are skipped.
            Map<String, Integer> manifest = concreteManifest(recipe.getIngredients(), settlement.observedStock());
            if (manifest == null || manifest.isEmpty()) continue;
            // Furnace-type stations add one unit of whichever listed fuel is most stocked.
            if (requiresFuel(indexed.stationKind())) manifest.merge(chooseFuel(settlement.observedStock()), 1, Integer::sum);

            // Counts distinct items whose stock is below one craft's requirement, not the missing
            // quantity. Needing 4 planks with 3 in stock counts as 1.
            int missingInputs = 0;
            for (Map.Entry<String, Integer> ingredient : manifest.entrySet()) {
                if (settlement.observedStock().getOrDefault(ingredient.getKey(), 0L) < ingredient.getValue()) missingInputs++;
            }

            RecipePlan candidate = new RecipePlan(indexed.holder(), indexed.stationKind(), manifest,
                    indexed.outputItemId(), indexed.outputAmount(), missingInputs);
            if (best == null || candidate.missingInputs() < best.missingInputs()
                    || candidate.missingInputs() == best.missingInputs() && candidate.manifest().size() < best.manifest().size()) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * True if any member citizen has a loaded entity that CoreFeaturePolicy lets act physically.
     */
    private static boolean hasOwnedPhysicalWorker(ServerLevel level, SettlementData settlement, CalbeRoSavedData data) {
        return settlement.citizens().stream()
                .map(data.citizens()::get)
                .map(citizen -> citizen == null ? null : CitizenEntityService.findLoaded(level, citizen))
                .anyMatch(entity -> entity != null && CoreFeaturePolicy.ownsPhysicalAutonomy(entity));
    }

    /**
     * Reuses the cached index while the manager's recipe count is unchanged and rebuilds it
     * whenever the count differs.
     */
    private static RecipeIndex recipeIndex(ServerLevel level) {
        RecipeManager manager = level.getRecipeManager();
        int recipeCount = manager.getRecipes().size();
        synchronized (RECIPE_INDEXES) {
            RecipeIndex cached = RECIPE_INDEXES.get(manager);
            if (cached != null && cached.recipeCount() == recipeCount) return cached;

            Map<String, List<IndexedRecipe>> byOutput = new LinkedHashMap<>();
            for (RecipeHolder<?> holder : manager.getRecipes()) {
                Recipe<?> recipe = holder.value();
                // Special recipes are skipped; their results are computed dynamically and do not
                // fit a fixed manifest.
                if (recipe.isSpecial()) continue;
                String stationKind = stationKind(recipe.getType());
                if (stationKind == null) continue;
                // The size check uses the raw ingredient list, including any empty entries, which
                // concreteManifest later skips.
                if (CRAFTING.equals(stationKind) && recipe.getIngredients().size() <= 4) stationKind = HANDCRAFT;
                ItemStack result;
                // A recipe whose result cannot be computed is left out of the index instead of
                // failing the whole build.
                try {
                    result = recipe.getResultItem(level.registryAccess());
                } catch (RuntimeException ignored) {
                    continue;
                }
                if (result.isEmpty()) continue;
                // Recipes are keyed by output registry id, and the result stack's count becomes
                // the per-craft output amount.
                String itemId = BuiltInRegistries.ITEM.getKey(result.getItem()).toString();
                byOutput.computeIfAbsent(itemId, ignored -> new ArrayList<>())
                        .add(new IndexedRecipe(holder, stationKind, itemId, result.getCount()));
            }
            // Lists and the map are copied to unmodifiable forms, because the cached index is
            // shared across calls.
            Map<String, List<IndexedRecipe>> immutable = new LinkedHashMap<>();
            byOutput.forEach((key, values) -> immutable.put(key, List.copyOf(values)));
            RecipeIndex built = new RecipeIndex(recipeCount, Map.copyOf(immutable));
            RECIPE_INDEXES.put(manager, built);
            return built;
        }
    }

    /**
     * Resolves each non-empty ingredient to one concrete item, choosing the alternative with the
     * most observed stock, with ties going to the first listed. Each ingredient entry adds one
     * unit, so two plank entries become planks:2. With oak at 10 and birch at 30, birch is chosen.
     */
    private static Map<String, Integer> concreteManifest(NonNullList<Ingredient> ingredients, Map<String, Long> stock) {
        LinkedHashMap<String, Integer> manifest = new LinkedHashMap<>();
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            ItemStack[] alternatives;
            try {
                alternatives = ingredient.getItems();
            } catch (RuntimeException ignored) { return null; }
            if (alternatives.length == 0) return null;
            String bestItem = null;
            // Starting at Long.MIN_VALUE lets the first non-empty alternative win even with zero
            // stock.
            long bestStock = Long.MIN_VALUE;
            for (ItemStack alternative : alternatives) {
                if (alternative.isEmpty()) continue;
                String itemId = BuiltInRegistries.ITEM.getKey(alternative.getItem()).toString();
                long available = stock.getOrDefault(itemId, 0L);
                if (bestItem == null || available > bestStock) {
                    bestItem = itemId;
                    bestStock = available;
                }
            }
            if (bestItem == null) return null;
            manifest.merge(bestItem, 1, Integer::sum);
        }
        return manifest;
    }

    private static void propagateIngredientNeeds(SettlementData settlement, RecipePlan plan, long now, CalbeRoSavedData data, int priority) {
        for (Map.Entry<String, Integer> ingredient : plan.manifest().entrySet()) {
            long current = settlement.observedStock().getOrDefault(ingredient.getKey(), 0L);
            // The target is the larger of eight crafts' worth and current stock plus four crafts.
            // Needing 2 coal with 5 in stock gives max(16, 13) = 16; with 20 in stock it gives
            // max(16, 28) = 28.
            long desired = Math.max(ingredient.getValue() * 8L, current + ingredient.getValue() * 4L);
            upsertNeed(settlement, ingredient.getKey(), desired, current, priority, now, data);
        }
    }

    /**
     * Creates or updates the need for an item. An existing need never loses desired amount or
     * priority, while its observed amount is overwritten.
     */
    public static void upsertNeed(SettlementData settlement,
                                  String itemId,
                                  long desired,
                                  long observed,
                                  int priority,
                                  long now,
                                  CalbeRoSavedData data) {
        ProductionNeed existing = settlement.needs().get(itemId);
        // A shortage event is logged only when the need is new and observed stock is actually
        // below the desired amount.
        boolean created = existing == null && observed < desired;
        if (existing == null) settlement.needs().put(itemId, new ProductionNeed(itemId, desired, observed, priority, now));
        else existing.update(Math.max(existing.desiredAmount(), desired), observed, Math.max(existing.priority(), priority), now);
        if (created) data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.NEED_IDENTIFIED,
                settlement.id(), settlement.name() + " identified a shortage of " + itemId + "."));
        data.changed();
    }

    /**
     * Picks the highest-scoring member with no pending actions and a loaded entity; ties keep the
     * earlier citizen in settlement order. For example, mastery 0, crafting level 3, 2 carried
     * units and work weight 1 score 0 + 30 + 50 + 3 = 83 before curiosity and affinity.
     */
    private static CitizenData idleLoadedCitizen(ServerLevel level,
                                                 SettlementData settlement,
                                                 CalbeRoSavedData data,
                                                 String recipeId,
                                                 String stationKind,
                                                 boolean requireRecipeKnowledge,
                                                 Map<String, Integer> manifest) {
        CitizenData best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (UUID citizenId : settlement.citizens()) {
            CitizenData citizen = data.citizens().get(citizenId);
            if (citizen == null || !citizen.pendingActions().isEmpty()) continue;
            Villager entity = CitizenEntityService.findLoaded(level, citizen);
            if (entity == null) continue;
            if (requireRecipeKnowledge && !citizen.skills().knowsRecipe(recipeId)) continue;
            // Carried items are capped per ingredient at the manifest amount, so surplus stock
            // adds no score.
            int carriedMaterials = manifest.entrySet().stream()
                    .mapToInt(entry -> Math.min(entry.getValue(), countCarried(entity, entry.getKey())))
                    .sum();
            double score = citizen.skills().recipeMastery().getOrDefault(recipeId, 0D)
                    + citizen.skills().level(SkillProfile.Skill.CRAFTING) * 10D
                    + carriedMaterials * 25D
                    + citizen.mind().goalWeight("work") * 3D;
            double curiosity = citizen.skills().curiosity();
            // Curiosity counts four times as much when choosing a learner as when choosing a
            // skilled worker.
            score += requireRecipeKnowledge ? curiosity * 5D : curiosity * 20D;
            score += EnterpriseService.workerProductionAffinity(citizen, recipeId, stationKind, data);
            if (score > bestScore) { best = citizen; bestScore = score; }
        }
        return best;
    }

    /**
     * Sums every inventory stack whose registry id matches, across all slots.
     */
    private static int countCarried(Villager villager, String itemId) {
        int count = 0;
        for (int slot = 0; slot < villager.getInventory().getContainerSize(); slot++) {
            ItemStack stack = villager.getInventory().getItem(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) count += stack.getCount();
        }
        return count;
    }

    private record IndexedRecipe(RecipeHolder<?> holder, String stationKind, String outputItemId, int outputAmount) {}
    private record RecipeIndex(int recipeCount, Map<String, List<IndexedRecipe>> byOutput) {}
    /**
     * Returns the first warehouse, in StorageService order, whose loaded container alone holds the
     * full amount. Amounts split across warehouses are not combined.
     */
    private static PropertyData warehouseWith(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data, String itemId, int amount) {
        for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
            Container container = StorageService.loadedContainer(server, warehouse);
            if (container != null && StorageService.count(container, itemId) >= amount) return warehouse;
        }
        return null;
    }

    /**
     * First warehouse with a loaded container, used only as the deposit target.
     */
    private static PropertyData firstLoadedWarehouse(MinecraftServer server, SettlementData settlement, CalbeRoSavedData data) {
        for (PropertyData warehouse : StorageService.warehouses(settlement, data)) {
            if (StorageService.loadedContainer(server, warehouse) != null) return warehouse;
        }
        return null;
    }

    /**
     * A station qualifies only if it is active, has the production-station type and the matching
     * kind, sits in a loaded chunk, and the block there still matches that kind.
     */
    private static PropertyData loadedStation(SettlementData settlement, CalbeRoSavedData data, MinecraftServer server, String stationKind) {
        for (UUID propertyId : settlement.properties()) {
            PropertyData property = data.properties().get(propertyId);
            if (property == null || !property.active() || property.type() != PropertyData.Type.PRODUCTION_STATION) continue;
            if (!stationKind.equals(property.stationKind())) continue;
            ServerLevel level = PropertyService.findLevel(server, property.dimension());
            if (level != null && level.hasChunkAt(property.anchor()) && stationMatches(level, property.anchor(), stationKind)) return property;
        }
        return null;
    }

    /**
     * Each pass checks 37×15×37 = 20535 positions around the settlement center and 25×15×25 = 9375
     * per district center, skipping positions in unloaded chunks.
     */
    private static void discoverStations(MinecraftServer server, CalbeRoSavedData data, long now) {
        for (SettlementData settlement : data.settlements().values()) {
            ServerLevel level = PropertyService.findLevel(server, settlement.dimension());
            // A settlement whose center chunk is unloaded is skipped entirely, districts included.
            if (level == null || !level.hasChunkAt(settlement.center())) continue;
            List<BlockPos> discoveryCenters = new ArrayList<>();
            discoveryCenters.add(settlement.center());
            settlement.urbanPlan().districts().forEach(district -> discoveryCenters.add(district.center()));
            for (BlockPos discoveryCenter : discoveryCenters) {
                int radius = discoveryCenter.equals(settlement.center()) ? STATION_RADIUS : 12;
                for (int dx = -radius; dx <= radius; dx++) for (int dy = -6; dy <= 8; dy++) for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = discoveryCenter.offset(dx, dy, dz);
                    if (!level.hasChunkAt(pos)) continue;
                    String stationKind = stationKindAt(level, pos);
                    if (stationKind == null) continue;
                    PropertyData station = findOrCreateStation(data, settlement, pos, stationKind, now);
                    // Found stations, new or existing, are refreshed through validate with the
                    // current time on each pass.
                    station.validate(now);
                }
            }
        }
    }

    /**
     * Matches on settlement, type, dimension and exact anchor. A matched station has its kind
     * overwritten, so a block swapped for another workstation re-labels the property.
     */
    private static PropertyData findOrCreateStation(CalbeRoSavedData data, SettlementData settlement, BlockPos pos, String stationKind, long now) {
        Optional<PropertyData> existing = data.properties().values().stream()
                .filter(property -> property.settlementId().equals(settlement.id()))
                .filter(property -> property.type() == PropertyData.Type.PRODUCTION_STATION)
                .filter(property -> property.dimension().equals(settlement.dimension()))
                .filter(property -> property.anchor().equals(pos))
                .findFirst();
        if (existing.isPresent()) { existing.get().setStationKind(stationKind); return existing.get(); }
        // New stations get a random id, and only creation logs a discovery event.
        PropertyData station = new PropertyData(UUID.randomUUID(), settlement.id(), PropertyData.Type.PRODUCTION_STATION, settlement.dimension(), pos, now);
        station.setStationKind(stationKind);
        data.putProperty(station);
        data.addEvent(HistoricalEvent.of(now, HistoricalEvent.Type.PROPERTY_DISCOVERED,
                settlement.id(), "Production station " + stationKind + " discovered at " + pos + "."));
        return station;
    }

    /**
     * Null never matches, and handcraft always matches because it needs no block.
     */
    public static boolean stationMatches(ServerLevel level, BlockPos pos, String stationKind) {
        if (stationKind == null) return false;
        if (HANDCRAFT.equals(stationKind)) return true;
        return switch (stationKind) {
            case CRAFTING -> level.getBlockState(pos).is(Blocks.CRAFTING_TABLE);
            case FURNACE -> level.getBlockState(pos).is(Blocks.FURNACE);
            case BLAST_FURNACE -> level.getBlockState(pos).is(Blocks.BLAST_FURNACE);
            case SMOKER -> level.getBlockState(pos).is(Blocks.SMOKER);
            // Either campfire variant counts as a campfire station.
            case CAMPFIRE -> level.getBlockState(pos).is(Blocks.CAMPFIRE) || level.getBlockState(pos).is(Blocks.SOUL_CAMPFIRE);
            case STONECUTTER -> level.getBlockState(pos).is(Blocks.STONECUTTER);
            case SMITHING -> level.getBlockState(pos).is(Blocks.SMITHING_TABLE);
            default -> false;
        };
    }

    /**
     * Reverse of stationMatches: the block at a position maps to a kind, or to null when it is no
     * workstation.
     */
    private static String stationKindAt(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) return CRAFTING;
        if (level.getBlockState(pos).is(Blocks.FURNACE)) return FURNACE;
        if (level.getBlockState(pos).is(Blocks.BLAST_FURNACE)) return BLAST_FURNACE;
        if (level.getBlockState(pos).is(Blocks.SMOKER)) return SMOKER;
        if (level.getBlockState(pos).is(Blocks.CAMPFIRE) || level.getBlockState(pos).is(Blocks.SOUL_CAMPFIRE)) return CAMPFIRE;
        if (level.getBlockState(pos).is(Blocks.STONECUTTER)) return STONECUTTER;
        if (level.getBlockState(pos).is(Blocks.SMITHING_TABLE)) return SMITHING;
        return null;
    }

    /**
     * Recipe types outside this list map to null and are left out of the index entirely.
     */
    private static String stationKind(RecipeType<?> type) {
        if (type == RecipeType.CRAFTING) return CRAFTING;
        if (type == RecipeType.SMELTING) return FURNACE;
        if (type == RecipeType.BLASTING) return BLAST_FURNACE;
        if (type == RecipeType.SMOKING) return SMOKER;
        if (type == RecipeType.CAMPFIRE_COOKING) return CAMPFIRE;
        if (type == RecipeType.STONECUTTING) return STONECUTTER;
        if (type == RecipeType.SMITHING) return SMITHING;
        return null;
    }

    /**
     * Campfires are excluded, so campfire manifests carry no fuel.
     */
    private static boolean requiresFuel(String stationKind) {
        return FURNACE.equals(stationKind) || BLAST_FURNACE.equals(stationKind) || SMOKER.equals(stationKind);
    }

    /**
     * Picks the listed fuel with the most observed stock, with ties going to the earlier entry.
     * With nothing stocked it returns coal, and with charcoal at 5 and coal at 0 it returns
     * charcoal.
     */
    private static String chooseFuel(Map<String, Long> stock) {
        String[] candidates = {"minecraft:coal", "minecraft:charcoal", "minecraft:oak_planks", "minecraft:spruce_planks"};
        String best = candidates[0];
        long bestStock = Long.MIN_VALUE;
        for (String candidate : candidates) {
            long available = stock.getOrDefault(candidate, 0L);
            if (available > bestStock) {
                best = candidate;
                bestStock = available;
            }
        }
        return best;
    }

    /**
     * Handcraft and campfire have no entry and return null, so tick never raises a station need
     * for them.
     */
    private static String stationItemId(String stationKind) {
        return switch (stationKind) {
            case CRAFTING -> "minecraft:crafting_table";
            case FURNACE -> "minecraft:furnace";
            case BLAST_FURNACE -> "minecraft:blast_furnace";
            case SMOKER -> "minecraft:smoker";
            case STONECUTTER -> "minecraft:stonecutter";
            case SMITHING -> "minecraft:smithing_table";
            default -> null;
        };
    }

    /**
     * Blast furnaces train smithing, not cooking; null and unlisted kinds, handcraft included,
     * fall back to crafting.
     */
    public static SkillProfile.Skill skillForStation(String stationKind) {
        if (stationKind == null) return SkillProfile.Skill.CRAFTING;
        return switch (stationKind) {
            case SMITHING, BLAST_FURNACE -> SkillProfile.Skill.SMITHING;
            case FURNACE, SMOKER, CAMPFIRE -> SkillProfile.Skill.COOKING;
            default -> SkillProfile.Skill.CRAFTING;
        };
    }

    /**
     * Adds 15 ticks per input beyond the first. A furnace craft with item plus fuel takes 180 + 15
     * = 195, and a 9-input crafting recipe takes 80 + 120 = 200.
     */
    private static int baseWorkTicks(String stationKind, int totalInputs) {
        int base = switch (stationKind) {
            case FURNACE -> 180;
            case BLAST_FURNACE -> 120;
            case SMOKER -> 100;
            case CAMPFIRE -> 220;
            case STONECUTTER -> 90;
            case SMITHING -> 180;
            default -> 80;
        };
        return base + Math.max(0, totalInputs - 1) * 15;
    }

    /**
     * One ranked recipe choice: the concrete per-craft inputs, including any fuel, with the number
     * of input items short in observed stock.
     */
    private record RecipePlan(RecipeHolder<?> holder,
                              String stationKind,
                              Map<String, Integer> manifest,
                              String outputItemId,
                              int outputAmount,
                              int missingInputs) {
    }
}
