// Stand-in for MineColonies' BuildingTownHall: the colony's town hall, holding the colony-wide settings
// AUTO_HIRING_MODE (jobless citizens get jobs at worker buildings) and AUTO_HOUSING_MODE (homeless citizens
// get homes in residences); both start off.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.buildings.ModBuildings;
import com.minecolonies.api.colony.buildings.modules.settings.ISettingKey;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.settings.BoolSetting;
import com.minecolonies.core.colony.buildings.modules.settings.SettingKey;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class BuildingTownHall extends AbstractBuilding {
    public static final ISettingKey<BoolSetting> AUTO_HIRING_MODE =
            new SettingKey<>(BoolSetting.class, ResourceLocation.fromNamespaceAndPath("minecolonies", "autohiring"));
    public static final ISettingKey<BoolSetting> AUTO_HOUSING_MODE =
            new SettingKey<>(BoolSetting.class, ResourceLocation.fromNamespaceAndPath("minecolonies", "autohousing"));

    public BuildingTownHall(Colony colony, BlockPos position) {
        super(ModBuildings.TOWNHALL, colony, position);
        addSetting(AUTO_HIRING_MODE, new BoolSetting(false));
        addSetting(AUTO_HOUSING_MODE, new BoolSetting(false));
    }
}
