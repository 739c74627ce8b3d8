// Stand-in for Creating Space's config holder: CLIENT stays null until the client config is registered at
// client setup, which reads config/creatingspace-client.properties when present.
package com.rae.creatingspace.configs;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

public final class CSConfigs {
    public static CSCfgClient CLIENT;

    private CSConfigs() {
    }

    public static void registerClient() {
        CSCfgClient client = new CSCfgClient();
        Path file = FMLPaths.CONFIGDIR.get().resolve("creatingspace-client.properties");
        if (Files.isRegularFile(file)) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            client.overlayOffsetX = Integer.parseInt(values.getProperty("overlayOffsetX", String.valueOf(client.overlayOffsetX)));
            client.overlayOffsetY = Integer.parseInt(values.getProperty("overlayOffsetY", String.valueOf(client.overlayOffsetY)));
            client.showOverlay = Boolean.parseBoolean(values.getProperty("showOverlay", String.valueOf(client.showOverlay)));
        }
        CLIENT = client;
    }
}
