// Stand-in for MineColonies' BoolSetting: an on/off building setting; trigger() flips it.
package com.minecolonies.core.colony.buildings.modules.settings;

import com.minecolonies.api.colony.buildings.modules.settings.ISetting;

import net.minecraft.nbt.CompoundTag;

public final class BoolSetting implements ISetting<Boolean> {
    private boolean value;

    public BoolSetting(boolean initial) {
        this.value = initial;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public void trigger() {
        value = !value;
    }

    @Override
    public void write(CompoundTag tag) {
        tag.putBoolean("value", value);
    }

    @Override
    public void read(CompoundTag tag) {
        value = tag.getBoolean("value");
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
