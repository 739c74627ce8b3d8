// Stand-in for MineColonies' ISetting: one building setting with a value that can be triggered (toggled).
package com.minecolonies.api.colony.buildings.modules.settings;

import net.minecraft.nbt.CompoundTag;

public interface ISetting<V> {
    V getValue();

    /** Moves the setting to its next value (a boolean setting flips). */
    void trigger();

    void write(CompoundTag tag);

    void read(CompoundTag tag);
}
