package dev.calbero.test;

import dev.calbero.entity.LivingVillager;
import dev.calbero.registry.ModEntityTypes;
import dev.calbero.runtime.ActionResult;
import dev.calbero.runtime.CalbeRoRuntime;
import dev.calbero.runtime.actions.BuildBlockAction;
import dev.calbero.service.CitizenEntityService;
import dev.calbero.service.HouseholdService;
import dev.calbero.service.IdleActivityService;
import dev.calbero.service.NavigationTargetService;
import dev.calbero.service.SettlementService;
import dev.calbero.world.ActionTicket;
import dev.calbero.world.CitizenData;
import dev.calbero.world.ConstructionProject;
import dev.calbero.world.HouseholdData;
import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;
import dev.calbero.world.SkillProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests run under the "calbero" namespace. Template names such as "empty" are used without a
 * class-name prefix.
 */
@GameTestHolder("calbero")
@PrefixGameTestTemplate(false)
public final class CalbeRoGameTests {

    @GameTest(template = "empty")
    public static void buildActionPlacesARealBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos target = helper.absolutePos(new BlockPos(1, 1, 1));
        level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(target.below(), Blocks.STONE.defaultBlockState());

        // This citizen is never added to the level. The build action is ticked by hand, so no
        // entity AI runs.
        LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        // Stands the citizen at the centre of the block west of the target, not inside the target
        // cell. For example, target x=10 puts it at x=9.5.
        villager.moveTo(target.getX() - 0.5D, target.getY(), target.getZ() + 0.5D, 0.0F, 0.0F);
        // Exactly one plank, matching the block id the ticket asks to place.
        villager.getInventory().addItem(new ItemStack(Items.OAK_PLANKS));

        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        // A fresh, unshared saved-data instance. Nothing leaks into server state, so unlike the
        // runtime tests no cleanup of records is needed.
        CalbeRoSavedData data = new CalbeRoSavedData();
        SettlementData settlement = new SettlementData(
                settlementId,
                "Bautest",
                level.dimension().location().toString(),
                target,
                level.getGameTime()
        );
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Bau", "Test");
        data.putSettlement(settlement);
        data.putCitizen(citizen);
        ConstructionProject project = new ConstructionProject(
                UUID.randomUUID(),
                settlementId,
                level.dimension().location().toString(),
                "Road test",
                level.getGameTime()
        );
        project.setKind(ConstructionProject.Kind.ROAD);
        // The planned block uses the same position and block ids as the ticket, and it is the only
        // block. That lets the check of blocks().get(0) confirm the plan was marked placed.
        project.addBlock(target, "minecraft:oak_planks", "minecraft:oak_planks");
        data.putConstructionProject(project);

        // The final argument 4 matches the four hand-driven ticks of the loop below. The test
        // expects COMPLETE after exactly that many calls.
        ActionTicket ticket = ActionTicket.buildBlock(
                target,
                "minecraft:oak_planks",
                "minecraft:oak_planks",
                level.getGameTime(),
                "gametest",
                project.id(),
                4
        );
        BuildBlockAction action = new BuildBlockAction();
        ActionResult result = ActionResult.RUNNING;
        // Only the result of the last tick is kept. Earlier ticks may return RUNNING without
        // failing the test.
        for (int index = 0; index < 4; index++) {
            result = action.tick(level, villager, citizen, ticket, data);
        }

        helper.assertValueEqual(result, ActionResult.COMPLETE, "The build action must finish");
        helper.assertTrue(
                level.getBlockState(target).is(Blocks.OAK_PLANKS),
                "The build action must place the requested real block"
        );
        helper.assertTrue(((ConstructionProject.PlannedBlock) project.blocks().get(0)).placed(),
                "The linked construction plan must be updated");
        helper.assertTrue(
                (Double) citizen.skills().experience().getOrDefault(SkillProfile.Skill.ROADBUILDING, 0.0D) > 0.0D,
                "Road construction must train the reconstructed roadbuilding skill branch"
        );
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 220)
    public static void queuedMoveActionDrivesRealNavigation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos target = helper.absolutePos(new BlockPos(10, 1, 2));
        // A 12-block stone strip along z=2, with two air blocks above each floor block so the
        // citizen has headroom along the whole route.
        for (int x = 0; x < 12; x++) {
            BlockPos floor = helper.absolutePos(new BlockPos(x, 0, 2));
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
        }

        LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        // The entity gets the citizen id before it enters the level, so it carries the id from its
        // first tick in the world.
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        // The server-wide shared data, which the runtime ticks. The citizen and settlement must be
        // removed at the end, or they stay in that shared data.
        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Lauftest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Lauf", "Test");
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        citizen.pendingActions().addLast(ActionTicket.moveTo(
                target,
                level.getGameTime(),
                "navigation_gametest"
        ));
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        double initialX = villager.getX();
        double initialZ = villager.getZ();
        // The entity ticks itself in the level; the runtime is driven explicitly once per test
        // tick for 160 ticks. The timeout of 220 leaves room for the final checks.
        helper.startSequence()
                .thenExecuteFor(160, () -> CalbeRoRuntime.tick(level.getServer(), data))
                .thenExecute(() -> {
                    double dx = villager.getX() - initialX;
                    double dz = villager.getZ() - initialZ;
                    // 16.0 is a squared distance, i.e. 4 blocks in the horizontal plane, about
                    // half of the 8.5-block walk from x=1.5 to x=10.
                    helper.assertTrue(
                            dx * dx + dz * dz >= 16.0D,
                            "A queued action must move the citizen through the world over real entity ticks"
                    );
                    // Completion is detected only by the ticket's context string no longer
                    // appearing in the queue.
                    helper.assertTrue(
                            citizen.pendingActions().stream().noneMatch(
                                    action -> "navigation_gametest".equals(action.context())
                            ),
                            "The movement ticket must complete after physically reaching its target"
                    );
                    // Removes the test records from the shared data and marks it changed before
                    // discarding the entity.
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 280)
    public static void unreachableActionCannotBlockCitizenForever(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos unreachable = helper.absolutePos(new BlockPos(10, 1, 2));
        level.setBlockAndUpdate(start.below(), Blocks.STONE.defaultBlockState());
        // Rings the start cell with eight stone columns two blocks high, skipping the centre. With
        // stone underneath, the citizen is walled into a one-block shaft and the target at x=10
        // cannot be reached.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                level.setBlockAndUpdate(start.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(start.offset(dx, 1, dz), Blocks.STONE.defaultBlockState());
            }
        }

        LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Blockiertest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Blockiert", "Test");
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        citizen.pendingActions().addLast(ActionTicket.moveTo(
                unreachable,
                level.getGameTime(),
                "unreachable_gametest"
        ));
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        // The unreachable ticket must be gone within 220 runtime ticks. The runtime has to drop a
        // stalled action inside that window.
        helper.startSequence()
                .thenExecuteFor(220, () -> CalbeRoRuntime.tick(level.getServer(), data))
                .thenExecute(() -> {
                    helper.assertTrue(
                            citizen.pendingActions().stream().noneMatch(
                                    action -> "unreachable_gametest".equals(action.context())
                            ),
                            "A physically stalled task must be abandoned instead of blocking the queue forever"
                    );
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 220)
    public static void idleCitizenChoosesReachableMovement(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(5, 1, 2));
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 5; z++) {
                BlockPos floor = helper.absolutePos(new BlockPos(x, 0, z));
                level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
                level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
            }
        }
        LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        UUID settlementId = UUID.randomUUID();
        UUID citizenId = UUID.randomUUID();
        SettlementService.assignCitizenIdentity(villager, citizenId);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        CalbeRoSavedData data = CalbeRoSavedData.get(level.getServer());
        SettlementData settlement = new SettlementData(
                settlementId,
                "Leerlauftest",
                level.dimension().location().toString(),
                start,
                level.getGameTime()
        );
        settlement.addCitizen(citizenId);
        CitizenData citizen = new CitizenData(citizenId, settlementId, "Leerlauf", "Test");
        citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), level.getGameTime());
        data.putSettlement(settlement);
        data.putCitizen(citizen);

        double initialX = villager.getX();
        double initialZ = villager.getZ();
        // A one-element array because lambdas can only capture effectively final locals. The
        // largest distance reached is tracked, not the final one, since an idle walk may end back
        // near the start.
        double[] maximumDistanceSqr = new double[]{0.0D};
        // Two idle ticks let the freshly added entity tick in the level before scheduling is
        // checked.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> helper.assertTrue(
                        !citizen.pendingActions().isEmpty() || IdleActivityService.scheduleNow(
                                villager,
                                citizen,
                                level.getGameTime()
                        ),
                        "An idle citizen on open ground must receive a reachable movement task"
                ))
                .thenExecuteFor(160, () -> {
                    CalbeRoRuntime.tick(level.getServer(), data);
                    double dx = villager.getX() - initialX;
                    double dz = villager.getZ() - initialZ;
                    maximumDistanceSqr[0] = Math.max(maximumDistanceSqr[0], dx * dx + dz * dz);
                })
                .thenExecute(() -> {
                    // 4.0 is squared, so the citizen must have got at least 2 blocks from its
                    // start at some point.
                    helper.assertTrue(
                            maximumDistanceSqr[0] >= 4.0D,
                            "An otherwise idle citizen must visibly move through the world"
                    );
                    CalbeRoSavedData shared = CalbeRoSavedData.get(level.getServer());
                    shared.citizens().remove(citizenId);
                    shared.settlements().remove(settlementId);
                    shared.changed();
                    villager.discard();
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public static void navigationRejectsBuriedResourceTargets(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(1, 1, 2));
        BlockPos surfaceTarget = helper.absolutePos(new BlockPos(9, 1, 2));
        for (int x = 0; x < 12; x++) {
            BlockPos floor = helper.absolutePos(new BlockPos(x, 0, 2));
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(floor.above(2), Blocks.AIR.defaultBlockState());
        }
        LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
        helper.assertTrue(villager != null, "Citizen creation failed");
        villager.moveTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, 0.0F, 0.0F);
        helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the GameTest level");

        // The buried target sits 6 below the surface target, inside a 7x7x7 stone cube (offsets -3
        // to 3) with gravel at its centre. If the walkway floor is at y, the cube spans y-8 to
        // y-2, so it never touches the walkway or its headroom.
        BlockPos buriedTarget = surfaceTarget.below(6);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    level.setBlockAndUpdate(buriedTarget.offset(dx, dy, dz), Blocks.STONE.defaultBlockState());
                }
            }
        }
        level.setBlockAndUpdate(buriedTarget, Blocks.GRAVEL.defaultBlockState());

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    helper.assertTrue(
                            NavigationTargetService.canReach(villager, surfaceTarget, 1),
                            "An open surface target must be reachable"
                    );
                    helper.assertTrue(
                            !NavigationTargetService.canReach(villager, buriedTarget, 2),
                            "A buried resource with no walkable approach must not be scheduled as physical work"
                    );
                    villager.discard();
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public static void phase2HouseholdMoveIsPhysicalAndTransactional(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long gameTime = level.getGameTime();
        BlockPos oldBuildingPos = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos newBuildingPos = helper.absolutePos(new BlockPos(11, 1, 2));
        level.setBlockAndUpdate(oldBuildingPos, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(newBuildingPos, Blocks.BRICKS.defaultBlockState());
        // The positions returned here are the ones the HOME property anchors are compared against.
        BlockPos oldBedOne = placeBed(helper, new BlockPos(3, 1, 4), Direction.EAST);
        BlockPos oldBedTwo = placeBed(helper, new BlockPos(3, 1, 7), Direction.EAST);
        BlockPos newBedOne = placeBed(helper, new BlockPos(10, 1, 4), Direction.EAST);
        BlockPos newBedTwo = placeBed(helper, new BlockPos(10, 1, 7), Direction.EAST);

        // Unshared data again; only the entities added to the level need discarding at the end.
        CalbeRoSavedData data = new CalbeRoSavedData();
        UUID settlementId = UUID.randomUUID();
        SettlementData settlement = new SettlementData(
                settlementId,
                "Wohntransaktion",
                level.dimension().location().toString(),
                oldBuildingPos,
                gameTime
        );
        data.putSettlement(settlement);
        HouseholdData household = new HouseholdData(UUID.randomUUID(), settlementId, gameTime);
        data.putHousehold(household);

        List<LivingVillager> villagers = new ArrayList<>();
        for (int index = 0; index < 2; index++) {
            UUID citizenId = UUID.randomUUID();
            LivingVillager villager = (LivingVillager) ((EntityType) ModEntityTypes.CITIZEN.get()).create(level);
            helper.assertTrue(villager != null, "Citizen creation failed");
            villager.moveTo(
                    oldBuildingPos.getX() + 0.5D,
                    oldBuildingPos.getY(),
                    oldBuildingPos.getZ() + 0.5D + index,
                    0.0F,
                    0.0F
            );
            SettlementService.assignCitizenIdentity(villager, citizenId);
            helper.assertTrue(level.addFreshEntity(villager), "Citizen must enter the test level");
            CitizenData citizen = new CitizenData(citizenId, settlementId, "Haus", "Mitglied" + index);
            citizen.updateEntitySnapshot(villager, level.dimension().location().toString(), gameTime);
            citizen.setHouseholdId(household.id());
            household.addMember(citizenId, gameTime);
            settlement.addCitizen(citizenId);
            data.putCitizen(citizen);
            villagers.add(villager);
        }

        PropertyData oldBuilding = new PropertyData(
                UUID.randomUUID(),
                settlementId,
                PropertyData.Type.RESIDENTIAL_BUILDING,
                level.dimension().location().toString(),
                oldBuildingPos,
                gameTime
        );
        oldBuilding.setBuildingKind("HOUSE");
        oldBuilding.setCapacity(2);
        data.putProperty(oldBuilding);
        PropertyData newBuilding = new PropertyData(
                UUID.randomUUID(),
                settlementId,
                PropertyData.Type.RESIDENTIAL_BUILDING,
                level.dimension().location().toString(),
                newBuildingPos,
                gameTime
        );
        newBuilding.setBuildingKind("ROW_HOUSE");
        // Capacity 1 is below the household's two members, so the first move here must be rejected
        // as a whole.
        newBuilding.setCapacity(1);
        data.putProperty(newBuilding);

        // Each move call gets a later game time (+0, +1, +2).
        HouseholdService.MoveResult initial = HouseholdService.moveHousehold(
                level.getServer(), household, oldBuilding, data, gameTime
        );
        helper.assertValueEqual(initial, HouseholdService.MoveResult.MOVED, "The initial household placement must commit");
        helper.assertValueEqual(household.dwellingPropertyId(), oldBuilding.id(), "The household must reference its physical building");
        helper.assertValueEqual(oldBuilding.occupants().size(), 2, "Every household member must occupy the dwelling");
        // Counting distinct home property ids; a size of 2 proves the two members were not given
        // the same bed.
        Set<UUID> firstHomeIds = new LinkedHashSet<>();
        Set<BlockPos> oldBedHeads = Set.of(oldBedOne, oldBedTwo);
        for (UUID memberId : household.members()) {
            CitizenData citizen = (CitizenData) data.citizens().get(memberId);
            helper.assertTrue(citizen.homePropertyId() != null, "Every member must receive a durable HOME property");
            firstHomeIds.add(citizen.homePropertyId());
            PropertyData home = (PropertyData) data.properties().get(citizen.homePropertyId());
            helper.assertTrue(home != null && oldBedHeads.contains(home.anchor()), "The HOME property must point to a distinct physical bed");
            Villager villager = CitizenEntityService.findLoaded(level, citizen);
            // findLoaded may yield null. The memory then stays null and the assertion below fails
            // instead of throwing.
            GlobalPos memory = villager == null
                    ? null
                    : (GlobalPos) villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
            helper.assertTrue(
                    memory != null && memory.pos().equals(home.anchor()),
                    "The loaded villager HOME memory must match the persistent bed"
            );
        }
        helper.assertValueEqual(firstHomeIds.size(), 2, "Two household members may not be assigned the same bed");

        // The rejection must leave the household's dwelling and both old occupancy records
        // untouched.
        HouseholdService.MoveResult rejected = HouseholdService.moveHousehold(
                level.getServer(), household, newBuilding, data, gameTime + 1L
        );
        helper.assertValueEqual(rejected, HouseholdService.MoveResult.NO_CAPACITY, "An undersized dwelling must reject the whole move");
        helper.assertValueEqual(household.dwellingPropertyId(), oldBuilding.id(), "A rejected move must preserve the old dwelling");
        helper.assertValueEqual(oldBuilding.occupants().size(), 2, "A rejected move must preserve every old occupancy record");

        // Raising capacity to 2 makes the same move valid, so it must now commit.
        newBuilding.setCapacity(2);
        HouseholdService.MoveResult moved = HouseholdService.moveHousehold(
                level.getServer(), household, newBuilding, data, gameTime + 2L
        );
        helper.assertValueEqual(moved, HouseholdService.MoveResult.MOVED, "A fully valid move must commit atomically");
        helper.assertValueEqual(oldBuilding.occupants().size(), 0, "A committed move must clear the old dwelling");
        helper.assertValueEqual(newBuilding.occupants().size(), 2, "A committed move must fill the new dwelling");
        Set<BlockPos> newBedHeads = Set.of(newBedOne, newBedTwo);
        for (UUID memberId : household.members()) {
            PropertyData home = (PropertyData) data.properties()
                    .get(((CitizenData) data.citizens().get(memberId)).homePropertyId());
            helper.assertTrue(home != null && newBedHeads.contains(home.anchor()), "A committed move must bind every member to a bed at the new dwelling");
        }

        // Round-trips the data through NBT. The checks read only the decoded copy, so the
        // committed move must persist.
        CompoundTag encoded = data.save(new CompoundTag(), level.registryAccess());
        CalbeRoSavedData decoded = CalbeRoSavedData.load(encoded, level.registryAccess());
        helper.assertValueEqual(((HouseholdData) decoded.households().get(household.id())).dwellingPropertyId(), newBuilding.id(), "The completed move must survive NBT persistence");
        helper.assertValueEqual(((PropertyData) decoded.properties().get(newBuilding.id())).occupants().size(), 2, "Persistent occupancy must survive NBT persistence");
        villagers.forEach(Entity::discard);
        helper.succeed();
    }

}
