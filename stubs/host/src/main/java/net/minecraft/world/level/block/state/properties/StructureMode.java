// Stand-in for Minecraft's StructureMode: the mode of a structure block.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum StructureMode implements StringRepresentable {
    SAVE,
    LOAD,
    CORNER,
    DATA;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
