// Stand-in for Minecraft's net.minecraft.world.item.Item: one kind of item, registered by id, with its default
// components (max stack size, max damage).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item of each block that has one (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final DataComponentMap components;

    public Item(Properties properties) {
        this.components = DataComponentMap.of(properties.components);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) {
                components.remove(type);
            } else {
                components.put(type, value);
            }
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        /** A damageable item: it takes maxDamage uses, starts undamaged and does not stack. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }
    }
}
