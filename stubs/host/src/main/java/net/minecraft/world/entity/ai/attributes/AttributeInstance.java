// Stand-in for Minecraft's AttributeInstance: one attribute of one entity, with its base value (no modifiers here).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = attribute.sanitizeValue(baseValue);
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = attribute.sanitizeValue(baseValue);
    }

    public double getValue() {
        return baseValue;
    }

    @Override
    public String toString() {
        return attribute + "=" + baseValue;
    }
}
