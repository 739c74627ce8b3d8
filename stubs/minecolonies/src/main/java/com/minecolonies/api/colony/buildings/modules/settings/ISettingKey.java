// Stand-in for MineColonies' ISettingKey: names one building setting and the kind of setting it holds.
package com.minecolonies.api.colony.buildings.modules.settings;

import net.minecraft.resources.ResourceLocation;

public interface ISettingKey<T extends ISetting<?>> {
    ResourceLocation getUniqueId();

    Class<T> getType();
}
