// Stand-in for Minecraft's Attributes: the attributes living entities and mobs use.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("minecraft:generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("minecraft:generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute ARMOR = new Attribute("minecraft:generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("minecraft:generic.attack_damage", 2.0, 0.0, 2048.0);

    private Attributes() {
    }
}
