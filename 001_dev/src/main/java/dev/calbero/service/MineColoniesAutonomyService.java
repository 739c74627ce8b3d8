/*
 * Drives an optional external colony mod through reflection alone, once per server tick when the
 * feature policy allows it. Each tick looks up the colony manager; every 600 ticks it switches on
 * the town hall's auto hiring and auto housing settings in each usable colony, and on the
 * configured upgrade interval it adds one upgrade work order to the first eligible colony, then
 * stops. All mod access goes through call, which finds public methods by name and argument count,
 * while truthy, number and asList turn unexpected results into false, 0 or an empty list. Any
 * failure is caught in tick, and the warned flag limits logging to the first one.
 */
package dev.calbero.service;

import com.mojang.logging.LogUtils;

import dev.calbero.config.CoreFeaturePolicy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Reflective, conservative bridge into MineColonies systems.
 *
 * <p>MineColonies is optional at compile time. When present, this class enables
 * MineColonies' own worker-assignment settings and inserts at most one safe
 * building-upgrade work order per interval. If MineColonies is absent or its API
 * does not match, the resulting errors are caught and logged once.</p>
 */
public final class MineColoniesAutonomyService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * In game ticks; at 20 ticks per second this is every 30 seconds.
     */
    private static final int STAFFING_CHECK_INTERVAL = 600;
    /**
     * Buildings at this level or higher are never chosen as upgrade targets.
     */
    private static final int MAX_BUILDING_LEVEL = 5;
    /**
     * Static and never reset, so only the first compatibility failure is logged.
     */
    private static boolean warned;

    private MineColoniesAutonomyService() {}

    public static void tick(MinecraftServer server) {
        // Checked before any reflection, so a disabled feature costs no lookups.
        if (!CoreFeaturePolicy.minecoloniesAutonomyEnabled()) return;
        long now = server.overworld().getGameTime();
        try {
            // When the mod is absent, Class.forName throws and the catch below handles it.
            Object manager = mineColoniesManager();
            if (manager == null) return;
            // A result that is not a List becomes empty, so neither task runs.
            List<?> colonies = asList(call(manager, "getAllColonies"));
            if (now % STAFFING_CHECK_INTERVAL == 0L) enableAutomaticAssignment(colonies);
            if (now % CoreFeaturePolicy.minecoloniesUpgradeInterval() == 0L) {
                queueOneSafeUpgrade(colonies);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            if (!warned) {
                warned = true;
                LOGGER.warn("Living World disabled its optional MineColonies autonomy bridge after a compatibility error. MineColonies itself remains unchanged.", exception);
            }
        }
    }

    private static Object mineColoniesManager() throws ReflectiveOperationException {
        // The manager is reached through a static getInstance call invoked with a null receiver.
        Class<?> managerType = Class.forName("com.minecolonies.api.colony.IColonyManager");
        return managerType.getMethod("getInstance").invoke(null);
    }

    private static void enableAutomaticAssignment(List<?> colonies) throws ReflectiveOperationException {
        for (Object colony : colonies) {
            if (!isUsable(colony)) continue;
            // Colonies without a town hall are skipped rather than treated as errors.
            Object buildingManager = call(colony, "getServerBuildingManager");
            Object townHall = buildingManager == null ? null : call(buildingManager, "getTownHall");
            if (townHall == null) continue;
            enableTownHallSetting(townHall, "AUTO_HIRING_MODE");
            enableTownHallSetting(townHall, "AUTO_HOUSING_MODE");
        }
    }

    private static void enableTownHallSetting(Object townHall, String fieldName)
            throws ReflectiveOperationException {
        // Setting keys are public static fields of the town hall class, read with a null receiver.
        Class<?> townHallType = Class.forName("com.minecolonies.core.colony.buildings.workerbuildings.BuildingTownHall");
        Field field = townHallType.getField(fieldName);
        Object settingKey = field.get(null);
        Object setting = call(townHall, "getSetting", settingKey);
        // Stops when the setting is missing or already true, so trigger, markDirty and the log
        // line run only when the value changes.
        if (setting == null || truthy(call(setting, "getValue"))) return;
        call(setting, "trigger");
        call(townHall, "markDirty");
        LOGGER.info("Living World enabled MineColonies automatic assignment at {}.", call(townHall, "getPosition"));
    }

    /**
     * Returns after the first order is queued, so a pass adds at most one upgrade across all
     * colonies.
     */
    private static void queueOneSafeUpgrade(List<?> colonies) throws ReflectiveOperationException {
        for (Object colony : colonies) {
            if (!isUsable(colony) || truthy(call(colony, "isColonyUnderAttack"))) continue;
            Object buildingManager = call(colony, "getServerBuildingManager");
            // Needs a finished builder building and no open build, upgrade or repair order, so
            // upgrades do not pile onto a busy colony.
            if (buildingManager == null || !hasReadyBuilder(buildingManager) || hasPendingBuildingWork(colony)) continue;
            Object target = selectUpgradeTarget(buildingManager);
            if (target == null) continue;
            Object upgradeOrder = createUpgradeWorkOrder(target);
            Object workManager = call(colony, "getWorkManager");
            if (workManager == null) continue;
            // Arguments are passed as given, so the literal true arrives boxed as a Boolean.
            call(workManager, "addWorkOrder", upgradeOrder, true);
            call(colony, "markDirty");
            LOGGER.info("Living World queued one MineColonies upgrade for colony '{}' at {} (level {} -> {}).",
                    call(colony, "getName"), call(target, "getPosition"),
                    call(target, "getBuildingLevel"), number(call(target, "getBuildingLevel")) + 1);
            return;
        }
    }

    private static boolean isUsable(Object colony) throws ReflectiveOperationException {
        return colony != null && truthy(call(colony, "isActive"))
                && call(colony, "getServerBuildingManager") != null;
    }

    /**
     * Only a building whose type path is "builder", which is built and not pending construction,
     * counts as ready.
     */
    private static boolean hasReadyBuilder(Object buildingManager) throws ReflectiveOperationException {
        for (Object building : buildings(buildingManager)) {
            if (building != null && truthy(call(building, "isBuilt"))
                    && !truthy(call(building, "isPendingConstruction"))
                    && "builder".equals(buildingTypePath(building))) return true;
        }
        return false;
    }

    /**
     * Orders are matched by class-name suffix and type string; a work-order result that is not a
     * Map counts as no pending work.
     */
    private static boolean hasPendingBuildingWork(Object colony) throws ReflectiveOperationException {
        Object workManager = call(colony, "getWorkManager");
        Object workOrders = workManager == null ? null : call(workManager, "getWorkOrders");
        if (!(workOrders instanceof Map<?, ?> orders)) return false;
        for (Object order : orders.values()) {
            if (order == null || !order.getClass().getName().endsWith("WorkOrderBuilding")) continue;
            String type = String.valueOf(call(order, "getWorkOrderType"));
            if ("BUILD".equals(type) || "UPGRADE".equals(type) || "REPAIR".equals(type)) return true;
        }
        return false;
    }

    /**
     * Picks the lowest priority value, then the lowest level, then the lowest packed position; for
     * example a level 2 townhall (priority 0) beats a level 1 builder (priority 1).
     */
    private static Object selectUpgradeTarget(Object buildingManager) throws ReflectiveOperationException {
        List<Object> candidates = new ArrayList<>();
        for (Object building : buildings(buildingManager)) {
            if (building == null || !truthy(call(building, "isBuilt"))
                    || truthy(call(building, "isPendingConstruction"))
                    || number(call(building, "getBuildingLevel")) >= MAX_BUILDING_LEVEL
                    || buildingTypePath(building) == null) continue;
            candidates.add(building);
        }
        return candidates.stream()
                .min(Comparator.comparingInt(MineColoniesAutonomyService::priority)
                        .thenComparingInt(building -> numberUnchecked(building, "getBuildingLevel"))
                        .thenComparingLong(MineColoniesAutonomyService::positionLongUnchecked))
                .orElse(null);
    }

    /**
     * UPGRADE is taken from the mod's enum by name and passed to the static create(WorkOrderType,
     * IBuilding) factory.
     */
    private static Object createUpgradeWorkOrder(Object target) throws ReflectiveOperationException {
        Class<?> orderType = Class.forName("com.minecolonies.core.colony.workorders.WorkOrderBuilding");
        Class<?> workOrderType = Class.forName("com.minecolonies.api.colony.workorders.WorkOrderType");
        Class<?> buildingType = Class.forName("com.minecolonies.api.colony.buildings.IBuilding");
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object upgrade = Enum.valueOf(workOrderType.asSubclass(Enum.class), "UPGRADE");
        return orderType.getMethod("create", workOrderType, buildingType).invoke(null, upgrade, target);
    }

    /**
     * Copies the map's values; any other result yields an empty list.
     */
    private static List<?> buildings(Object buildingManager) throws ReflectiveOperationException {
        Object buildings = call(buildingManager, "getBuildings");
        return buildings instanceof Map<?, ?> map ? List.copyOf(map.values()) : List.of();
    }

    /**
     * Returns the registry path, such as "builder", or null when any link in the chain is missing.
     */
    private static String buildingTypePath(Object building) throws ReflectiveOperationException {
        Object buildingType = call(building, "getBuildingType");
        Object registryName = buildingType == null ? null : call(buildingType, "getRegistryName");
        Object path = registryName == null ? null : call(registryName, "getPath");
        return path == null ? null : path.toString();
    }

    /**
     * A reflective failure returns Integer.MAX_VALUE so the building sorts last; unknown types get
     * 10, after every listed type.
     */
    private static int priority(Object building) {
        try {
            return switch (buildingTypePath(building)) {
                case "townhall" -> 0;
                case "builder" -> 1;
                case "warehouse" -> 2;
                case "residence" -> 3;
                case "courier" -> 4;
                case "farm", "farmer", "mine", "lumberjack", "forester", "restaurant" -> 5;
                default -> 10;
            };
        } catch (ReflectiveOperationException ignored) { return Integer.MAX_VALUE; }
    }

    /**
     * Comparator lambdas cannot throw checked exceptions, so failures map to the maximum value and
     * sort last.
     */
    private static int numberUnchecked(Object target, String method) {
        try { return number(call(target, method)); }
        catch (ReflectiveOperationException ignored) { return Integer.MAX_VALUE; }
    }

    private static long positionLongUnchecked(Object target) {
        try {
            Object position = call(target, "getPosition");
            // A missing position or failed call sorts last through Long.MAX_VALUE.
            return position == null ? Long.MAX_VALUE : longNumber(call(position, "asLong"));
        } catch (ReflectiveOperationException ignored) { return Long.MAX_VALUE; }
    }

    /**
     * getMethods also includes inherited public methods; the first overload that accepts the
     * arguments wins.
     */
    private static Object call(Object target, String name, Object... arguments)
            throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            try { return method.invoke(target, arguments); }
            catch (IllegalArgumentException ignored) { }
            catch (InvocationTargetException invocation) {
                Throwable cause = invocation.getCause();
                // Unwrapping a runtime cause lets tick's catch see the real exception; other
                // causes are rethrown still wrapped.
                if (cause instanceof RuntimeException runtime) throw runtime;
                throw invocation;
            }
        }
        // Reached when no overload matched or every one rejected the arguments.
        throw new NoSuchMethodException(target.getClass().getName() + "#" + name + "/" + arguments.length);
    }

    /**
     * Each helper maps an unexpected or null result to a neutral default instead of throwing.
     */
    private static List<?> asList(Object value) { return value instanceof List<?> list ? list : List.of(); }
    private static boolean truthy(Object value) { return value instanceof Boolean bool && bool; }
    private static int number(Object value) { return value instanceof Number number ? number.intValue() : 0; }
    private static long longNumber(Object value) { return value instanceof Number number ? number.longValue() : 0L; }
}
