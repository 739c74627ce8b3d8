// Stand-in for MineColonies' commands: `mc` (also `minecolonies`) for a person at the console to found
// colonies, add buildings, keep and complete work orders and look after citizens. See register() for the list.
package com.minecolonies.core.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.ldtteam.structurize.blueprints.v1.Blueprint;
import com.ldtteam.structurize.placement.BlueprintPlacer;
import com.ldtteam.structurize.storage.StructurePacks;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.settings.BoolSetting;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall;
import com.minecolonies.core.colony.jobs.Job;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MineColoniesCommands {
    private MineColoniesCommands() {
    }

    /**
     * mc colony create <name> <x> <y> <z> [paste]       founds a colony, level-1 town hall + hut block at x y z
     *                                                   (paste: also pastes townhall1.blueprint there)
     * mc colony list | info <id> | delete <id>
     * mc colony active <id> <on|off>                    isActive()
     * mc colony raid <id> <on|off>                      isColonyUnderAttack()
     * mc colony setting <id> <autohiring|autohousing> <on|off>   the town hall's settings
     * mc building types | list <colony>
     * mc building add <colony> <type> <level> <x> <y> <z> [paste | <x1> <y1> <z1> <x2> <y2> <z2>]
     *                                                   hut at x y z; box from <type><level>.blueprint, or given
     * mc building remove <colony> <x> <y> <z> | level <colony> <x> <y> <z> <level>
     * mc workorders <colony>                            lists the kept work orders
     * mc workorders <colony> add <build|upgrade|repair|remove> <x> <y> <z>
     * mc workorders <colony> complete <order id>        does it as a builder would (pastes the blueprint)
     * mc workorders <colony> remove <order id>
     * mc citizens [colony]
     * mc citizen <uuid> hire <x> <y> <z> | fire | home <x> <y> <z> | child <on|off> | colony <id>
     *                                                   (colony 0 leaves; it re-joins a colony within 200 blocks)
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(tree("mc"));
        dispatcher.register(tree("minecolonies"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree(String root) {
        return Commands.literal(root).requires(source -> source.hasPermission(2))
                .then(Commands.literal("colony")
                        .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.string())
                                .then(xyz(run(context -> createColony(context, false)),
                                        Commands.literal("paste").executes(run(context -> createColony(context, true)))))))
                        .then(Commands.literal("list").executes(run(MineColoniesCommands::listColonies)))
                        .then(Commands.literal("info").then(colonyArg().executes(run(MineColoniesCommands::colonyInfo))))
                        .then(Commands.literal("delete").then(colonyArg().executes(run(MineColoniesCommands::deleteColony))))
                        .then(Commands.literal("active").then(colonyArg().then(Commands.argument("value", StringArgumentType.word())
                                .executes(run(context -> colonyFlag(context, "active"))))))
                        .then(Commands.literal("raid").then(colonyArg().then(Commands.argument("value", StringArgumentType.word())
                                .executes(run(context -> colonyFlag(context, "raid"))))))
                        .then(Commands.literal("setting").then(colonyArg().then(Commands.argument("setting", StringArgumentType.word())
                                .then(Commands.argument("value", StringArgumentType.word()).executes(run(MineColoniesCommands::setting)))))))
                .then(Commands.literal("building")
                        .then(Commands.literal("types").executes(run(MineColoniesCommands::types)))
                        .then(Commands.literal("list").then(colonyArg().executes(run(MineColoniesCommands::listBuildings))))
                        .then(Commands.literal("add").then(colonyArg().then(Commands.argument("type", StringArgumentType.word())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, AbstractBuilding.MAX_LEVEL))
                                        .then(xyz(run(context -> addBuilding(context, false, false)),
                                                Commands.literal("paste").executes(run(context -> addBuilding(context, true, false))),
                                                Commands.argument("x1", IntegerArgumentType.integer())
                                                        .then(Commands.argument("y1", IntegerArgumentType.integer())
                                                                .then(Commands.argument("z1", IntegerArgumentType.integer())
                                                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                                                .then(Commands.argument("y2", IntegerArgumentType.integer())
                                                                                        .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                                                                .executes(run(context -> addBuilding(context, false, true))))))))))))))
                        .then(Commands.literal("remove").then(colonyArg().then(xyz(run(MineColoniesCommands::removeBuilding)))))
                        .then(Commands.literal("level").then(colonyArg().then(xyz(null,
                                Commands.argument("level", IntegerArgumentType.integer(0, AbstractBuilding.MAX_LEVEL))
                                        .executes(run(MineColoniesCommands::setLevel)))))))
                .then(Commands.literal("workorders").then(colonyArg().executes(run(MineColoniesCommands::listWorkOrders))
                        .then(Commands.literal("add").then(Commands.argument("kind", StringArgumentType.word())
                                .then(xyz(run(MineColoniesCommands::addWorkOrder)))))
                        .then(Commands.literal("complete").then(Commands.argument("order", IntegerArgumentType.integer(1))
                                .executes(run(MineColoniesCommands::completeWorkOrder))))
                        .then(Commands.literal("remove").then(Commands.argument("order", IntegerArgumentType.integer(1))
                                .executes(run(MineColoniesCommands::removeWorkOrder))))))
                .then(Commands.literal("citizens").executes(run(context -> listCitizens(context, false)))
                        .then(colonyArg().executes(run(context -> listCitizens(context, true)))))
                .then(Commands.literal("citizen").then(Commands.argument("uuid", UuidArgument.uuid())
                        .then(Commands.literal("hire").then(xyz(run(MineColoniesCommands::hire))))
                        .then(Commands.literal("fire").executes(run(MineColoniesCommands::fire)))
                        .then(Commands.literal("home").then(xyz(run(MineColoniesCommands::home))))
                        .then(Commands.literal("child").then(Commands.argument("value", StringArgumentType.word())
                                .executes(run(MineColoniesCommands::child))))
                        .then(Commands.literal("colony").then(Commands.argument("colony", IntegerArgumentType.integer(0))
                                .executes(run(MineColoniesCommands::joinColony))))));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> colonyArg() {
        return Commands.argument("colony", IntegerArgumentType.integer(1));
    }

    /** x y z arguments; the command (when given) runs on the z node, which also gets the children given. */
    @SafeVarargs
    private static ArgumentBuilder<CommandSourceStack, ?> xyz(Command<CommandSourceStack> command,
            ArgumentBuilder<CommandSourceStack, ?>... zChildren) {
        var z = Commands.argument("z", IntegerArgumentType.integer());
        if (command != null) {
            z.executes(command);
        }
        for (ArgumentBuilder<CommandSourceStack, ?> child : zChildren) {
            z.then(child);
        }
        return Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer()).then(z));
    }

    /** Runs a command body; IllegalArgumentException / IllegalStateException become failure messages. */
    private static Command<CommandSourceStack> run(Command<CommandSourceStack> body) {
        return context -> {
            try {
                return body.run(context);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                context.getSource().sendFailure(Component.literal(exception.getMessage()));
                return 0;
            }
        };
    }

    private static void say(CommandContext<CommandSourceStack> context, String text) {
        context.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> context, String suffix) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x" + suffix), IntegerArgumentType.getInteger(context, "y" + suffix),
                IntegerArgumentType.getInteger(context, "z" + suffix));
    }

    private static Colony colony(CommandContext<CommandSourceStack> context) {
        int id = IntegerArgumentType.getInteger(context, "colony");
        Colony colony = ColonyManager.INSTANCE.getColony(id);
        if (colony == null) {
            throw new IllegalArgumentException("No colony with id " + id);
        }
        return colony;
    }

    private static ServerLevel world(Colony colony) {
        ServerLevel world = ColonyManager.INSTANCE.getWorld(colony);
        if (world == null) {
            throw new IllegalStateException("The level of colony " + colony.getID() + " is not loaded");
        }
        return world;
    }

    private static boolean flag(CommandContext<CommandSourceStack> context) {
        String value = StringArgumentType.getString(context, "value").toLowerCase(Locale.ROOT);
        return switch (value) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new IllegalArgumentException("Expected on/off, true/false: " + value);
        };
    }

    private static String paste(ServerLevel world, IBuilding building, int level) {
        String[] found = StructurePacks.findBlueprint(null, building.getBuildingType().getRegistryName().getPath() + level + ".blueprint");
        Blueprint blueprint = found == null ? null : StructurePacks.getBlueprint(found[0], found[1]);
        if (blueprint == null) {
            return "; no blueprint " + building.getBuildingType().getRegistryName().getPath() + level + ".blueprint to paste";
        }
        int changed = BlueprintPlacer.place(world, blueprint, building.getPosition());
        Colony.placeHut(world, building);
        return "; pasted " + found[0] + ":" + found[1] + " (" + changed + " blocks)";
    }

    private static int createColony(CommandContext<CommandSourceStack> context, boolean paste) {
        ServerLevel world = context.getSource().getLevel();
        Colony colony = ColonyManager.INSTANCE.createColony(world, StringArgumentType.getString(context, "name"), pos(context, ""));
        BuildingTownHall townHall = colony.getTownHall();
        String pasted = paste ? paste(world, townHall, 1) : "";
        context.getSource().sendSuccess(() -> Component.literal("Founded colony " + colony + "; town hall " + townHall + pasted), true);
        return colony.getID();
    }

    private static int listColonies(CommandContext<CommandSourceStack> context) {
        List<IColony> colonies = ColonyManager.INSTANCE.getAllColonies();
        say(context, colonies.size() + " colon" + (colonies.size() == 1 ? "y" : "ies"));
        colonies.forEach(colony -> say(context, "- " + colony));
        return colonies.size();
    }

    private static int colonyInfo(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        say(context, colony.toString());
        BuildingTownHall townHall = colony.getTownHall();
        if (townHall != null) {
            say(context, "  settings: autohiring=" + townHall.getSetting(BuildingTownHall.AUTO_HIRING_MODE).getValue()
                    + " autohousing=" + townHall.getSetting(BuildingTownHall.AUTO_HOUSING_MODE).getValue());
        }
        colony.getServerBuildingManager().getBuildings().values().forEach(building -> say(context, "  building " + building));
        colony.getWorkManager().getWorkOrders().values().forEach(order -> say(context, "  work order " + order));
        ServerLevel world = ColonyManager.INSTANCE.getWorld(colony);
        if (world != null) {
            colony.getCitizens(world).forEach(citizen -> say(context, "  " + citizen.getCitizenData()));
        }
        return colony.getID();
    }

    private static int deleteColony(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        ColonyManager.INSTANCE.deleteColony(colony.getID());
        say(context, "Deleted colony " + colony.getID() + " '" + colony.getName() + "'");
        return 1;
    }

    private static int colonyFlag(CommandContext<CommandSourceStack> context, String which) {
        Colony colony = colony(context);
        boolean value = flag(context);
        if (which.equals("active")) {
            colony.setActive(value);
        } else {
            colony.setColonyUnderAttack(value);
        }
        say(context, "Colony " + colony);
        return 1;
    }

    private static int setting(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        BuildingTownHall townHall = colony.getTownHall();
        if (townHall == null) {
            throw new IllegalStateException("Colony " + colony.getID() + " has no town hall");
        }
        String name = StringArgumentType.getString(context, "setting").toLowerCase(Locale.ROOT);
        BoolSetting setting = switch (name) {
            case "autohiring" -> townHall.getSetting(BuildingTownHall.AUTO_HIRING_MODE);
            case "autohousing" -> townHall.getSetting(BuildingTownHall.AUTO_HOUSING_MODE);
            default -> throw new IllegalArgumentException("Unknown setting " + name + " (autohiring, autohousing)");
        };
        setting.set(flag(context));
        townHall.markDirty();
        say(context, "Colony " + colony.getID() + ": " + name + "=" + setting.getValue());
        return 1;
    }

    private static int types(CommandContext<CommandSourceStack> context) {
        for (BuildingEntry entry : ModBuildings.all()) {
            say(context, "- " + entry.getRegistryName().getPath() + " (hut " + entry.getBuildingBlockId()
                    + (entry.getJobName() == null ? "" : ", job " + entry.getJobName()) + (entry.isHousing() ? ", housing" : "") + ")");
        }
        return ModBuildings.all().size();
    }

    private static int listBuildings(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        var buildings = colony.getServerBuildingManager().getBuildings().values();
        say(context, "Colony " + colony.getID() + ": " + buildings.size() + " building(s)");
        buildings.forEach(building -> say(context, "- " + building));
        return buildings.size();
    }

    private static int addBuilding(CommandContext<CommandSourceStack> context, boolean paste, boolean corners) {
        Colony colony = colony(context);
        ServerLevel world = world(colony);
        String typeName = StringArgumentType.getString(context, "type");
        BuildingEntry type = ModBuildings.get(typeName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown building type " + typeName + " (see: mc building types)");
        }
        int level = IntegerArgumentType.getInteger(context, "level");
        AbstractBuilding building = colony.addBuilding(type, pos(context, ""), level);
        if (corners) {
            building.setCorners(pos(context, "1"), pos(context, "2"));
        }
        Colony.placeHut(world, building);
        String pasted = !paste ? "" : level == 0 ? "; level 0 is not built, nothing pasted" : paste(world, building, level);
        context.getSource().sendSuccess(() -> Component.literal("Colony " + colony.getID() + ": added " + building + pasted), true);
        return 1;
    }

    private static int removeBuilding(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        IBuilding removed = colony.removeBuilding(pos(context, ""));
        if (removed == null) {
            throw new IllegalArgumentException("No building of colony " + colony.getID() + " at " + pos(context, "").toShortString());
        }
        say(context, "Colony " + colony.getID() + ": removed " + removed);
        return 1;
    }

    private static int setLevel(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos(context, ""));
        if (!(building instanceof AbstractBuilding abstractBuilding)) {
            throw new IllegalArgumentException("No building of colony " + colony.getID() + " at " + pos(context, "").toShortString());
        }
        abstractBuilding.setBuildingLevel(IntegerArgumentType.getInteger(context, "level"));
        say(context, "Colony " + colony.getID() + ": " + building);
        return 1;
    }

    private static int listWorkOrders(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        var orders = colony.getWorkManager().getWorkOrders().values();
        say(context, "Colony " + colony.getID() + " '" + colony.getName() + "': " + orders.size() + " work order(s)");
        for (IWorkOrder order : orders) {
            say(context, "- #" + order.getID() + " " + order.getDisplayName());
        }
        return orders.size();
    }

    private static int addWorkOrder(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        String kind = StringArgumentType.getString(context, "kind").toUpperCase(Locale.ROOT);
        WorkOrderType type;
        try {
            type = WorkOrderType.valueOf(kind);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown work order kind " + kind + " (build, upgrade, repair, remove)");
        }
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos(context, ""));
        if (building == null) {
            throw new IllegalArgumentException("No building of colony " + colony.getID() + " at " + pos(context, "").toShortString());
        }
        WorkOrderBuilding order = WorkOrderBuilding.create(type, building);
        colony.getWorkManager().addWorkOrder(order, false);
        say(context, "Colony " + colony.getID() + ": work order " + order);
        return order.getID();
    }

    private static int completeWorkOrder(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        String done = colony.completeWorkOrder(IntegerArgumentType.getInteger(context, "order"), world(colony));
        context.getSource().sendSuccess(() -> Component.literal("Colony " + colony.getID() + ": " + done), true);
        return 1;
    }

    private static int removeWorkOrder(CommandContext<CommandSourceStack> context) {
        Colony colony = colony(context);
        int id = IntegerArgumentType.getInteger(context, "order");
        if (!colony.getWorkManager().removeWorkOrder(id)) {
            throw new IllegalArgumentException("Colony " + colony.getID() + " has no work order #" + id);
        }
        say(context, "Colony " + colony.getID() + ": removed work order #" + id);
        return 1;
    }

    private static int listCitizens(CommandContext<CommandSourceStack> context, boolean oneColony) {
        int colonyId = oneColony ? colony(context).getID() : -1;
        int count = 0;
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof EntityCitizen citizen && (colonyId < 0 || citizen.getCitizenData().getColonyId() == colonyId)) {
                    say(context, "- " + citizen.getCitizenData());
                    count++;
                }
            }
        }
        say(context, count + " citizen(s)");
        return count;
    }

    private static EntityCitizen citizen(CommandContext<CommandSourceStack> context) {
        UUID uuid = UuidArgument.getUuid(context, "uuid");
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            if (level.getEntity(uuid) instanceof EntityCitizen citizen) {
                return citizen;
            }
        }
        throw new IllegalArgumentException("No citizen " + uuid);
    }

    private static Colony citizenColony(CitizenData data) {
        Colony colony = data.getColonyId() == 0 ? null : ColonyManager.INSTANCE.getColony(data.getColonyId());
        if (colony == null) {
            throw new IllegalStateException(data.getName() + " belongs to no colony");
        }
        return colony;
    }

    private static int hire(CommandContext<CommandSourceStack> context) {
        CitizenData data = citizen(context).getCitizenData();
        Colony colony = citizenColony(data);
        if (data.isChild()) {
            throw new IllegalStateException(data.getName() + " is a child and cannot work");
        }
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos(context, ""));
        if (building == null || building.getBuildingType().getJobName() == null || !building.isBuilt()) {
            throw new IllegalArgumentException("No built worker building of colony " + colony.getID() + " at " + pos(context, "").toShortString());
        }
        data.setJob(new Job(building.getBuildingType().getJobName(), building.getPosition()));
        say(context, data.toString());
        return 1;
    }

    private static int fire(CommandContext<CommandSourceStack> context) {
        CitizenData data = citizen(context).getCitizenData();
        data.setJob(null);
        say(context, data.toString());
        return 1;
    }

    private static int home(CommandContext<CommandSourceStack> context) {
        CitizenData data = citizen(context).getCitizenData();
        Colony colony = citizenColony(data);
        IBuilding building = colony.getServerBuildingManager().getBuilding(pos(context, ""));
        if (building == null || !building.getBuildingType().isHousing() || !building.isBuilt()) {
            throw new IllegalArgumentException("No built residence of colony " + colony.getID() + " at " + pos(context, "").toShortString());
        }
        data.setHomeBuilding(building.getPosition());
        say(context, data.toString());
        return 1;
    }

    private static int child(CommandContext<CommandSourceStack> context) {
        EntityCitizen citizen = citizen(context);
        citizen.setBaby(flag(context));
        say(context, citizen.getCitizenData().toString());
        return 1;
    }

    private static int joinColony(CommandContext<CommandSourceStack> context) {
        EntityCitizen citizen = citizen(context);
        int id = IntegerArgumentType.getInteger(context, "colony");
        if (id != 0 && ColonyManager.INSTANCE.getColony(id) == null) {
            throw new IllegalArgumentException("No colony with id " + id);
        }
        citizen.getCitizenData().setColonyId(id);
        say(context, citizen.getCitizenData().toString());
        return 1;
    }
}
