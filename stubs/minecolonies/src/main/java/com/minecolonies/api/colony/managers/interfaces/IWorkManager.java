// Stand-in for MineColonies' IWorkManager: the work orders a colony keeps (build, upgrade, repair, remove).
package com.minecolonies.api.colony.managers.interfaces;

import java.util.Map;

import com.minecolonies.api.colony.workorders.IWorkOrder;

public interface IWorkManager {
    /** Every kept work order by id, oldest first (read-only view). */
    Map<Integer, IWorkOrder> getWorkOrders();

    /**
     * Keeps the order. A new order (no id yet, or readingFromNbt false) gets the next free id, is logged and
     * marks the colony dirty; one read from saved data keeps its id.
     */
    void addWorkOrder(IWorkOrder order, boolean readingFromNbt);

    IWorkOrder getWorkOrder(int id);

    /** Drops the order; true when it existed. */
    boolean removeWorkOrder(int id);
}
