// Stand-in for MineColonies' SettingKey: the plain ISettingKey (type + id; equal by id).
package com.minecolonies.core.colony.buildings.modules.settings;

import com.minecolonies.api.colony.buildings.modules.settings.ISetting;
import com.minecolonies.api.colony.buildings.modules.settings.ISettingKey;

import net.minecraft.resources.ResourceLocation;

public final class SettingKey<T extends ISetting<?>> implements ISettingKey<T> {
    private final Class<T> type;
    private final ResourceLocation id;

    public SettingKey(Class<T> type, ResourceLocation id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public ResourceLocation getUniqueId() {
        return id;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SettingKey<?> key && key.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
