// Stand-in for Minecraft's InteractionHand: the hand a living entity uses (swinging, held items).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
