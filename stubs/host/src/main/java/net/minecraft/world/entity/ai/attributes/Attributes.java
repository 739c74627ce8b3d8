// Stand-in for Minecraft's Attributes: the attributes living entities and mobs use, with their defaults and bounds.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("minecraft:generic.max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("minecraft:generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute ARMOR = new Attribute("minecraft:generic.armor", 0.0, 0.0, 30.0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("minecraft:generic.armor_toughness", 0.0, 0.0, 20.0);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("minecraft:generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("minecraft:generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("minecraft:generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Attribute ATTACK_SPEED = new Attribute("minecraft:generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("minecraft:player.entity_interaction_range", 3.0, 0.0, 64.0);
    public static final Attribute STEP_HEIGHT = new Attribute("minecraft:generic.step_height", 0.6, 0.0, 10.0);
    public static final Attribute GRAVITY = new Attribute("minecraft:generic.gravity", 0.08, -1.0, 1.0);
    public static final Attribute SAFE_FALL_DISTANCE = new Attribute("minecraft:generic.safe_fall_distance", 3.0, -1024.0, 1024.0);
    public static final Attribute FALL_DAMAGE_MULTIPLIER = new Attribute("minecraft:generic.fall_damage_multiplier", 1.0, 0.0, 100.0);

    private Attributes() {
    }

    /** Host side: the attribute with the given id ("minecraft:generic.max_health"), or null. */
    public static Attribute byId(String id) {
        // Only these fourteen are searched, so ids of other vanilla attributes, such as luck or
        // scale, give null.
        for (Attribute attribute : new Attribute[] {MAX_HEALTH, MOVEMENT_SPEED, FOLLOW_RANGE, ARMOR, ARMOR_TOUGHNESS,
                KNOCKBACK_RESISTANCE, ATTACK_DAMAGE, ATTACK_KNOCKBACK, ATTACK_SPEED, ENTITY_INTERACTION_RANGE, STEP_HEIGHT,
                GRAVITY, SAFE_FALL_DISTANCE, FALL_DAMAGE_MULTIPLIER}) {
            if (attribute.getId().equals(id)) {
                return attribute;
            }
        }
        return null;
    }
}
