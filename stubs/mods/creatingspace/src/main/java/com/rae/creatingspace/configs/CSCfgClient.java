// Stand-in for Creating Space's client config: where the oxygen overlay sits and whether it is shown.
package com.rae.creatingspace.configs;

public class CSCfgClient {
    public int overlayOffsetX = 12;
    public int overlayOffsetY = -40;
    public boolean showOverlay = true;

    public CSCfgClient() {
    }
}
