// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: the key of one kind of item component,
// here with the NBT conversion used to save it in an item stack's "components".
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    public DataComponentType(Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** Host side: the value as NBT. */
    public Tag encode(T value) {
        return encoder.apply(value);
    }

    /** Host side: the value read back from NBT (throws on a malformed tag). */
    public T decode(Tag tag) {
        return decoder.apply(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType[unregistered]" : id.toString();
    }
}
