// Stand-in for Minecraft's Biome: the climate of a region (temperature, whether it rains or snows).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final float temperature;
    private final float downfall;
    private final boolean hasPrecipitation;

    public Biome(float temperature, float downfall, boolean hasPrecipitation) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /** Snow instead of rain falls where it is cold enough. */
    public boolean coldEnoughToSnow(BlockPos pos) {
        return temperature < 0.15F;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return !coldEnoughToSnow(pos);
    }
}
