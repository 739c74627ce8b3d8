/*
 * Settlement warehouse helpers. warehouses lists a settlement's active warehouse properties in a
 * fixed order. loadedContainer resolves a property's container only when its chunk is loaded, and
 * count totals the items that match a registry id. Callers combine them in that order: they
 * iterate warehouses, skip null containers, then count stock.
 */
package dev.calbero.service;

import dev.calbero.world.CalbeRoSavedData;
import dev.calbero.world.PropertyData;
import dev.calbero.world.SettlementData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public final class StorageService {
    private StorageService() {
    }

    /**
     * Skips property ids missing from data.properties(), inactive properties and non-warehouse
     * types. It sorts by anchor X, then Y, then Z, so a caller that takes the first match gets a
     * deterministic warehouse.
     */
    public static List<PropertyData> warehouses(SettlementData settlement, CalbeRoSavedData data) {
        List<PropertyData> warehouses = new ArrayList<>();
        for (UUID propertyId : settlement.properties()) {
            PropertyData property = data.properties().get(propertyId);
            if (property != null && property.active() && property.type() == PropertyData.Type.WAREHOUSE) {
                warehouses.add(property);
            }
        }
        warehouses.sort(Comparator.comparingInt((PropertyData property) -> property.anchor().getX())
                .thenComparingInt(property -> property.anchor().getY())
                .thenComparingInt(property -> property.anchor().getZ()));
        return warehouses;
    }

    /**
     * Returns null for an unknown dimension or an unloaded chunk, so only loaded chunks are
     * queried. getContainerAt may also return null when no container sits at the anchor.
     */
    public static Container loadedContainer(MinecraftServer server, PropertyData property) {
        ServerLevel level = PropertyService.findLevel(server, property.dimension());
        if (level == null || !level.hasChunkAt(property.anchor())) {
            return null;
        }
        return HopperBlockEntity.getContainerAt(level, property.anchor());
    }

    /**
     * Matches the item's registry key string, such as "minecraft:wheat", and sums the counts over
     * all slots into a long.
     */
    public static long count(Container container, String itemId) {
        long total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
