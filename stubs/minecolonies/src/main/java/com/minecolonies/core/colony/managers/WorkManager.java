// Stand-in for MineColonies' WorkManager: keeps a colony's work orders by id so a person can list them; the
// stand-in has no builder AI, so orders stay until completed or removed from the console.
package com.minecolonies.core.colony.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.managers.interfaces.IWorkManager;
import com.minecolonies.api.colony.workorders.IWorkOrder;
import com.minecolonies.core.colony.Colony;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WorkManager implements IWorkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("MineColonies");
    private final Colony colony;
    private final Map<Integer, IWorkOrder> workOrders = new LinkedHashMap<>();
    private int topWorkOrderId;

    public WorkManager(Colony colony) {
        this.colony = colony;
    }

    @Override
    public Map<Integer, IWorkOrder> getWorkOrders() {
        return Collections.unmodifiableMap(workOrders);
    }

    @Override
    public void addWorkOrder(IWorkOrder order, boolean readingFromNbt) {
        boolean fresh = !readingFromNbt || order.getID() == 0 || workOrders.containsKey(order.getID());
        if (fresh) {
            order.setID(++topWorkOrderId);
        } else {
            topWorkOrderId = Math.max(topWorkOrderId, order.getID());
        }
        workOrders.put(order.getID(), order);
        if (fresh) {
            LOGGER.info("Colony {} '{}' got work order #{}: {}", colony.getID(), colony.getName(), order.getID(), order.getDisplayName());
            colony.markDirty();
        }
    }

    @Override
    public IWorkOrder getWorkOrder(int id) {
        return workOrders.get(id);
    }

    @Override
    public boolean removeWorkOrder(int id) {
        boolean removed = workOrders.remove(id) != null;
        if (removed) {
            colony.markDirty();
        }
        return removed;
    }

    public int getTopWorkOrderId() {
        return topWorkOrderId;
    }

    public void setTopWorkOrderId(int id) {
        topWorkOrderId = Math.max(topWorkOrderId, id);
    }
}
