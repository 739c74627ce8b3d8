// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: a value with a lower-case name used in
// block-state text and save files (enum property values, directions).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
