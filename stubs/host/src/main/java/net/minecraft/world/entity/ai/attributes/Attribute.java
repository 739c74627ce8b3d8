// Stand-in for Minecraft's Attribute: a named numeric entity property with a default and bounds.
package net.minecraft.world.entity.ai.attributes;

public final class Attribute {
    private final String id;
    private final double defaultValue;
    private final double min;
    private final double max;

    Attribute(String id, double defaultValue, double min, double max) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        // NaN comes back as NaN here, while vanilla's ranged attributes give their minimum.
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return id;
    }
}
