// Stand-in for Creating Space's RemainingO2Overlay: the HUD element showing the suit's oxygen; it takes its
// position and visibility from the client config when built and on reload.
package com.rae.creatingspace.content.life_support.spacesuit;

import com.rae.creatingspace.configs.CSConfigs;

public class RemainingO2Overlay {
    private int offsetX;
    private int offsetY;
    private boolean visible;

    public RemainingO2Overlay() {
        this.offsetX = CSConfigs.CLIENT.overlayOffsetX;
        this.offsetY = CSConfigs.CLIENT.overlayOffsetY;
        this.visible = CSConfigs.CLIENT.showOverlay;
    }

    public void reload() {
        this.offsetX = CSConfigs.CLIENT.overlayOffsetX;
        this.offsetY = CSConfigs.CLIENT.overlayOffsetY;
        this.visible = CSConfigs.CLIENT.showOverlay;
    }

    @Override
    public String toString() {
        return "RemainingO2Overlay{offset=" + offsetX + "," + offsetY + ", visible=" + visible + "}";
    }
}
