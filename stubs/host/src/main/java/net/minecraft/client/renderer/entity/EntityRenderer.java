// Stand-in for Minecraft's EntityRenderer: the stand-in client draws nothing; it only records which
// renderer each entity type got.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }
}
