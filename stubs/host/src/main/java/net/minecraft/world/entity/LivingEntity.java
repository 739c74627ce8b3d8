// Stand-in for Minecraft's LivingEntity: attributes, health, brain, damage and death.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final Brain<?> brain = new Brain<>();
    private float health;
    protected boolean dead;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        attributes.putAll(supplier.values());
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR);
    }

    public boolean hasAttribute(Attribute attribute) {
        return attributes.containsKey(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        Double value = attributes.get(attribute);
        if (value == null) {
            throw new IllegalArgumentException("Entity " + getType() + " has no attribute " + attribute);
        }
        return value;
    }

    public double getAttributeBaseValue(Attribute attribute) {
        return getAttributeValue(attribute);
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    @Override
    public void tick() {
        super.tick();
        brain.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag values = new CompoundTag();
        attributes.forEach((attribute, value) -> values.putDouble(attribute.getId(), value));
        tag.put("Attributes", values);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) {
            health = tag.getFloat("Health");
        }
    }
}
