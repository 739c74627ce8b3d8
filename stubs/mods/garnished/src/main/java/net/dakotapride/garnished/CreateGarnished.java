// Stand-in for Garnished's mod class: nothing to register in this stand-in beyond saying it loaded.
package net.dakotapride.garnished;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("garnished")
public final class CreateGarnished {
    public static final Logger LOGGER = LoggerFactory.getLogger("Garnished");

    public CreateGarnished() {
        LOGGER.info("Create: Garnished loaded");
    }
}
