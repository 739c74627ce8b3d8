// Stand-in for Create: Nuclear's mod class: nothing to register in this stand-in beyond saying it loaded.
package net.nuclearteam.createnuclear;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("createnuclear")
public final class CreateNuclear {
    public static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear");

    public CreateNuclear() {
        LOGGER.info("Create: Nuclear loaded");
    }
}
