// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item component types the host knows,
// registered by id.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag(), tag -> CustomData.of(compound(tag)));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", IntTag::valueOf, DataComponents::integer);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", IntTag::valueOf, DataComponents::integer);
    public static final DataComponentType<Integer> DAMAGE = register("damage", IntTag::valueOf, DataComponents::integer);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", unbreakable -> {
        CompoundTag tag = new CompoundTag();
        if (!unbreakable.showInTooltip()) {
            tag.putBoolean("show_in_tooltip", false);
        }
        return tag;
    }, tag -> new Unbreakable(!compound(tag).contains("show_in_tooltip") || compound(tag).getBoolean("show_in_tooltip")));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(encoder, decoder);
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                ResourceKey.create(Registries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }

    /**
     * Any numeric tag is accepted here as it comes, unlike the game, whose codecs require
     * max_stack_size to lie from 1 to 99, max_damage to be positive and damage to be zero or more.
     */
    private static Integer integer(Tag tag) {
        if (tag instanceof NumericTag number) {
            return number.getAsInt();
        }
        throw new IllegalArgumentException("Not a number: " + tag);
    }

    private static CompoundTag compound(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalArgumentException("Not a compound: " + tag);
    }
}
