// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable: marks an item stack as never taking damage.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
