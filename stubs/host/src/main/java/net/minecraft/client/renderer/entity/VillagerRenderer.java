// Stand-in for Minecraft's VillagerRenderer (no drawing in the stand-in client).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.npc.Villager;

public class VillagerRenderer extends EntityRenderer<Villager> {
    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
