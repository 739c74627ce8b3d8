// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockElementRotation: the rotation of
// one block-model element (origin in block units, axis, angle in degrees, whether faces are rescaled).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

public record BlockElementRotation(Vector3f origin, Direction.Axis axis, float angle, boolean rescale) {
}
